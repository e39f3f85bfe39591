/*
 * Shows and edits one user account found by phone number. A search loads the account, then a fixed
 * chain of server requests fills in send statistics before the screen is redrawn. Every request
 * goes through ServerRequest and comes back in onResult under its request code, and each handler
 * starts the next request: user info (1), web send counts (3), phone send counts (13), today's
 * history (4), unsettled report counts (5), then updateViews. Saving sends an update (2) only when
 * the form differs from the loaded fields, and then the chain reloads. Settling adds unsettled
 * report charges to the pay point, marks those reports (6), then saves.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManage extends BaseActivity {
	
	EditText preNoEdit, postNo1Edit, postNo2Edit;
	EditText pointEdit, payPointEdit, useLimitEdit, dayLimitEdit, dayLimitWebEdit, priceWebSmsEdit, priceWebLmsEdit, priceWebMmsEdit, priceAppSmsEdit, priceAppMmsEdit;
	EditText callback1Edit, callback2Edit, phone080Edit, memoEdit;
	EditText delay20Edit;
	Button okButton;
	TextView titleView;
	TextView sendStatsView;
	CheckBox managerCheck;
	CheckBox phone080UseCheck;
	TextView lastLoginView, versionView;
	
	int loginCount = 1;
	
	/**
	 * Values last loaded by parseUserInfo. ok_pressed compares the form against them to decide
	 * whether to save, and updateViews writes them back into the form.
	 */
	String memo = "";
	int point = 0;
	int dayLimit = 0;
	String useLimit = "";
	/**
	 * Stays -1 until a user is loaded. adjust_pressed adds the unsettled charge to it.
	 */
	public int payPoint = -1; 
	public int webDayLimit = 0;
	public int webSmsPoints = 0;
	public int webLmsPoints = 0;
	public int webMmsPoints = 0;
	public int appSmsPoints = 0;
	public int appMmsPoints = 0;
	public boolean authFlag = false;
	
	public int manageFlag = 0;
	public String callback2 = "";
	public String callback3 = "";
	public String phone080 = "";
	public int phone080Use = 0;
	
	String version = "";
	String lastRegDate = "";
	String lastLogin = "";
	String historyText = "";
	
	int delay20 = 0;
	
	int[] sendCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // 0~5 : 웹 성공 건수 (금월 단,장,M / 금일 단,장,M), 6~11 : 웹 발송 건수 (같은 순서)
	/**
	 * Phone send totals for types 3, 4 and 5: slots 0–2 hold this month and slots 3–5 hold today.
	 * requestPhoneCounts fills only the first six.
	 */
	int[] phoneCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Unsettled report counts, set by handleReportCounts and priced in adjust_pressed. They are
	 * zeroed again once the reports are marked.
	 */
	int mmsWithContentCount = 0, mmsNoContentCount = 0, smsCount = 0;
	
	/**
	 * False while fillPhoneFields sets the number fields, so the text watchers and failed
	 * validation don't move focus.
	 */
	boolean focusOnInput = true;
	
	/**
	 * Reads data1..data3 in the order requestReportCounts built its queries: SMS reports, then MMS
	 * reports with no content, then MMS reports with content. An empty array keeps the old count.
	 * A JSON error skips the remaining arrays, but the views are still redrawn, since this is the
	 * last step of the chain.
	 */
	private void handleReportCounts(String result) {
		try {
			JSONObject json = new JSONObject(result);
			for (int i = 0; i < 3; i++) {
				JSONArray array = json.getJSONArray("data" + (i + 1));
				if(array.length() > 0)
				{
					int count = Utils.getJsonInt(array.getJSONObject(0), "cnt");
					if (i == 0)
						this.smsCount = count;
					else if (i == 1)
						this.mmsNoContentCount = count;
					else
						this.mmsWithContentCount = count;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		updateViews();
	}

	/**
	 * Runs once the reports are marked. The counts are zeroed so a second settle finds nothing,
	 * then ok_pressed saves the pay point that adjust_pressed wrote into the form.
	 */
	private void onReportUpdateResult(String result) {
		this.smsCount = 0;
		this.mmsWithContentCount = 0;
		this.mmsNoContentCount = 0;
		ok_pressed(null);
	}

	private void clearInputs() {
		preNoEdit.setText("010");
		postNo1Edit.setText("");
		postNo2Edit.setText("");
		resetFields();
	}

	/**
	 * Empties the shown account fields and the first four web counts before a new search. Memo,
	 * delay, app prices and the checkboxes keep their contents until updateViews overwrites them.
	 */
	private void resetFields() {
		pointEdit.setText("");
		payPointEdit.setText("");
		useLimitEdit.setText("");
		dayLimitEdit.setText("");
		dayLimitWebEdit.setText("");
		priceWebSmsEdit.setText("");
		priceWebLmsEdit.setText("");
		priceWebMmsEdit.setText("");
		
		callback1Edit.setText("");
		callback2Edit.setText("");

		sendStatsView.setText("");
		phone080Edit.setText("");
		lastLoginView.setText("");
		versionView.setText("");
		
		sendCounts[0] = sendCounts[1] = sendCounts[2] = sendCounts[3] = 0;
	}

	/**
	 * Splits the number in SmsState.currentText into the three fields and searches at once. Eleven
	 * characters split 3+4+4; any other length splits 3+3+rest, so ten digits give 3+3+4. Needs at
	 * least six characters. Focus jumps are switched off while the fields are filled.
	 */
	private void fillPhoneFields() {
		int length = SmsState.currentText.length();
		focusOnInput = false;
		preNoEdit.setText(SmsState.currentText.substring(0, 3));
		if(length == 11) {
			postNo1Edit.setText(SmsState.currentText.substring(3, 7));
			postNo2Edit.setText(SmsState.currentText.substring(7));
		} else {
			postNo1Edit.setText(SmsState.currentText.substring(3, 6));
			postNo2Edit.setText(SmsState.currentText.substring(6));
		}
		search_pressed(null);
		focusOnInput = true;
	}

	/**
	 * Accepts the number only if the prefix is exactly three digits starting with 01, the middle
	 * part has at least three digits and the last part at least four. On the first failing part it
	 * focuses that field (unless focusOnInput is off) and returns false. On success it stores the
	 * joined digits in SmsState.currentText, which requestUserInfo queries by.
	 */
	private boolean validateAndBuildPhone() {
		String pre = preNoEdit.getText().toString().trim();
		if (!Utils.isDigits(pre) || pre.length() != 3 || !pre.startsWith("01")) {
			if (focusOnInput) preNoEdit.requestFocus();
			return false;
		}
		String p1 = postNo1Edit.getText().toString().trim();
		if (!Utils.isDigits(p1) || p1.length() < 3) {
			if (focusOnInput) postNo1Edit.requestFocus();
			return false;
		}
		String p2 = postNo2Edit.getText().toString().trim();
		if (!Utils.isDigits(p2) || p2.length() < 4) {
			if (focusOnInput) postNo2Edit.requestFocus();
			return false;
		}
		SmsState.currentText = pre + p1 + p2;
		return true;
	}

	private void openPayList() {
		startActivity(new Intent(this, PayList.class));
	}

	/**
	 * Copies the loaded fields into the form and builds the statistics text. Web lines show
	 * success/sent per type, so sendCounts[0]=5 and sendCounts[6]=7 print as 단5/7. Phone lines
	 * show sent totals only. Today's history is appended when it is not empty.
	 */
	private void updateViews() {
		Utils.hideKeyboard(this);

		pointEdit.setText(Utils.formatCount(point));
		payPointEdit.setText(Utils.formatCount(payPoint));
		dayLimitEdit.setText("" + dayLimit);
		useLimitEdit.setText(useLimit);
		delay20Edit.setText("" + delay20);
		memoEdit.setText(memo);
		
		dayLimitWebEdit.setText("" + webDayLimit);
		priceWebSmsEdit.setText("" + webSmsPoints);
		priceWebLmsEdit.setText("" + webLmsPoints);
		priceWebMmsEdit.setText("" + webMmsPoints);
		priceAppSmsEdit.setText("" + appSmsPoints);
		priceAppMmsEdit.setText("" + appMmsPoints);
		
		callback1Edit.setText(SmsState.currentText + "");
		callback2Edit.setText(callback2);
		// The first callback always shows the searched number and cannot be edited.
		callback1Edit.setEnabled(false);
		
		// Overwritten at the end by the full statistics text.
		sendStatsView.setText(historyText);
		
		managerCheck.setChecked(manageFlag == 1);
		phone080UseCheck.setChecked(phone080Use == 1);
		phone080Edit.setText(phone080);
		versionView.setText(version);
		
		lastLoginView.setText("설치: " + lastRegDate + "\n최종: " + lastLogin + "\n횟수: " +loginCount);
		String statsText = "";
		
		statsText += "금월 웹 단" +sendCounts[0] + "/" + sendCounts[6] + ", 장" +sendCounts[1] + "/" + sendCounts[7] + ", M" +sendCounts[2] + "/" + sendCounts[8] + "\n";
		statsText += "금일 웹 단" +sendCounts[3] + "/" + sendCounts[9] + ", 장" +sendCounts[4] + "/" + sendCounts[10] + ", M" +sendCounts[5] + "/" + sendCounts[11] + "\n\n";
		
		statsText += "금월 폰 단" +phoneCounts[0] + ", 장" +phoneCounts[1] + ", M" +phoneCounts[2] + "\n";
		statsText += "금일 폰 단" +phoneCounts[3] + ", 장" +phoneCounts[4] + ", M" +phoneCounts[5] + "\n";
		
		if(!historyText.isEmpty())
			statsText += "\n" + historyText + "\n";
		
		sendStatsView.setText(statsText);
	}

	/**
	 * Builds three count queries joined by ';' in the order handleReportCounts reads them: SMS
	 * reports, then MMS reports with CONTENT_COUNT 0, then MMS reports with CONTENT_COUNT above 0.
	 * Each counts the user's rows with FAIL_COUNT 1 and RESERVED2 '0', and each has one ? bound to
	 * the same escaped prefix. The reply arrives as request 5.
	 */
	private void requestReportCounts() {
		ServerRequest req = new ServerRequest();
		
		String query = "";
		for (int i = 0; i < 3; i++) {
			String mySql = i >= 1 ? "SELECT COUNT(*) as cnt FROM SDK_MMS_REPORT" : "SELECT COUNT(*) as cnt FROM SDK_SMS_REPORT";
			mySql += " WHERE RESERVED1 like ? AND";
			mySql += " FAIL_COUNT=1 AND ";
			
			if(i == 1)
				mySql += " CONTENT_COUNT = 0 AND ";
			else if(i == 2)
				mySql += " CONTENT_COUNT > 0 AND ";
			
			// STRCMP is above 0 for a send_date that starts with the first six characters of
			// Utils.getTodayWithHour() and is longer, and for any value greater in text order.
			mySql += " STRCMP(send_date, '";
			mySql += Utils.getTodayWithHour().substring(0,6);
			mySql += "') > 0 AND RESERVED2 = '0'";

			if(!query.isEmpty())
				query += ";";
			query += mySql;
		}
		
		String prefix = SmsState.selectedUserSeq + "\\_%"; // '_' escaped: user 1's reports, not user 12's
		req.executeMultiSelect(this, 5, query, false, prefix, prefix, prefix);
	}

	/**
	 * Today's web_send rows for the selected user, with the send time as hour:minute. The reply
	 * arrives as request 4 and is rendered by parseWebHistory.
	 */
	private void requestTodaySends() {
		ServerRequest req = new ServerRequest();
		String mySql = "SELECT date_format(send_dt, '%k:%i') as s_dt, type, SCHEDULE_TYPE, send_date, send_cnt, ppoint, ppoint_used, success_cnt, fail_cnt FROM web_send WHERE user_seq = " + SmsState.selectedUserSeq;
		mySql += " AND DATE_FORMAT(send_dt, '%Y-%m-%d') = CURDATE()";
		req.executeSelect(this, 4, mySql, false);
	}

	private String loadString(int id) {
		return getResources().getString(id);
	}

	// Escapes a value placed inside single quotes of an SQL statement
	private static String escapeSql(String value) {
		if (value == null)
			return null;
		// For example, it's becomes it''s, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Fills sendCounts from data1..data12 in the order requestSendCounts built them; a cnt equal
	 * to SmsState.noValue is stored as 0. getJSONArray throws on a missing key instead of
	 * returning null, so a short reply ends the loop through the catch and keeps the slots already
	 * filled. The phone counts are requested either way.
	 */
	public void parseSendCounts(String result) {
		try {
			JSONObject json = new JSONObject(result);
			for (int i = 0; i < 12; i++) {
				JSONArray array = json.getJSONArray("data" + (i + 1));
				if(array == null)
					break;
				else if(array.length() > 0) {
					int cnt = Utils.getJsonInt(array.getJSONObject(0), "cnt");
					if(cnt == SmsState.noValue)
						cnt = 0;
					sendCounts[i] = cnt;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		requestPhoneCounts();
	}
	
	/**
	 * Rebuilds historyText with one line per send made today: time, used/total PP, type label and
	 * count. When any result is in, the success and fail counts follow on an indented line.
	 */
	public void parseWebHistory(String result) {
		historyText = "";
		
		try {
			JSONObject json = new JSONObject(result);
			JSONArray array = json.getJSONArray("data");
			
			if(array.length() > 0) {
				for(int i=0; i<array.length(); i++) {
					JSONObject data = array.getJSONObject(i);
					
					String sendTime = Utils.getJsonString(data, "s_dt");
					int scheduleType = Utils.getJsonInt(data, "SCHEDULE_TYPE");
					String sendDate = Utils.getJsonString(data, "send_date");
					int type = Utils.getJsonInt(data, "type");
					int cnt = Utils.getJsonInt(data, "send_cnt");
					int successCount = Utils.getJsonInt(data, "success_cnt");
					int failCount = Utils.getJsonInt(data, "fail_cnt");
					
					int ppoint = Utils.getJsonInt(data, "ppoint");
					int ppoint_used = Utils.getJsonInt(data, "ppoint_used");
					
					String resultText = "";
					
					if(!historyText.isEmpty())
						historyText += "\n";
					
					// Type 0 and unknown codes keep the first label; codes 1–2 are web and 3–5 are
					// phone.
					String typeText = "웹단";
					if(type == 2)
						typeText = "웹M";
					else if(type == 1)
						typeText = "웹장";
					else if(type == 3)
						typeText = "폰단";
					else if(type == 4)
						typeText = "폰장";
					else if(type == 5)
						typeText = "폰M";
					
					// Schedule type 1 adds the reserved send time; type 2 marks a cancelled
					// reservation.
					if(scheduleType == 1)
						typeText = typeText + " [예약 " + Utils.formatTimestamp(sendDate) + "]";
					else if(scheduleType == 2)
						typeText = typeText + " [예약취소]";
					
					if(successCount > 0 || failCount > 0)
						resultText = "\n          (S" + successCount + ",F" + failCount + ")";
					
					historyText += sendTime + " " + Utils.formatCount(ppoint_used) + "PP/" + Utils.formatCount(ppoint) + "PP " + typeText + " " + cnt + "건" + resultText;
				}
			}
			
			// Runs only if the reply parsed, so a JSON error here stops the chain before
			// updateViews.
			requestReportCounts();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***************** Click listeners ********************/

	public void adjust_pressed(View view) {
		// Prices the unsettled reports at the web point rates. For example, 10 SMS at 20, 2 empty
		// MMS at 50 and 1 MMS with content at 100 give 200 + 100 + 100 = 400.
		int adjustCount = smsCount * webSmsPoints + (mmsNoContentCount) * webLmsPoints + mmsWithContentCount * webMmsPoints;
		if (adjustCount <= 0) {
			Toast.makeText(this, "미정산 건수가 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		// The sum is only written into the form, so a pay point of 1000 shows 1400. It is saved by
		// ok_pressed once the update from markReportsSent comes back.
		int newPay = payPoint + adjustCount;
		payPointEdit.setText(newPay + "");

		markReportsSent();
	}

	public void clear_pressed(View view) {
		clearInputs();
	}

	@Override
	public void onResult(int requestCode, String result) {
		// Each reply is dispatched by the code its request was sent with.
		switch (requestCode) {
		case 1:
			parseUserInfo(result);
			break;
		case 2:
			onUpdateSuccess(result);
			break;
		case 3:
			parseSendCounts(result);
			break;
		case 4:
			parseWebHistory(result);
			break;
		case 5:
			handleReportCounts(result);
			break;
		case 6:
			onReportUpdateResult(result);
			break;
		case 13:
			parsePhoneCounts(result);
			break;
		default:
			break;
		}
	}

	public void ok_pressed(View view) {

		// Saves only when a user is loaded and at least one value differs from what was loaded.
		// callback3 has no field in the form and is sent back as loaded.
		if(SmsState.selectedUserSeq <= 0)
			return;

		// Any exception while reading the form or sending ends the save without a message.
		try {
			int newPoint = Utils.getIntValue(pointEdit);
			int pay_point = Utils.getIntValue(payPointEdit);
			String use_limit = useLimitEdit.getText().toString().trim();
			int manage_flag = managerCheck.isChecked() ? 1 : 0;
			int phone_080_use = phone080UseCheck.isChecked() ? 1 : 0;
			int dayLim = Utils.getIntValue(dayLimitEdit);
			int delay = Utils.getIntValue(delay20Edit);
			String m = memoEdit.getText().toString().trim();

			int webLimit = Utils.getIntValue(dayLimitWebEdit);
			int priceSMS = Utils.getIntValue(priceWebSmsEdit);
			int priceLMS = Utils.getIntValue(priceWebLmsEdit);
			int priceMMS = Utils.getIntValue(priceWebMmsEdit);

			int priceApSMS = Utils.getIntValue(priceAppSmsEdit);
			int priceApMMS = Utils.getIntValue(priceAppMmsEdit);
			
			String Phone080 = phone080Edit.getText().toString().trim();
			// This local hides the callback2 field, hence this.callback2 in the comparison below.
			String callback2 = callback2Edit.getText().toString().trim();

			if (point == newPoint && payPoint == pay_point && dayLimit == dayLim &&
					delay20 == delay && memo.equals(m) && webDayLimit == webLimit && webMmsPoints == priceMMS && webLmsPoints == priceLMS && 
					webSmsPoints == priceSMS && appMmsPoints == priceApMMS && appSmsPoints == priceApSMS && 
					manageFlag == manage_flag && Phone080.equals(phone080) && phone080Use == phone_080_use && 
					(callback2.equals(this.callback2)) &&
					this.useLimit.equals(use_limit))
			{
				return;
			}

			updateUserInfo(newPoint, pay_point, dayLim, delay, m, use_limit, webLimit, priceSMS, priceLMS, priceMMS, priceApSMS, priceApMMS, 
					manage_flag, Phone080, phone_080_use, callback2, callback3);
		} catch(Exception ignored) {}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Tells the caller the screen was left without a result.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.user_manage);

		preNoEdit = (EditText)findViewById(R.id.et_pre_no);
		postNo1Edit = (EditText)findViewById(R.id.et_post_no1);
		postNo2Edit = (EditText)findViewById(R.id.et_post_no2);

		pointEdit = (EditText)findViewById(R.id.et_point);
		payPointEdit = (EditText)findViewById(R.id.et_pay_point);
		useLimitEdit = (EditText)findViewById(R.id.et_use_limit);
		dayLimitEdit = (EditText)findViewById(R.id.et_day_limit);
		okButton = (Button)findViewById(R.id.btn_ok);
		memoEdit = (EditText)findViewById(R.id.et_memo);
		
		dayLimitWebEdit = (EditText)findViewById(R.id.et_day_limit_web);
		priceWebSmsEdit = (EditText)findViewById(R.id.et_price_web_sms);
		priceWebLmsEdit = (EditText)findViewById(R.id.et_price_web_lms);
		priceWebMmsEdit = (EditText)findViewById(R.id.et_price_web_mms);
		
		priceAppSmsEdit = (EditText)findViewById(R.id.et_price_app_sms);
		priceAppMmsEdit = (EditText)findViewById(R.id.et_price_app_mms);
		
		callback1Edit = (EditText)findViewById(R.id.et_callback1);
		callback2Edit = (EditText)findViewById(R.id.et_callback2);
		phone080Edit = (EditText)findViewById(R.id.et_phone_080);
		
		delay20Edit = (EditText)findViewById(R.id.et_delay20);
		sendStatsView = (TextView)findViewById(R.id.tv_web);
		titleView = (TextView)findViewById(R.id.tv_title);
		
		managerCheck = (CheckBox)findViewById(R.id.cb_manager);
		phone080UseCheck = (CheckBox)findViewById(R.id.cb_080_use);
		lastLoginView = (TextView)findViewById(R.id.tv_last_login);
		versionView = (TextView)findViewById(R.id.tv_version);
		
		titleView.setText(loadString(R.string.app_name) + " " + loadString(R.string.user_manage));

		// Moves focus to the middle field when the prefix reaches three characters, and the next
		// watcher moves from the middle to the last field at four. Both are skipped while
		// focusOnInput is false.
		preNoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int length = Utils.textLength(s.toString());
				if(focusOnInput && length == 3)
					postNo1Edit.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		postNo1Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int length = Utils.textLength(s.toString());
				if(focusOnInput && length == 4)
					postNo2Edit.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		sendCounts[0] = sendCounts[1] = sendCounts[2] = sendCounts[3] = 0;
		// A number left in SmsState.currentText by the caller starts a search right away.
		if(!SmsState.currentText.isEmpty())
			fillPhoneFields();
	}
	
	@Override
	public void onDestroy()
	{
		// Clears the number so the next opening of this screen doesn't search for it again.
		SmsState.currentText = "";
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Global is told when this screen goes to the background and when it returns.
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.onForeground();
	}

	public void pay_list_pressed(View view) {
		// The pay list opens only for a loaded user; any failure to start it is ignored.
		if(SmsState.selectedUserSeq <= 0)
			return;

		try {
			openPayList();
		} catch(Exception ignored) {}
	}

	public void prev_pressed(View view) {
		onBackPressed();
	}


	/**
	 * Six SUM queries over web_send for phone types 3, 4 and 5 (i%3+3). Queries i 0–2 count from
	 * the first of this month and i 3–5 from today, stored in phoneCounts in that order. The reply
	 * arrives as request 13.
	 */
	public void requestPhoneCounts() {
		ServerRequest req = new ServerRequest();
		
		String query = "";
		for(int i=0; i<6; i++) {
			String mySql = "";
			mySql += " SELECT SUM(send_cnt) as cnt ";
			
			mySql += " FROM web_send ";
			mySql += " WHERE user_seq = " + SmsState.selectedUserSeq + " AND";
			mySql += " type = " + (i%3+3) + " AND";
			
			mySql += " send_dt >= '";
			
			if(i>= 3 && (i < 6 || i > 8)) {
				String t = Utils.getTodayWithHour().substring(0, 8);
				// The first eight characters of Utils.getTodayWithHour(), with dashes after the
				// fourth and sixth, compared with send_dt.
				t = t.substring(0,4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8);
				mySql += t;
			}
			else {
				String t = Utils.getTodayWithHour().substring(0, 6);
				// The start of the month: the first six characters split after four, with -01
				// appended.
				t = t.substring(0,4) + "-" + t.substring(4) + "-01";
				mySql += t;
			}

			mySql += "'";
			
			if(!query.isEmpty())
				query += ";";
			query += mySql;
		}
		
		req.executeMultiSelect(this, 13, query, false);
	}
	
	
	/**
	 * Sets RESERVED2 to '1' on the same MMS and SMS rows that requestReportCounts counts, so they
	 * are not charged again. The two ? take the same escaped user prefix, and the reply arrives as
	 * request 6.
	 */
	public void markReportsSent() {
		ServerRequest req = new ServerRequest();

		String mySql = " WHERE RESERVED1 like ? AND";
		mySql += " FAIL_COUNT=1 AND ";
		mySql += " STRCMP(send_date, '";
		mySql += Utils.getTodayWithHour().substring(0,6);
		mySql += "') > 0 AND";
		
		mySql += " RESERVED2 = '0'";
		
		String mmsQuery = "UPDATE SDK_MMS_REPORT set RESERVED2 = '1' ";
		mmsQuery += mySql;
		
		String smsQuery = "UPDATE SDK_SMS_REPORT set RESERVED2 = '1' ";
		smsQuery += mySql;
		String query = mmsQuery + ";" + smsQuery;
		String prefix = SmsState.selectedUserSeq + "\\_%";
		req.executeSql(this, 6, query, false, prefix, prefix);
	}

	public void updateUserInfo(int point, int pay_point, int dayLimit, int delay20, String memo, String use_limit, int webLimit, 
			int priceSMS, int priceLMS, int priceMMS, int priceApSMS, int priceApMMS, int manage_flag, String phone080, int phone_080_use, 
			String callback2, final String callback3) {
		// Writes every editable column of the selected user in one UPDATE on the sms_user table
		// chosen by SmsState.getPhoneSuffix(). Numbers go in as they are; text passes through
		// escapeSql inside quotes. The reply (code 2) reloads the user.
		ServerRequest req = new ServerRequest();
		req.executeSql(this, 2, "UPDATE sms_user" + SmsState.getPhoneSuffix() + " SET point="+point+",pay_point="+pay_point+", day_limit ="+dayLimit+", web_day_limit ="+webLimit+
				", web_sms_points ="+priceSMS+", web_lms_points ="+priceLMS+", web_mms_points ="+priceMMS+
				", app_sms_points ="+priceApSMS+", app_mms_points ="+priceApMMS+", use_limit ='"+escapeSql(use_limit)+"', send_delay_20 ="+delay20+", memo ='"+escapeSql(memo)+"', manage_flag ="+manage_flag+", phone_080 ='"+escapeSql(phone080)+"', phone_080_use ="+phone_080_use+", callback2 ='"+escapeSql(callback2)+"', callback3 ='"+escapeSql(callback3)+"' WHERE user_seq = " + SmsState.selectedUserSeq, false);
	}

	public void search_pressed(View view) {
		// The old values are cleared first, so a rejected number leaves the fields empty.
		resetFields();
		
		if(!validateAndBuildPhone())
			return;
		
		requestUserInfo();
	}

	public void requestUserInfo() {
		ServerRequest req = new ServerRequest();
		// Looks the account up by the joined number in SmsState.currentText. The dates come back
		// as r_dt and l_dt for parseUserInfo.
		req.executeSelect(this, 1, "SELECT user_seq,point,day_limit,use_limit,send_delay_20,memo,web_day_limit,pay_point,web_sms_points,"
				+ "web_lms_points,web_mms_points,app_sms_points,app_mms_points,auth_flag,manage_flag,callback2,callback3,phone_080,phone_080_use, "
				+ "vers, date_format(reg_dt, '%Y-%m-%d %k:%i') as r_dt, "
				+ "date_format(login_dt, '%Y-%m-%d %k:%i') as l_dt, login_cnt FROM sms_user" + SmsState.getPhoneSuffix() + " WHERE phone = '" + SmsState.currentText + "'", false);
	}

	/**
	 * Twelve SUM queries over web_send in sendCounts order: i 0–5 sum success_cnt, i 6–11 sum
	 * send_cnt, and the type is i%3. Queries i 3–5 and 9–11 start from today's eight-character
	 * prefix, the others from this month's six, so i=4 counts today's type-1 successes and i=6
	 * this month's type-0 sends.
	 */
	public void requestSendCounts() {
		ServerRequest req = new ServerRequest();
		
		String query = "";
		for(int i=0; i<12; i++) {
			String mySql = "";
			if(i<6)
				mySql += " SELECT SUM(success_cnt) as cnt ";
			else
				mySql += " SELECT SUM(send_cnt) as cnt ";
			
			mySql += " FROM web_send ";
			mySql += " WHERE user_seq = " + SmsState.selectedUserSeq + " AND";
			mySql += " type = " + i%3 + " AND";
			
			mySql += " strcmp(send_date, '";
			
			if(i>= 3 && (i < 6 || i > 8)) {
				String t = Utils.getTodayWithHour().substring(0, 8);
				mySql += t;
			}
			else {
				String t = Utils.getTodayWithHour().substring(0, 6);
				mySql += t;
			}

			// STRCMP of 0 or more keeps every send_date from that prefix onward in text order.
			mySql += "') >= 0 ";
			
			if(!query.isEmpty())
				query += ";";
			query += mySql;
		}
		
		req.executeMultiSelect(this, 3, query, false);
	}
	
	/**
	 * Parses six slots the same way as parseSendCounts, then always goes on to today's history.
	 */
	public void parsePhoneCounts(String result) {
		try {
			JSONObject json = new JSONObject(result);
			for (int i = 0; i < 6; i++) {
				JSONArray array = json.getJSONArray("data" + (i + 1));
				if(array == null)
					break;
				else if(array.length() > 0) {
					int cnt = Utils.getJsonInt(array.getJSONObject(0), "cnt");
					if(cnt == SmsState.noValue)
						cnt = 0;
					phoneCounts[i] = cnt;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestTodaySends();
	}

	public void onUpdateSuccess(String result) {
		Toast.makeText(this, "UPDATE SUCCESS!", Toast.LENGTH_SHORT).show();
		// The reload makes the loaded fields match the saved row, so the next save compares
		// against it.
		requestUserInfo();
	}

	/**
	 * Takes the first matching row into the fields and stores the user in
	 * SmsState.selectedUserSeq, which every later query uses. The count requests follow even when
	 * no row was found or the JSON failed.
	 */
	public void parseUserInfo(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONArray array = json.getJSONArray("data");
			if(array.length() > 0) {
				JSONObject data = array.getJSONObject(0);
				SmsState.selectedUserSeq = Utils.getJsonInt(data, "user_seq");
				point = Utils.getJsonInt(data, "point");
				dayLimit = Utils.getJsonInt(data, "day_limit");
				useLimit = Utils.getJsonString(data, "use_limit");
				delay20 = Utils.getJsonInt(data, "send_delay_20");
				memo = Utils.getJsonString(data, "memo");
				webDayLimit = Utils.getJsonInt(data, "web_day_limit");
				payPoint= Utils.getJsonInt(data, "pay_point");
				webSmsPoints= Utils.getJsonInt(data, "web_sms_points");
				webLmsPoints= Utils.getJsonInt(data, "web_lms_points");
				webMmsPoints= Utils.getJsonInt(data, "web_mms_points");
				
				appSmsPoints= Utils.getJsonInt(data, "app_sms_points");
				appMmsPoints= Utils.getJsonInt(data, "app_mms_points");
				authFlag= Utils.getJsonInt(data, "auth_flag") == 1;
				
				manageFlag = Utils.getJsonInt(data, "manage_flag");
				phone080 = Utils.getJsonString(data, "phone_080");
				phone080Use = Utils.getJsonInt(data, "phone_080_use");
				callback2 = Utils.getJsonString(data, "callback2");
				callback3 = Utils.getJsonString(data, "callback3");
				
				version = Utils.getJsonString(data, "vers");
				lastRegDate = Utils.getJsonString(data, "r_dt");
				lastLogin = Utils.getJsonString(data, "l_dt");
				loginCount = Utils.getJsonInt(data, "login_cnt");
			} else {
				SmsState.selectedUserSeq = 0; // no account: OK and the pay list touch no previous user
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestSendCounts();
	}
}
