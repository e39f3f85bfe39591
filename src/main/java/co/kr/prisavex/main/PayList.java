/*
 * Loads up to 1000 payment rows from the server, newest first, shows each with its state, and lets
 * a paid one be cancelled. The answer comes back through onResult with code 1. parseResponse
 * stores each row in SmsState.groupList and builds its display line in the same pass, so a list
 * position indexes groupList directly. Cancelling opens WebActivityKSPay with the request passed
 * through SmsState fields, and any return from it reloads the list.
 */
package co.kr.prisavex.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.ArrayList;

import app.info.AppInfo;
import app.media.SmsState;
import app.media.Utils;

import app.msgdb.GroupRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 결제 목록 (SmsState.selectedUserSeq 가 0 이면 전체, 아니면 그 회원): 결제된 줄을 눌러 결제를 취소한다
public class PayList extends BaseActivity {

	ListView listView;
	TextView titleView;

	/**
	 * The LIKE pattern matches merchant_uid values that begin with nhb plus the app code, followed
	 * by at least one more character, because _ matches any single character in LIKE. When a
	 * member is selected, user_seq is bound as a second parameter.
	 */
	private void requestPayList() {
		String sql = "SELECT merchant_uid, user_seq, paid_amount, apply_stat, "
				+ "date_format(req_dt, '%Y-%m-%d %H:%i') as req_day FROM pay_info WHERE merchant_uid like ?";
		if (SmsState.selectedUserSeq > 0) {
			new ServerRequest().executeSelect(this, 1, sql + " AND user_seq = ? ORDER BY req_dt desc LIMIT 0,1000", false,
					"nhb" + AppInfo.getAppCode() + "_%", "" + SmsState.selectedUserSeq);
		} else {
			new ServerRequest().executeSelect(this, 1, sql + " ORDER BY req_dt desc LIMIT 0,1000", false,
					"nhb" + AppInfo.getAppCode() + "_%");
		}
	}

	private void parseResponse(String response) {
		// groupList is replaced before parsing. A malformed answer therefore leaves only the rows
		// parsed before the error, and the title counts those rows.
		SmsState.groupList = new ArrayList<GroupRecord>();
		ArrayList<String> rows = new ArrayList<String>();
		try {
			JSONArray data = new JSONObject(response).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				GroupRecord item = new GroupRecord();
				item.merchantUid = Utils.getJsonString(obj, "merchant_uid");
				item.userSeq = Utils.getJsonInt(obj, "user_seq");
				item.paidAmount = Utils.getJsonInt(obj, "paid_amount");
				item.applyStat = Utils.getJsonInt(obj, "apply_stat");
				item.applyDate = Utils.getJsonString(obj, "req_day");
				SmsState.groupList.add(item);

				// apply_stat 1 reads as paid, 9 as cancelled and any other value as unpaid; only 1
				// lets the row be tapped to cancel.
				String state = item.applyStat == 1 ? "결제" : item.applyStat == 9 ? "취소" : "미결제";
				rows.add(item.applyDate + "  " + Utils.formatCount(item.paidAmount) + "원  " + state + "\n회원 " + item.userSeq + "  " + item.merchantUid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleView.setText("결제 목록(" + rows.size() + ")");
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onResult(int what, String response) {
		if (what == 1)
			parseResponse(response);
	}

	private void confirmCancel(final GroupRecord item) {
		new AlertDialog.Builder(this).setMessage("이 결제를 취소하시겠습니까?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openPayCancel(item);
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	// 취소 화면에서 승인되면 WebActivityKSPay.markPayCancelled 가 SmsState.currentGroup 의 결제를 취소로 바꾼다
	private void openPayCancel(GroupRecord item) {
		SmsState.currentGroup = item;
		SmsState.groupName = Utils.getServerUrl() + "/KSPayCancel.jsp";
		// The cancel page's form data is built as a query string: uid A1 with amount 5000 gives
		// merchant_uid=A1&amount=5000.
		SmsState.selectedName = "merchant_uid=" + item.merchantUid + "&amount=" + item.paidAmount;
		SmsState.selectedPhone = "결제취소";
		startActivityForResult(new Intent(this, WebActivityKSPay.class), 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded whatever the result code, so a completed cancel shows as 취소 on
		// return.
		requestPayList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_list);

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("결제 목록");
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupRecord item = SmsState.groupList.get(position);
				if (item.applyStat == 1)
					confirmCancel(item);
			}
		});
		requestPayList();
	}

	public void prev_pressed(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.onForeground();
	}
}
