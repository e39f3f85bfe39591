package co.kr.prisavex.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.ArrayList;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import app.msgdb.AppSettings2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 회원 목록 (ChangeNumList 와 같은 화면): 줄을 누르면 UserManage 를 연다
public class UserList extends BaseActivity {

	public class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (items == null) return 0;
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(UserList.this).inflate(R.layout.change_num_list_item, null);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_user);
			TextView[] textViews = {(TextView) convertView.findViewById(R.id.tv_1), (TextView) convertView.findViewById(R.id.tv_2),
					(TextView) convertView.findViewById(R.id.tv_3), (TextView) convertView.findViewById(R.id.tv_4)};
			TextView memoView = (TextView) convertView.findViewById(R.id.tv_memo);

			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCheck(position);
				}
			});
			convertView.findViewById(R.id.ll_user).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUserDetail(position);
				}
			});

			memoView.setVisibility(View.GONE);
			if (position == 0) {
				checkBox.setChecked(allChecked);
				textViews[0].setText("전체선택");
				textViews[1].setText("가입일시");
				textViews[2].setText("최종로긴");
				textViews[3].setText("유료P/무료P");
			} else {
				AppSettings2 item = items.get(position - 1);
				checkBox.setChecked(item.wifiOnly);
				textViews[0].setText(Utils.formatPhone(item.senderName));
				textViews[1].setText(item.lastMessage);
				textViews[2].setText(item.lastPhone);
				textViews[3].setText(item.dailyCount + "\n" + item.sendStartHour);
				if (!item.lastError.isEmpty()) {
					memoView.setVisibility(View.VISIBLE);
					memoView.setText(Utils.shortenText(item.lastError));
				}
			}
			return convertView;
		}
	}

	ListView listView;
	TextView titleView;
	TextView receiverView;

	public ArrayList<AppSettings2> items = null;
	private boolean allChecked = false;

	protected String getTitleText() {
		return "회원 목록";
	}

	protected String getWhere() {
		return "";
	}

	private void requestUserList() {
		items = new ArrayList<AppSettings2>();
		String sql = "SELECT p.phone, date_format(p.reg_dt, '%m-%d %H:%i') as reg_day, "
				+ "date_format(p.login_dt, '%m-%d %H:%i') as login_day, p.pay_point, p.point, p.memo "
				+ "FROM sms_user" + SmsState.getPhoneSuffix() + " p" + getWhere()
				+ " ORDER BY p.user_seq desc LIMIT 0,1000";
		new ServerRequest().executeSelect(this, 1, sql, false);
	}

	private void refreshView(boolean reset) {
		if (reset) items = null;
		receiverView.setVisibility(hasCheckedItem() ? View.VISIBLE : View.INVISIBLE);

		if (items == null) {
			requestUserList();
			return;
		}
		titleView.setText(getTitleText() + "(" + items.size() + ")");
		listView.invalidateViews();
	}

	private void parseResponse(String response) {
		try {
			JSONArray data = new JSONObject(response).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				AppSettings2 item = new AppSettings2();
				item.senderName = Utils.getJsonString(obj, "phone");
				item.lastMessage = Utils.getJsonString(obj, "reg_day");
				item.lastPhone = Utils.getJsonString(obj, "login_day");
				item.dailyCount = Utils.getJsonInt(obj, "pay_point");
				item.sendStartHour = Utils.getJsonInt(obj, "point");
				item.lastError = Utils.getJsonString(obj, "memo");
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshView(false);
	}

	@Override
	public void onResult(int what, String response) {
		if (what == 1)
			parseResponse(response);
	}

	protected void toggleCheck(int position) {
		if (position == 0) {
			allChecked = !allChecked;
			for (AppSettings2 item : items) {
				item.wifiOnly = allChecked;
			}
		} else {
			AppSettings2 item = items.get(position - 1);
			item.wifiOnly = !item.wifiOnly;
		}
		refreshView(false);
	}

	public boolean hasCheckedItem() {
		if (items == null) return false;
		for (AppSettings2 item : items) {
			if (item.wifiOnly) return true;
		}
		return false;
	}

	protected void openUserDetail(int position) {
		if (position > 0) {
			SmsState.currentText = items.get(position - 1).senderName;
			startActivity(new Intent(this, UserManage.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_num_list);

		titleView = (TextView) findViewById(R.id.tv_title);
		receiverView = (TextView) findViewById(R.id.tv_set_receiver);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setAdapter(new UserAdapter());
		listView.setDividerHeight(0);

		refreshView(true);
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

	public void btn_prev_pressed(View v) {
		finish();
	}

	public void view_pressed(View v) {
		refreshView(true);
	}

	public void set_pressed(View v) {
		SmsState.selectionState = new UploadJob();
		for (AppSettings2 item : items) {
			if (item.wifiOnly) {
				MessageItem item2 = new MessageItem();
				item2.number = Utils.normalizePhone(item.senderName);
				SmsState.selectionState.pending.add(item2);
			}
		}
		Toast.makeText(this, "문자발송 수신자들로 지정되었습니다.", Toast.LENGTH_SHORT).show();
		SmsState.isLoading = true;
		startActivity(new Intent(this, SMSActivity.class));
	}
}
