/*
 * Start screen that sets up the shared SmsState: it registers itself, creates the account and
 * selection objects, loads the address-book groups and makes sure a reject group exists, then
 * shows the account line and the slider. The account is looked up on the server by the phone's
 * line number, so that step waits for the phone-number permission. The answer arrives through
 * onResult with code 1 and fills SmsState.accountInfo. Other screens call back into it to change
 * rejected numbers, reload contacts or refresh after a reset.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import app.media.MessageGroup;
import app.media.Permissions;
import app.media.SliderAdapter;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import app.msgdb.AppSettings2;
import app.service.BackgroundService;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import org.json.JSONArray;
import org.json.JSONObject;

// 시작 화면: 계정, 주소록 그룹, 수신거부 번호를 불러오고 문자 화면을 연다
public class MainActivity extends BaseActivity {

	TextView accountView;
	ViewPager sliderPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 환경설정을 읽기 전에 등록
		SmsState.mainActivity = this;
		SmsState.setAppContext(this);

		SmsState.accountInfo = new AppSettings2();
		// 처음 설치했을 때는 번호 권한을 허용한 뒤에 (onRequestPermissionsResult)
		if (Permissions.hasPhoneNumbersPermission(this))
			loadAccount();
		// A stored day of 0 means none was saved yet, so today's day of month is stored.
		if (SmsState.getSaveDay() == 0)
			SmsState.saveSaveDay(Utils.getDayOfMonth());

		SmsState.selectionState = new UploadJob();
		loadGroups();

		setContentView(R.layout.activity_main);
		accountView = findViewById(R.id.tv_account);
		sliderPager = findViewById(R.id.vp_slider);
		sliderPager.setAdapter(new SliderAdapter(this));
		refreshAccountView();

		// Request code 1. Whatever the answer, onRequestPermissionsResult then runs and loads the
		// account if SmsState.dbHelper is still null.
		ActivityCompat.requestPermissions(this, Permissions.mainPermissions, 1);
	}

	// 전화번호는 UserDbHelper 가 처음 불리기 전에 정한다
	private void loadAccount() {
		// The phone is set first because requestAccount binds it as the query parameter.
		SmsState.accountInfo.phone = readPhoneNumber();
		SmsState.initServices();
		requestAccount();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 권한이 처음부터 있었으면 onCreate 가 이미 불렀다
		if (SmsState.dbHelper == null)
			loadAccount();
	}

	// 폰의 회선 번호
	private String readPhoneNumber() {
		String phone = "";
		try {
			if (Permissions.hasPhoneNumbersPermission(this)) {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phone = tm.getLine1Number();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// getLine1Number may return null, and without the permission phone stays empty, so later
		// steps always work on a string.
		if (phone == null)
			phone = "";
		// Keeps only digits and plus, then turns the +82 prefix into a leading zero: "+82
		// 10-1234-5678" becomes "+821012345678" and then "01012345678".
		phone = phone.replaceAll("[^0-9+]", "");
		if (phone.startsWith("+82"))
			phone = "0" + phone.substring(3);
		return phone;
	}

	private void requestAccount() {
		// The table name gets SmsState.getPhoneSuffix() appended, and the phone is bound as the
		// only parameter; the answer comes back through onResult with code 1.
		new ServerRequest().executeSelect(this, 1, "SELECT user_seq,phone,point,pay_point,day_limit,web_day_limit,use_limit,auth_flag,"
				+ "web_sms_points,web_lms_points,web_mms_points,app_sms_points,app_mms_points,manage_flag,callback2,callback3,phone_080,phone_080_use"
				+ " FROM sms_user" + SmsState.getPhoneSuffix() + " WHERE phone = ?", false, SmsState.accountInfo.phone);
	}

	/**
	 * Only the first returned row is used. pay_point is stored in dailyCount and point in
	 * sendStartHour, which refreshAccountView shows as paid and free points.
	 */
	private void onAccountLoaded(String response) {
		try {
			JSONArray data = new JSONObject(response).getJSONArray("data");
			if (data.length() > 0) {
				JSONObject item = data.getJSONObject(0);
				AppSettings2 info = SmsState.accountInfo;
				info.userSeq = Utils.getJsonInt(item, "user_seq");
				info.phone = Utils.getJsonString(item, "phone");
				info.sendStartHour = Utils.getJsonInt(item, "point");
				info.sendEndMinute = Utils.getJsonInt(item, "day_limit");
				info.dailyCount = Utils.getJsonInt(item, "pay_point");
				info.sendIntervalMs = Utils.getJsonInt(item, "web_day_limit");
				info.baseDate = Utils.getJsonString(item, "use_limit");
				info.authenticated = Utils.getJsonInt(item, "auth_flag") == 1;
				info.batchSize = Utils.getJsonInt(item, "web_sms_points");
				info.maxLength = Utils.getJsonInt(item, "web_lms_points");
				info.maxRecipients = Utils.getJsonInt(item, "web_mms_points");
				info.retryCount = Utils.getJsonInt(item, "app_sms_points");
				info.retryDelay = Utils.getJsonInt(item, "app_mms_points");
				// manage_flag 1 은 테스트 계정, 2 는 관리 계정 (SmsState.isTestAccount/isSpecialAccount)
				info.manageFlag = Utils.getJsonInt(item, "manage_flag");
				info.callback2 = Utils.getJsonString(item, "callback2");
				info.callback3 = Utils.getJsonString(item, "callback3");
				info.phone080 = Utils.getJsonString(item, "phone_080");
				info.phone080Use = Utils.getJsonInt(item, "phone_080_use");
				// 계정이 있어야 문자 화면이 열린 채로 있다
				info.loaded = true;
				// 폰 발송을 맡는다 (Global.onForeground 가 resume 한다)
				SmsState.backgroundService = new BackgroundService();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// loaded stays false when no row came back or parsing failed, so the toast covers both
		// cases.
		if (!SmsState.accountInfo.loaded)
			Toast.makeText(this, "등록된 계정을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
		refreshAccountView();
	}

	private void loadGroups() {
		// 새 목록에 미지정 그룹이 다시 들어가도록
		SmsState.isUnspecifiedAdded = false;
		SmsState.loadGroupsFromDir();
		SmsState.loadAllGroups();
		// 수신거부 번호는 수신거부 그룹에 있다 (읽을 때 rejectedNumbers 에 들어감)
		if (getRejectGroup() == null) {
			// When no reject group exists, one is created, named 수신거부 and stamped with the current
			// time.
			MessageGroup group = new MessageGroup();
			group.setGroupName("수신거부");
			group.time = Utils.currentMillis();
			SmsState.addGroup(group);
		}
	}

	private MessageGroup getRejectGroup() {
		for (MessageGroup group : SmsState.groups) {
			if (group.isRejectGroup())
				return group;
		}
		return null;
	}

	// 호출한 쪽이 목록을 다 고친 뒤에 수신거부 그룹 파일을 다시 쓴다
	private void saveRejectGroup() {
		// The write is posted to the main looper, so it always runs on the main thread after the
		// current call has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MessageGroup group = SmsState.activeGroup;
				// The active group is preferred when it is the reject group. Otherwise the first
				// reject group in the list is written, and nothing is written when there is none.
				if (group == null || !group.isRejectGroup())
					group = getRejectGroup();
				if (group != null)
					SmsState.writeGroupFile(group);
			}
		});
	}

	public void addRejectNumber(int userSeq, String number) {
		// The map serves as a set of rejected numbers; adding a number already present still
		// leaves one entry.
		SmsState.rejectedNumbers.put(number, "");
		saveRejectGroup();
	}

	public void removeRejectNumber(int userSeq, String number) {
		SmsState.rejectedNumbers.remove(number);
		saveRejectGroup();
	}

	private void refreshAccountView() {
		AppSettings2 info = SmsState.accountInfo;
		// For phone 01012345678 with 500 in dailyCount and 30 in sendStartHour, the text is the
		// phone on one line and "유료P:500 무료P:30" on the next.
		accountView.setText(info.phone + "\n유료P:" + info.dailyCount + " 무료P:" + info.sendStartHour);
	}

	@Override
	protected void onResult(int code, String json) {
		if (code == 1)
			onAccountLoaded(json);
	}

	public void onAppForeground() {
		SmsState.checkDayPassed();
	}

	public void onSlideClick(int index) {
		// The slide index selects an entry of SmsState.phraseList; an empty path means the slide
		// opens nothing.
		String url = SmsState.phraseList.get(index).path;
		if (!url.isEmpty())
			Utils.openUrl(this, url);
	}

	public void onContactsReloaded() {
		loadGroups();
		if (SmsState.contactsListView != null)
			SmsState.contactsListView.refreshList();
	}

	public void showLimitNotice() {
		Toast.makeText(this, "오늘 발송 한도를 모두 사용했습니다.", Toast.LENGTH_LONG).show();
	}

	// SendState.resetSendData 가 DB 를 닫은 뒤에 부른다
	public void refresh() {
		SmsState.initServices();
		refreshAccountView();
	}

	public void sms_pressed(View v) {
		startActivity(new Intent(this, SMSActivity.class));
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
		refreshAccountView();
	}
}
