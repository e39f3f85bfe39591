/*
 * Shows the per-recipient outcome of one send and lets the user copy the numbers, write them to a
 * text file, or save them as a group. Everything it shows comes from the shared SmsState. When
 * currentBookmark is set, it lists that bookmark's BatchReportItems and fetches their delivery
 * reports. Otherwise it lists targetContact's recipients, fetched from the detail table unless all
 * are already done. Server queries and the send dialog call back through onResult, whose code
 * picks the handler; each handler changes the shared lists in place and then invalidates the list
 * so the adapter rebinds from them.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.media.MessageGroup;
import app.media.SmsState;
import app.media.Utils;
import app.msgdb.BatchReportItem;
import app.msgdb.Bookmark;
import app.msgdb.Recipient;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneState extends BaseActivity {
	
	/**
	 * Binds rows straight from SmsState and holds no data of its own, so any change to the
	 * bookmark items or recipients shows as soon as the list is invalidated.
	 */
	public class PhoneStateAdapter extends BaseAdapter {
		private Context context;
	    
	    public PhoneStateAdapter(Context context) {
	        this.context = context;
	    }
	    
		@Override
		public int getCount() {
			// The bookmark list wins whenever a bookmark is set, else targetContact.recipients is
			// used. The count adds one header row, so three items give four rows.
			Bookmark bookmark = SmsState.currentBookmark;
			List<? extends Object> list = (bookmark != null) ? bookmark.items : SmsState.targetContact.recipients;
			return list.size() + 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultHolder holder = null;

			// Each view is inflated once and its four TextViews are cached in a ResultHolder kept
			// as the view's tag; recycled views reuse that holder.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.phone_state_item, null);

				holder = new ResultHolder();
				holder.position = position;

				holder.numberView = convertView.findViewById(R.id.tv_1);
				holder.numberView.setTag(holder);
				holder.phoneView = convertView.findViewById(R.id.tv_2);
				holder.phoneView.setTag(holder);
				holder.nameView = convertView.findViewById(R.id.tv_3);
				holder.nameView.setTag(holder);
				holder.resultView = convertView.findViewById(R.id.tv_4);
				holder.resultView.setTag(holder);

				convertView.setTag(holder);
			}else{
				holder = (ResultHolder) convertView.getTag();
			}

			// Rewritten on every bind because a recycled view keeps the holder from whatever row
			// it showed before.
			holder.position = position;

			// header row
			if (position == 0) {
				holder.numberView.setText("번호");
				holder.phoneView.setText("폰번호");
				holder.nameView.setText("이름");
				holder.resultView.setText("결과");
				// Colors are reset here because a recycled view may still carry the accent color
				// from a highlighted recipient row.
				holder.numberView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
				holder.phoneView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
				holder.nameView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
				holder.resultView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
				return convertView;
			}

			// Data rows are offset by one for the header, so position 1 reads index 0.
			Bookmark bookmark = SmsState.currentBookmark;
			String reportText = "실패";
			if (bookmark == null) {
				// phoneView gets recipient.name and nameView gets recipient.phone. loadDetailList
				// fills name from dest_phone, so the number still lands in the phone column.
				Recipient recipient = SmsState.targetContact.recipients.get(position - 1);
				String statusText = reportText;
				holder.numberView.setText(position + ". ");
				holder.phoneView.setText(recipient.name);
				holder.nameView.setText(recipient.phone);
				// Contact-wide schedule states take precedence over each recipient's own flags.
				// Only when none applies does a recipient show its own result: done (set from
				// fail_flag) means failed, and anything else shows as success.
				if (SmsState.targetContact.isScheduled()) {
					statusText = "예약";
				} else if (SmsState.targetContact.isDueNow()) {
					statusText = "예약발송됨";
				} else if (SmsState.targetContact.isDone()) {
					statusText = "예약취소";
				} else if (recipient.done) {
					// With error codes on, the fail_code kept in seq goes through errorMessage:
					// 202 becomes its text, and an unlisted 999 shows as "999".
					statusText = showErrorCode ? "" + errorMessage(recipient.seq) : statusText;
				} else {
					statusText = "성공";
				}
				holder.resultView.setText(statusText);
				// Rows whose number matches SmsState.lastQuery get the accent color. The else
				// branch restores the default so recycled views don't keep the accent.
				if (recipient.name.equals(SmsState.lastQuery)) {
					holder.numberView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorAccent));
					holder.phoneView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorAccent));
					holder.nameView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorAccent));
				} else {
					holder.numberView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
					holder.phoneView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
					holder.nameView.setTextColor(ContextCompat.getColor(PhoneState.this, R.color.colorBlack2));
				}
			} else {
				BatchReportItem item = bookmark.items.get(position - 1);
				// A status above 2 is the value markDestResult stores on success, 2 is a failure,
				// and anything lower is shown blank.
				if (item.status > 2) reportText = "발송";
				else if (item.status == 2) reportText = "실패";
				else reportText = "";
				holder.numberView.setText(position + ". ");
				holder.phoneView.setText(item.phones);
				holder.nameView.setText(item.getName());
				holder.resultView.setText(reportText);
			}

			return convertView;
		}		
	}
	ListView listView = null;
	PhoneStateAdapter adapter = null;
	TextView contentText;
	TextView messageText;
	TextView errorCodeText;
	private Handler handler = new Handler();
	String phoneFilter = ""; // phones still awaiting a report, used to filter the query
	/**
	 * Set only when the dsp_error_code extra is exactly "1"; it switches failed rows to their
	 * failure codes and shows the error-code text.
	 */
	boolean showErrorCode = false;
	/**
	 * True when the target contact's id differs from the account's userSeq. It changes the save
	 * dialog text and the saved message, and saveGroup sets it again on its own.
	 */
	boolean managerMode = false;
	/**
	 * Built by startSave. showSaveResult reads its group name, so it is set before code 4 can
	 * arrive.
	 */
	MessageGroup saveTask = null;

	public static class ResultHolder{
		int position;
		TextView numberView;
		TextView phoneView;
		TextView nameView;
		TextView resultView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent myIntent = getIntent();
		keepScreenOn();
		setContentView(R.layout.phone_state);

		String code =  myIntent.getStringExtra("dsp_error_code");
		if(code.equals("1")) showErrorCode = true;
		if ((SmsState.targetContact != null) && (SmsState.targetContact.id != SmsState.accountInfo.userSeq)) {
			managerMode = true;
		}
		listView = findViewById(android.R.id.list);
		contentText = findViewById(R.id.tv_content);
		contentText.setMovementMethod(new ScrollingMovementMethod());
		messageText = findViewById(R.id.tv_message);
		messageText.setVisibility(View.GONE);
		errorCodeText = findViewById(R.id.tv_error_code);
		errorCodeText.setVisibility(showErrorCode ? View.VISIBLE : View.GONE);
		if (adapter == null) {
			adapter = new PhoneStateAdapter(this);
			listView.setAdapter(adapter);
		}
		// With a bookmark, reports are queried only when it is flagged needsQuery and
		// hasPendingReports finds something to ask for. A web send instead queries its details
		// unless every recipient is already done, in which case the cached list is shown as is.
		Bookmark bookmark = SmsState.currentBookmark;
		if (bookmark != null) {
			if (bookmark.needsQuery) {
				if (hasPendingReports()) queryReports();
			}
			contentText.setText(SmsState.currentBookmark.content);
		} else {
			contentText.setText(SmsState.targetContact.message);
			if (!SmsState.targetContact.allRecipientsDone()) {
				queryDetails();
			} else {
				refreshList();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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

	@Override
	protected void onStop() {
		SmsState.logDebug("SendState", "onStop");
		super.onStop();
	}

	@Override
	protected void onResult(int code, String result) {
		// Codes match those passed in this class: 1 to the report query, 2 to the detail query, 3
		// to SendDialog.start, and 4 to saveToServer.
		switch (code) {
		case 1:
			updateReportResults(result);
			break;
		case 2:
			loadDetailList(result);
			break;
		case 3:
			checkAndSend();
			break;
		case 4:
			showSaveResult();
			break;
		}
	}

	// ====== UI buttons
	public void close_pressed(View view) {
		finish();
	}

	public void exit_pressed(View view) {
		onBackPressed();
	}

	public void btn_prev_pressed(View view) {
		finish();
	}

	public void code_pressed(View view) {
		Utils.openUrl(this, "https://help.example/error_code.htm");
	}

	public void save_pressed(View view) {
		showSaveDialog(true);
	}

	public void save_file_pressed(View view) {
		showSaveDialog(false);
	}

	public void copy_phone_pressed(View view) {
		copyPhones(true);
	}

	public void copy_pressed(View view) {
		String text = contentText.getText().toString().trim();
		SmsState.copyToClipboard(text);
		Toast.makeText(this, getStringRes(R.string.copy_output_finished), Toast.LENGTH_SHORT).show();
	}

	public void copyPhones(boolean concise) {
		// Posted to the Handler created with the activity, so the text is built after the current
		// click handling returns.
		handler.post(new Runnable() {
			public void run() {
				buildCopyText(concise);
			}
		});
	}

	public void buildCopyText(boolean concise) {
		String headers = "";
		if (concise == false) {
			headers += getStringRes(R.string.excel_0) + "; "
					+ getStringRes(R.string.excel_1) + "; "
					+ getStringRes(R.string.excel_2) + "; "
					+ getStringRes(R.string.excel_3) + "\n";
		}
		String content = headers;
		// seq starts at 2 and prints seq - 1, so rows are numbered from 1. A full row reads "1;
		// label ; phones ; 발송; ", while concise mode gives only "label phones " per line.
		int seq = 2;
		// Web sends have no bookmark items, so detailItems first turns their recipients into the
		// same row shape.
		for (BatchReportItem item : (SmsState.currentBookmark != null) ? SmsState.currentBookmark.items : detailItems()) {
			content += ((concise == false) ? "" + (seq - 1) + "; " : "") + item.label + " ";
			if (concise == false) content += "; ";
			content += item.phones + " ";
			if (concise == false) content += "; ";
			if (concise == false) {
				String reportResult = "";
				if (item.status > 2) {
					reportResult = "발송; ";
				} else if (item.status == 2) {
					reportResult = "실패; ";
				}
				content += reportResult;
			}
			content += "\n";
			seq++;
		}
		SmsState.copyToClipboard(content);
		Toast.makeText(this, getStringRes(R.string.copy_output_finished), Toast.LENGTH_SHORT).show();
	}

	// a web send's recipients as report rows (loadDetailList keeps the number in name, the name in phone)
	private List<BatchReportItem> detailItems() {
		List<BatchReportItem> items = new ArrayList<>();
		for (Recipient r : SmsState.targetContact.recipients) {
			// The status follows the adapter's reading: a failed recipient becomes 2, a sent one 3
			// (above 2, so "발송"), and any other 0, with no result text.
			items.add(new BatchReportItem(0, r.name, r.phone, "", "", r.done ? 2L : r.sent ? 3L : 0L));
		}
		return items;
	}

	public void checkAndSend() {
		// Reached through onResult code 3 once the send dialog finishes. Only an uploaded group
		// goes on to the server save, whose code 4 ends in showSaveResult.
		if (SmsState.hasUploadedGroup(managerMode)) {
			saveToServer(4, managerMode);
		} else {
			refreshList();
		}
	}

	public void showSaveResult() {
		if (managerMode) {
			messageText.setText("해당 사용자(" + SmsState.targetContact.phone + ")의 '" + saveTask.getGroupName() + "' 그룹명으로 서버저장되었습니다.");
		} else {
			messageText.setText(saveTask.getGroupName() + "의 그룹명으로 서버저장되었습니다.");
		}
		messageText.setVisibility(View.VISIBLE);
		refreshList();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void refreshList() {
		listView.invalidateViews();
	}

	private boolean hasPendingReports() {
		Bookmark bookmark = SmsState.currentBookmark;
		// On a bookmark's first query, started is set and true is returned with phoneFilter still
		// empty, so every settled report for the send is fetched.
		if (!bookmark.started) { // first time
			bookmark.started = true;
			return true;
		}
		boolean hasPending = false;
		// On later queries, every item still at status 0 adds its phones, with a leading "^", to
		// phoneFilter. If none is pending, no query is made.
		for (BatchReportItem item : bookmark.items) {
			if (item.status == 0) {
				hasPending = true;
				phoneFilter = Utils.appendQuery(phoneFilter, "^" + item.phones);
			}
		}
		return hasPending;
	}

	private String errorMessage(int failCode) {
		// Unknown codes fall through to their decimal text, so the result is never empty.
		String msg = "" + failCode;
		switch (failCode) {
		case 2107:
			msg = "착신번호오류";
			break;
		case 202:
			msg = "번호없음";
			break;
		case 203:
			msg = "결번";
			break;
		case 114:
			msg = "번호도용차단";
			break;
		}
		return msg;
	}

	private String getStringRes(int id) {
		return getResources().getString(id);
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void queryReports() {
		String query = "";
		Bookmark bookmark = SmsState.currentBookmark;
		BatchReportItem item = bookmark.items.get(0);
		// The first item's type alone decides which report table is read for the whole bookmark.
		if (item.isMms() || item.isLms()) {
			query = "SELECT DEST_INFO, SUCC_COUNT, FAIL_COUNT  FROM SDK_MMS_REPORT WHERE RESERVED1 = '";
		} else {
			query = "SELECT DEST_INFO, SUCC_COUNT, FAIL_COUNT  FROM SDK_SMS_REPORT WHERE RESERVED1 = '";
		}
		// Rows are keyed by userSeq and bookmark id joined by an underscore, so user 12 and
		// bookmark 5 give '12_5'. Only rows with a success or a failure count of 1 come back.
		query += SmsState.accountInfo.userSeq + "_" + bookmark.id + "'"
				+ " AND (SUCC_COUNT = 1 OR FAIL_COUNT = 1)";

		// An empty filter leaves off the IN clause, which is always the case on the first query.
		if (!phoneFilter.isEmpty()) {
			query += " AND DEST_INFO in (" + phoneFilter + ")";
		}
		(new ServerRequest()).executeSelect(this, 1, query, true);
	}

	private void queryDetails() {
		String query = "SELECT dest_phone, dest_name, succ_flag, fail_flag, fail_code  FROM web_send_detail WHERE message_id = '"
				+ SmsState.targetContact.messageId
				+ "' order by dest_phone asc ";

		(new ServerRequest()).executeSelect(this, 2, query, true);
	}

	private void loadDetailList(String json) {
		try {
			// The list is replaced before parsing, so a JSON error leaves only the rows parsed so
			// far, and the list is refreshed either way.
			SmsState.targetContact.recipients = new ArrayList<>();
			JSONObject jObject = new JSONObject(json);
			JSONArray jArray = jObject.getJSONArray("data");
			for (int i = 0; i < jArray.length(); i++) {
				Recipient recipient = new Recipient();
				JSONObject row = jArray.getJSONObject(i);
				// The fields are stored crosswise: name holds dest_phone and phone holds
				// dest_name. The display, file and group code all read them in that order.
				recipient.name = Utils.getJsonString(row, "dest_phone");
				recipient.phone = Utils.getJsonString(row, "dest_name");
				int flag = Utils.getJsonInt(row,"succ_flag");
				recipient.sent = (flag == 1);
				flag = Utils.getJsonInt(row,"fail_flag");
				recipient.done = (flag == 1);
				// seq carries the failure code that errorMessage turns into text.
				recipient.seq = Utils.getJsonInt(row, "fail_code");
				SmsState.targetContact.recipients.add(recipient);
			}
		} catch (JSONException e) {
			Toast.makeText(this, "수신자 목록을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
		refreshList();
	}

	private void markDestResult(boolean success, String phone) {
		for (BatchReportItem item : SmsState.currentBookmark.items) {
			if (item.phones.equals(phone)) {
				// Success stores Utils.currentMillis() and failure stores 2. Only the first item
				// whose phones string equals the number is changed.
				item.status = success ? Utils.currentMillis() : 2L;
				break;
			}
		}
	}

	private void updateReportResults(String json) {
		String key = "";
		try {
			JSONObject jObject = new JSONObject(json);
			JSONArray jArray = jObject.getJSONArray("data");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject row = jArray.getJSONObject(i);
				String number = Utils.getJsonString(row, "DEST_INFO");
				// The first character of DEST_INFO is dropped before it is matched against the
				// items' phones.
				key = number.substring(1);
				// The outcome rests on SUCC_COUNT alone. The query returns only rows with one of
				// the counts at 1, so a row with SUCC_COUNT 0 is marked failed.
				int count = Utils.getJsonInt(row, "SUCC_COUNT");
				Utils.getJsonInt(row, "FAIL_COUNT");
				markDestResult(count == 1, key);
			}
		} catch (JSONException e) {
			Toast.makeText(this, "발송 결과를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
		refreshList();
	}

	private void saveToFile(String filename) {
		String contents = "";

		// A name containing ".txt" anywhere is kept as is, while "list" becomes "list.txt".
		if (!filename.contains(".txt")) filename += ".txt";
		Bookmark bookmark = SmsState.currentBookmark;
		// A bookmark item may hold several comma-separated numbers, each written as its own line.
		// For a web send only recipients not marked done are written. Both branches put the name
		// first because the recipient fields are stored crosswise.
		if (bookmark != null) {
			for (BatchReportItem item : bookmark.items) {
				String[] numbers = item.phones.split(",");
				for (String number : numbers) {
					contents += item.getName() + " " + number + "\r\n";
				}
			}
		} else {
			for (Recipient recipient : SmsState.targetContact.recipients) {
				if (recipient.done == false) {
					contents+= recipient.phone + " " + recipient.name + "\r\n";
				}
			}
		}
		Utils.appendToDocuments(filename, contents);
		Toast.makeText(getApplication(), filename + " 파일이 Documents에 저장되었습니다", Toast.LENGTH_SHORT).show();
	}

	/**
	 * group chooses between saving as a number group and writing a text file. The one EditText
	 * supplies the group or file name to the OK handler.
	 */
	public void showSaveDialog(boolean group) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String title = getStringRes(group ? R.string.save_phones : R.string.save_phones_file);
		String message = group ? getStringRes(managerMode ? R.string.save_phones_desc_mgr : R.string.save_phones_desc) : getStringRes(R.string.save_phones_desc_file);
		alert.setTitle(title);
		alert.setMessage(message);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		alert.setView(ll);

		final EditText input = new EditText(this);

		ll.addView(input);
		input.setHint(getStringRes(group ? R.string.group_name_hint : R.string.file_name_hint));
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString().trim();
				if (group) {
					saveGroup(name);
				} else {
					saveToFile(name);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	private void saveGroup(String groupName) {
		String text = groupName.trim();
		// Groups for another user get a "mgr_" prefix, skip the duplicate-name check and are
		// started under the target contact's id.
		if ((SmsState.targetContact != null) && (SmsState.targetContact.id != SmsState.accountInfo.userSeq)) {
			managerMode = true;
			startSave("mgr_" + text, true, SmsState.targetContact.id);
		} else {
			if (SmsState.groupNameExists(text)) {
				Toast.makeText(this, getStringRes(R.string.group_exist_already), Toast.LENGTH_SHORT).show();
			} else {
				startSave(text, false, SmsState.accountInfo.userSeq);
			}
		}
	}

	public void startSave(String name, boolean secondary, int userSeq) {
		saveTask = new MessageGroup();
		saveTask.useAltSource = secondary;

		saveTask.setGroupName(name);
		saveTask.time = Utils.currentMillis() + SmsState.unlimitedValue;
		Bookmark bookmark = SmsState.currentBookmark;
		if (bookmark != null) {
			for (BatchReportItem item : bookmark.items) {
				String[] numbers = item.phones.split(",");
				for (String number : numbers) {
					saveTask.addNumber(item.getName(), number, true);
				}
			}
		} else {
			for (Recipient recipient : SmsState.targetContact.recipients) {
				if (recipient.done == false) {
					saveTask.addNumber(recipient.phone, recipient.name, true);
				}
			}
		}
		// The account's own group joins the regular list. A manager group replaces secondaryGroups
		// with a one-element list, which drops any earlier one.
		if (! secondary) {
			SmsState.addGroup(saveTask);
		} else {
			SmsState.secondaryGroups = new ArrayList<>();
			SmsState.secondaryGroups.add(saveTask);
		}
		SmsState.writeGroupFile(saveTask);
		// needsUpload is set after the group file is written. The send dialog then runs and
		// reports back as onResult code 3.
		saveTask.needsUpload = true;
		SendDialog dlg = new SendDialog();
		dlg.secondary = secondary;
		dlg.start(this, 3, true);
	}

}
