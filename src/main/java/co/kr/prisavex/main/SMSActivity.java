/*
 * Runs the screen where a user builds a recipient list, writes a message, attaches up to three
 * images and sends it either from the phone or by the web route, optionally at a reserved time.
 * All working data lives in static SmsState. selectionState (an UploadJob) holds recipients,
 * content, title and files, and accountInfo holds points and limits read from the server. A send
 * runs as a chain: send_pressed or submitContent calls requestInfo, the SqlTask answer comes back
 * through onResult to onPointInfoLoaded, and the sendRequested flag routes it to
 * send_phone_pressed or send_web_pressed. The web branch first fetches today's web count, then
 * goes through checkWebLimitAndSend and sendMessage. Both branches end in a confirm dialog or the
 * WebOption screen, then doSend and openSendState. Child screens report back through
 * onActivityResult, keyed by the request codes declared near the end of the class.
 */
package co.kr.prisavex.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.info.AppInfo;
import app.media.Attachment;
import app.media.MessageGroup;
import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;
import app.msgdb.AppSettings2;

import co.kr.prisavex.common.ImageViewEx;
import co.kr.prisavex.plssend.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends SmsGroupActivity {
	public String tag = "SMSActivity";
	LinearLayout phoneSendLayout;
	RadioButton rbPhone, rbWeb;
	boolean isWebMode = false;
	boolean isSending = false;
	Timer timer = null;
	int pendingCount = 0;
	boolean isEdited = false;
	UploadJob lastJob = null;
	ListView recipientList;
	EditText addPhoneInput, contentInput;
	EditText titleInput;

	TextView imageCountText;
	ScrollView imageScroll;
	/**
	 * Three preview slots are filled in onCreate. refreshImages draws file i into slot i, so the
	 * job must never hold more files than there are slots; maxFiles and the checks in addImage and
	 * refreshImages keep it that way.
	 */
	protected ImageViewEx[] previewImages = { null, null, null };
	LinearLayout titleLayout;

	/**
	 * Built in initDialogListeners before any picker can open. showDatePicker hands it to the
	 * DatePickerDialog, and its callback continues the reservation chain into showTimePicker.
	 */
	protected DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;

	TextView pointsText = null, selectCountText = null, adButton, adHelpText,
			lawText, titleText, smsLmsText;
	LinearLayout bottomLayout = null;
	CheckBox myPhoneCheck = null;
	Button sendStateButton = null, chargeButton = null;
	/**
	 * Set only by submitContent and cleared by onPointInfoLoaded as soon as it is read. A point
	 * refresh started for any other reason, such as refreshAll(true) after charging, therefore
	 * never starts a send.
	 */
	boolean sendRequested = false;

	TextView callbackText;

	TextView infoText = null;

	Button imageButton = null, deleteImageButton = null;

	/**
	 * Paid points come from accountInfo.dailyCount (the pay_point column) and free points from
	 * accountInfo.sendStartHour (the point column). When baseDate is empty the limit part is left
	 * out and the label ends in a trailing space.
	 */
	void updatePointsText() {
		String msg = String.format("유료P:%d", SmsState.accountInfo.dailyCount);
		msg += String.format(" 무료P:%d", SmsState.accountInfo.sendStartHour);
		String str = "";
		String date = SmsState.accountInfo.baseDate;
		if (!date.isEmpty()) {
			// the limit is shown as the day before the stored date
			date = Utils.formatDateKey(Utils.parseDate(date) - 86400000L);

			String str1 = "";
			str1 = getStringRes(R.string.use_limit);
			str = str1 + ":" + Utils.formatShortDate(date);
		}
		pointsText.setText(msg + " " + str);
	}

	/**
	 * Counts every entry in pending, including numbers marked excluded and the user's own phone,
	 * so it can differ from the net count used when sending.
	 */
	void updateSelectCount() {
		String msg = String.format(
				getResources().getString(R.string.select_count),
				SmsState.selectionState.pending.size());
		selectCountText.setText(msg);
	}

	/**
	 * Only starts the query for today's web total. The send continues asynchronously when action 5
	 * comes back through onResult to parseCount.
	 */
	public void sendWeb() {
		queryWebSentCount();
	}

	/**
	 * Phone-send point check against the sum of free (sendStartHour) and paid (dailyCount) points.
	 * Once SmsState.isPastBaseDate() is true, the stored need is reset to 0 and the send is
	 * allowed without comparing anything. Example: total 100, price 80, stored need 30 gives 110 >
	 * 100, so the pay dialog shows need 110, current 100, shortfall 10, and the send stops.
	 */
	private boolean checkPoints() {
		int queryCounts = SmsState.selectionState.getTotalPrice();
		int total = SmsState.accountInfo.sendStartHour
				+ SmsState.accountInfo.dailyCount;

		if (SmsState.isPastBaseDate()) {
			SmsState.saveNeedPoints(0);
			return true;
		}

		if (total < queryCounts + SmsState.getNeedPoints()) {
			showPayDialog(queryCounts + SmsState.getNeedPoints(), total);
			return false;
		}
		return true;
	}

	/**
	 * Web-send point check that counts only paid points (dailyCount). Example: 40 paid points
	 * against a cost of 55 opens the pay dialog with need 55, current 40, shortfall 15.
	 */
	private boolean hasEnoughPoints() {

		int dailyCount = SmsState.accountInfo.dailyCount;
		int needPoints = SmsState.selectionState.getTotalCost();

		if (dailyCount < needPoints) {
			showPayDialog(needPoints, dailyCount);
			return false;
		}

		return true;
	}

	/**
	 * Handles SqlTask action 1, the row selected by requestInfo. Only the first row is read; an
	 * empty array or a parse error leaves the previous accountInfo values in place, and the screen
	 * still refreshes and any requested send still continues. The columns map to fields as
	 * follows: point→sendStartHour, day_limit→sendEndMinute, pay_point→dailyCount,
	 * web_day_limit→sendIntervalMs, use_limit→baseDate,
	 * web_sms/lms/mms_points→batchSize/maxLength/maxRecipients,
	 * app_sms/mms_points→retryCount/retryDelay.
	 */
	public void onPointInfoLoaded(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			JSONArray data = obj.getJSONArray("data");
			if (data.length() > 0) {
				JSONObject item = data.getJSONObject(0);
				SmsState.accountInfo.sendStartHour = Utils.getJsonInt(item,
						"point");
				SmsState.accountInfo.sendEndMinute = Utils.getJsonInt(item,
						"day_limit");
				SmsState.accountInfo.dailyCount = Utils.getJsonInt(item,
						"pay_point");
				SmsState.accountInfo.sendIntervalMs = Utils.getJsonInt(item,
						"web_day_limit");
				SmsState.accountInfo.baseDate = Utils.getJsonString(item,
						"use_limit");
				// Only the value 1 counts as authenticated; any other number, including a missing
				// column read as whatever getJsonInt returns, leaves the account unauthenticated.
				SmsState.accountInfo.authenticated = Utils.getJsonInt(item,
						"auth_flag") == 1;

				SmsState.accountInfo.batchSize = Utils.getJsonInt(item,
						"web_sms_points");
				SmsState.accountInfo.maxLength = Utils.getJsonInt(item,
						"web_lms_points");
				SmsState.accountInfo.maxRecipients = Utils.getJsonInt(item,
						"web_mms_points");

				SmsState.accountInfo.retryCount = Utils.getJsonInt(item,
						"app_sms_points");
				SmsState.accountInfo.retryDelay = Utils.getJsonInt(item,
						"app_mms_points");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The screen is redrawn with the fresh points before the send continues, so the dialogs
		// that follow match the numbers on screen.
		refreshAll(false);
		if (sendRequested) {
			// The flag is cleared before dispatching, so a later point refresh started from inside
			// the send chain cannot dispatch the send a second time.
			sendRequested = false;
			if (SmsState.isWebSend)
				send_web_pressed(null);
			else
				send_phone_pressed(null);
		}
	}

	/**
	 * Fetches the sum of send_cnt for this user's web rows with type below 3 whose send_date
	 * starts with today's date string. The result comes back as action 5. sendRetryCount is zeroed
	 * first, so an empty result leaves today's total at 0 in parseCount.
	 */
	private void queryWebSentCount() {
		int userSeq = 1;
		String countQuery = "";
		SmsState.sendRetryCount = 0;
		userSeq = SmsState.accountInfo.userSeq;
		String currentDate = Utils.getToday();
		countQuery = "SELECT  SUM(send_cnt) as cnt  FROM web_send WHERE user_seq = "
				+ userSeq + " AND type < 3 AND send_date like '" + currentDate
				+ "%'";
		new SqlTask().executeSelect(this, 5, countQuery, false);
	}

	public void removeMyPhone() {
		removeRecipient(SmsState.accountInfo.phone);
		refreshAll(false);
	}

	/**
	 * Numbers shorter than three characters are ignored, mirroring the add side. Only the first
	 * exact string match is removed, and the method returns right after the removal, so the
	 * iterator is never advanced over the modified list.
	 */
	private void removeRecipient(String number) {
		Iterator<MessageItem> iterator;
		if (number.length() < 3)
			return;
		iterator = SmsState.selectionState.pending.iterator();
		while (iterator.hasNext()) {
			MessageItem item = iterator.next();
			if (item.number.equals(number)) {
				SmsState.selectionState.pending.remove(item);
				return;
			}
		}

	}

	/**
	 * Built on SmsState.smsActivity, which onCreate sets to this activity. OK opens AuthActivity
	 * (request 400), whose OK result marks the account authenticated and updates the server.
	 */
	private void showAuthNeeded() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				SmsState.smsActivity);
		builder.setMessage(getResources().getString(R.string.auth_need));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						openAuth();
					}

				});
		builder.create().show();

	}

	/**
	 * Asked when a web send starts without authentication. For a test account, Yes skips
	 * authentication and goes straight to the web count query; otherwise it opens AuthActivity. No
	 * just closes the dialog.
	 */
	private void showAuthDialog() {
		String askMessage = getResources().getString(R.string.ask_auth);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(askMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								if (SmsState.isTestAccount()) {
									sendWeb();
								} else {
									openAuth();
								}
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
							}
						}).create().show();
	}

	// 포인트가 부족할 경우 띄우는 화면
	private void showPayDialog(int need, int cur) {
		// The message template receives the needed points, the current points and the shortfall.
		// Yes opens ChargeActivity, whose OK result triggers refreshAll(true) to reload the
		// balance.
		String msg = String.format(
				getResources().getString(R.string.ask_pay_for_points), need,
				cur, need - cur);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						charge_pressed(null);
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.create().show();
	}

	/**
	 * Final step before the send-status screen. With savePhrase the current title, content and
	 * file list are first queued and saved through smsSender; if smsSender is null the method
	 * returns before opening the status screen, so nothing is sent. isRefreshing and sentCount are
	 * reset so the status screen starts from zero.
	 */
	private void doSend(boolean savePhrase) {

		UploadJob job = SmsState.selectionState;
		if (savePhrase) {
			if (SmsState.smsSender == null)
				return;

			SmsState.smsSender.addPendingPhrase(0, Utils.currentMillis(), job.title,
					job.query, job.getFileList());
			SmsState.smsSender.savePendingPhrases();
		}
		SmsState.isRefreshing = true;
		SmsState.sentCount = 0;
		openSendState();
	}

	/**
	 * Reached from send_phone_pressed when content exists but no recipient is left. No goes
	 * straight to the status screen. The other two buttons both open the saved-phrase list, after
	 * setting isNotified or isTimeout respectively.
	 */
	private void showSavePhraseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.ask_save_phrase));
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						openSendState();
					}
				});
		builder.setNeutralButton(R.string.reply_phrase_auto_set,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SmsState.isNotified = true;
						openSavedPhrases();
					}
				});
		builder.setPositiveButton(R.string.phrase_save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SmsState.isTimeout = true;
						openSavedPhrases();
					}
				});
		builder.create().show();
	}

	/**
	 * Phone-send confirmation. If Wi-Fi is on, the chosen save option is parked in
	 * SmsState.isSmsSettingOn and the system Wi-Fi panel opens; the send only resumes in
	 * onActivityResult once Wi-Fi has been turned off. Without Wi-Fi, doSend runs at once.
	 */
	private void showSendConfirm(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.send_and_no_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (Utils.isWifiConnected()) {
							SmsState.isSmsSettingOn = false;
							SmsState.isRunning = true;
							startActivityForResult(new Intent(
									Settings.Panel.ACTION_WIFI), wifiRequestCode);
						} else
							doSend(false);
					}
				});
		// The save-phrase choice is offered only when there is message text to save.
		if (SmsState.selectionState.query.length() > 0)
			builder.setNeutralButton(R.string.send_and_save_phrase,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (Utils.isWifiConnected()) {

								SmsState.isSmsSettingOn = true;
								SmsState.isRunning = true;
								startActivityForResult(new Intent(
										Settings.Panel.ACTION_WIFI),
										wifiRequestCode);
							} else
								doSend(true);
						}
					});
		builder.setNegativeButton(R.string.send_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.create().show();
	}

	/**
	 * Builds the opt-out footer that ad_pressed appends and later strips. It always begins with
	 * two line breaks. The footer includes the number from phone080 only when phone080Use is 1 and
	 * the number is not empty.
	 */
	private String getDontCallText() {
		String str = "";
		AppSettings2 info = SmsState.accountInfo;
		if (info.phone080Use != 1 || info.phone080.isEmpty())
			str += "\n\n" + getResources().getString(R.string.dont_call1);
		else
			str += "\n\n" + getResources().getString(R.string.dont_call)
					+ SmsState.accountInfo.phone080;
		return str;
	}

	/**
	 * Builds the ad header: the ad_string resource, a line break, the fixed company label and a
	 * final line break. ad_pressed and hasAdText both compare against exactly this text, so any
	 * change here changes both adding and removing.
	 */
	private String getAdText() {
		String msg = "";
		String str = "";
		msg = getResources().getString(R.string.ad_string) + "\n" + "회사명";
		str += msg + "\n";
		return str;
	}

	/**
	 * job.paused selects the web or phone wording. The net recipient count is passed as a string,
	 * so the template takes it through a %s placeholder.
	 */
	private String getSendConfirmText(UploadJob job) {
		String message = "";
		String msg = "";
		if (job.paused)
			msg = getResources().getString(R.string.ask_send_web);
		else
			msg = getResources().getString(R.string.ask_send_sms);

		message = String.format(msg,
				SmsState.selectionState.updateNetCount() + "");
		return message;
	}

	/**
	 * Only whitespace counts as empty; onBackPressed uses this to decide whether to ask before
	 * discarding.
	 */
	private boolean hasContent() {
		int len = contentInput.getText().toString().trim().length();
		if (len > 0)
			return true;
		else
			return false;
	}

	/**
	 * True when the trimmed content contains the ad header anywhere; it drives both the ad button
	 * label and which way ad_pressed toggles.
	 */
	private boolean hasAdText() {
		String content = contentInput.getText().toString().trim();
		String adString = getAdText();

		if (content.contains(adString))
			return true;
		return false;
	}

	/**
	 * Runs after AuthActivity succeeds. The table name takes the suffix from
	 * SmsState.getPhoneSuffix(). Action 21 comes back through onResult to switchToWeb, which
	 * retries the switch to web mode.
	 */
	private void updateAuthFlag() {
		String sql = "";
		sql = "UPDATE sms_user" + SmsState.getPhoneSuffix()
				+ " SET auth_flag = 1 WHERE user_seq = "
				+ SmsState.accountInfo.userSeq;
		new SqlTask().executeSql(this, 21, sql, false);
	}

	/**
	 * Runs after parseCount has stored today's web total in sendRetryCount. Paid points are
	 * checked first, then the job is marked as a web send and the inputs are copied in. Finally,
	 * today's total plus this batch is compared with sendIntervalMs (web_day_limit). Example: 950
	 * already sent plus 60 recipients gives 1010 > 1000, so the limit dialog opens and nothing is
	 * sent.
	 */
	public void checkWebLimitAndSend() {
		if (!hasEnoughPoints())
			return;
		SmsState.selectionState.paused = true;
		readInputFields();
		int webCount = SmsState.selectionState.updateNetCount();
		int temp = SmsState.sendRetryCount + webCount;
		if (temp > SmsState.accountInfo.sendIntervalMs) {
			showSmsLimitDialog(true);
			return;
		}
		sendMessage();
	}

	/**
	 * Stops with a toast when there are no net recipients. It does nothing at all when there is
	 * neither text nor an attached file. Web jobs go to WebOption, where the user can also choose
	 * a reserved time; phone jobs get the confirm dialog.
	 */
	private void sendMessage() {
		String message;
		UploadJob job = SmsState.selectionState;
		int nc = job.updateNetCount();
		if (nc == 0) {
			Toast.makeText(this, "수신자가 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (job.getFileCount() > 0 || job.query.length() > 0) {
			if (SmsState.selectionState.updateNetCount() <= 0)
				return;
			message = getSendConfirmText(job);
			if (job.paused)
				openWebOption(message);
			else
				showSendConfirm(message);
		}
	}

	/**
	 * Called from send_phone_pressed only when files are attached. A missing message text switches
	 * the prompt to the no-message wording instead of blocking the send.
	 */
	private void sendWithImages() {
		String message;
		UploadJob job = SmsState.selectionState;
		if (job.updateNetCount() == 0) {
			Toast.makeText(this, "수신자가 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (job.query.length() > 0)
			message = getSendConfirmText(job);
		else
			message = getResources().getString(R.string.ask_send_no_message);

		// phone sending allows only one attached image
		if (!job.paused && job.getFileCount() >= 2)
			Toast.makeText(this, "폰발송시 사진은 1개만 가능합니다.",
					Toast.LENGTH_SHORT).show();
		else if (job.paused)
			openWebOption(message);
		else
			showSendConfirm(message);
	}

	/**
	 * Shared limit dialog. The web flag picks the title and which limit appears in the text:
	 * sendIntervalMs (web_day_limit) for web or sendEndMinute (day_limit) for phone. The switch
	 * button goes through rb_web_pressed, so agreement and authentication gates still apply.
	 */
	private void showSmsLimitDialog(boolean web) {
		String askMessage = getResources().getString(R.string.ask_sms_title);
		String askMessage1 = "";
		if (web) {
			askMessage = getResources()
					.getString(R.string.ask_web_sms_title);
		}

		if (web)
			askMessage1 = String.format(
					getResources().getString(R.string.ask_web_sms_regist), SmsState.accountInfo.sendIntervalMs);
		else
			askMessage1 = String.format(
					getResources().getString(R.string.ask_sms_regist), SmsState.accountInfo.sendEndMinute);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(askMessage);
		builder.setMessage(askMessage1);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.phone_call_sms,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialNumber("01000000000");
					}
				});

		builder.setNegativeButton("웹발신 전환", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				rb_web_pressed(null);
			}
		});

		builder.setNeutralButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {

					}

				});

		builder.create().show();
	}

	/**
	 * Result arrives as WEB_SEND_CODE: RESULT_OK sends now, RESULT_FIRST_USER starts the date and
	 * time reservation pickers, and a cancel does nothing.
	 */
	private void openWebOption(String msg) {
		Intent intent = new Intent(SMSActivity.this, WebOption.class);
		intent.putExtra("msg", msg);
		startActivityForResult(intent, WEB_SEND_CODE);
	}

	/**
	 * Request 999 comes back in onActivityResult, which fills the content from SmsState.settings
	 * and sets a fixed title.
	 */
	public void btn_funeral_message_pressed(View arg0) {
		Intent i = new Intent(this, FuneralInput.class);
		startActivityForResult(i, 999);
	}

	/**
	 * Does nothing when the list is already empty. The keyboard is hidden first so the dialog is
	 * not covered.
	 */
	public void btn_trash_pressed(View v) {
		if (SmsState.selectionState.pending.size() > 0) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(addPhoneInput.getWindowToken(), 0);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			String s = "";
			s = getResources().getString(R.string.ask_delete_recvers);

			adb.setMessage(s);

			adb.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SmsState.resetSelectionState();
							refreshAll(false);
						}
					});
			adb.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			adb.create().show();
		}
	}

	private String getStringRes(int id) {
		return getResources().getString(id);
	}

	/**
	 * Duplicate names are refused with a toast. The group's time is the current time plus
	 * SmsState.unlimitedValue. Every pending entry except the user's own phone is copied in. The
	 * group is registered and written to its file, then flagged for upload, and GroupUploadTask
	 * reports back as action 6 in onResult.
	 */
	private void saveGroup(String groupName) {
		groupName = groupName.trim();
		MessageGroup group;
		if (SmsState.groupNameExists(groupName)) {

			Toast.makeText(this,
					getStringRes(R.string.group_exist_already),
					Toast.LENGTH_SHORT).show();
			return;
		}

		group = new MessageGroup();

		group.setGroupName(groupName);
		group.time = Utils.currentMillis() + SmsState.unlimitedValue;
		for (MessageItem item : SmsState.selectionState.pending) {
			if (item.number.equals(SmsState.accountInfo.phone))
				continue;

			group.addNumber(item.name, item.number, true);
		}

		SmsState.addGroup(group);
		SmsState.writeGroupFile(group);

		group.needsUpload = true;
		int action = 6;
		GroupUploadTask task = new GroupUploadTask();
		task.startUpload(this, action, true);
	}

	/**
	 * Either button continues to the image picker. "No more" also stores IMAGE_HELP_NO_MORE=1,
	 * which btn_image_pressed checks so the help is skipped on later first attachments.
	 */
	private void showImageHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SmsState.smsActivity);

		final String infoText = getResources().getString(
				R.string.image_attach_help);
		builder.setMessage(infoText);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						pickImages();
					}
				});
		builder.setNegativeButton(R.string.dsp_no_more,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						SmsState.putAppInt("IMAGE_HELP_NO_MORE", 1);
						pickImages();
					}
				});

		builder.show();
	}

	/**
	 * Purely informational. updateByteCount shows it once each time the text turns into a long
	 * message, guarded by lmsWarned.
	 */
	private void showLmsWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SmsState.smsActivity);

		final String infoText = getResources()
				.getString(R.string.lms_warning);
		builder.setMessage(infoText);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
					}
				});
		builder.show();
	}

	/**
	 * With a null job only the previews and their views are reset. resetEditing relies on this
	 * because it clears the screen before the new job exists. Slots are checked for null because
	 * they are filled in onCreate.
	 */
	private void clearImages(UploadJob job) {
		if (job != null) {
			job.clearFiles();
		}
		for (int index = 0; index < 3; ++index) {
			if(previewImages[index] != null)
				previewImages[index].setImageBitmap(null);
		}

		imageScroll.setVisibility(View.INVISIBLE);
		deleteImageButton.setVisibility(View.INVISIBLE);
		imageCountText.setVisibility(View.INVISIBLE);
	}

	/**
	 * The three values formatted in are the web SMS, LMS and MMS point prices read into batchSize,
	 * maxLength and maxRecipients. The not-ready text is appended while SmsState.isEnabled is
	 * false, and the extra line is appended only for a test account.
	 */
	private void showWebHelp() {
		String infoText;
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(SmsState.smsActivity);
		infoText = String.format(getResources().getString(R.string.web_help),
				SmsState.accountInfo.batchSize, SmsState.accountInfo.maxLength,
				SmsState.accountInfo.maxRecipients);
		if (!SmsState.isEnabled) {
			infoText += getResources().getString(R.string.web_not_ready);

			if (SmsState.isTestAccount())
				infoText += getResources()
						.getString(R.string.web_manager_allowed);
		}

		builder.setMessage(infoText);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
					}
				});
		builder.setNegativeButton(R.string.dsp_no_more,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						SmsState.putAppInt("WEB_HELP_NO_MORE", 1);
					}
				});
		builder.show();
	}

	/**
	 * Rejects inputs under three characters. The stored number is normalized, but the duplicate
	 * and reject checks run on the number as given. A rejected number is still added to pending
	 * and is also put in selected with excluded set, so the list shows it in the accent colour.
	 * isTop inserts at the head of the list.
	 */
	private boolean addRecipientByNumber(String number,
			String name, boolean isTop) {
		if (number.length() < 3)
			return false;
		MessageItem item = new MessageItem();
		item.number = Utils.normalizePhone(number);
		item.name = name;
		if (SmsState.isPhoneSelected(number))
			return false;
		if (SmsState.isRejectedNumber(number)) {
			item.excluded = true;
			SmsState.selectionState.selected.add(item);
		}
		if (isTop)
			SmsState.selectionState.pending.add(0, item);
		else
			SmsState.selectionState.pending.add(item);
		return true;
	}

	/**
	 * Same flow as addRecipientByNumber but without the length check or normalization; the item's
	 * own number is used as supplied by the import parser.
	 */
	private boolean addRecipient(MessageItem item, boolean isTop) {
		if (SmsState.isPhoneSelected(item.number)) {
			return false;
		}
		if (SmsState.isRejectedNumber(item.number)) {
			item.excluded = true;
			SmsState.selectionState.selected.add(item);
		}
		if (isTop)
			SmsState.selectionState.pending.add(0, item);
		else
			SmsState.selectionState.pending.add(item);
		return true;
	}

	/**
	 * Appends the account's own number with a fixed label at the end of the list and redraws only
	 * if it was actually added.
	 */
	public void addMyPhone() {
		if (addRecipientByNumber(
				SmsState.accountInfo.phone, "본인",
				false)) {
			refreshAll(false);

		}
	}

	/**
	 * Reads the picked file as text and parses it into entries. Each entry is inserted at the
	 * head, so the imported block appears in reverse: entries A, B, C end up listed C, B, A above
	 * the existing recipients.
	 */
	private void addFromUri(Intent data) {
		List<MessageItem> items;
		String textData = "";
		Uri uri = data.getData();

		textData = Utils.readUriText(this, uri);
		items = Utils.parseEntries(textData);
		for (MessageItem item : items) {
			addRecipient(item, true);
		}

		refreshAll(false);
	}

	/**
	 * Also runs from the keyboard action and at the start of both send buttons, so a number still
	 * in the input box is included in the send. An 8-digit entry gets "010" in front: "12345678"
	 * becomes "01012345678". The box is always cleared and the keyboard hidden, even when the
	 * number was refused.
	 */
	public void btn_add_pressed(View v) {
		String number = addPhoneInput.getText().toString().trim();
		if (number.length() >= 3) {
			if (number.length() == 8)
				number = "010" + number;

			if (addRecipientByNumber(number, "", true))
				refreshAll(false);

		}
		addPhoneInput.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addPhoneInput.getWindowToken(), 0);
	}

	public void rb_phone_pressed(View v) {
		SmsState.isWebSend = false;
		SmsState.selectionState.paused = false;
		updateSendTypeUi();
	}

	/**
	 * Gated in order. Without the WebAgree preference, the agreement screen opens, and its OK
	 * (request 111) calls this method again. Without authentication, only the auth dialog is
	 * shown. After both, web mode is set only if web sending is enabled or the account is a test
	 * account; otherwise both flags go back to phone mode. The help is then shown unless it was
	 * suppressed.
	 */
	public void rb_web_pressed(View v) {
		int prefValue = 0;
		prefValue = SmsState.getPrefInt("WebAgree", 0);
		if (prefValue == 0)
			openWebAgree();
		else {
			if (!SmsState.accountInfo.authenticated)
				showAuthNeeded();
			else {
				if (SmsState.isEnabled || SmsState.isTestAccount()) {
					SmsState.isWebSend = true;
					SmsState.selectionState.paused = true;
				} else {
					SmsState.selectionState.paused = false;
					SmsState.isWebSend = false;
				}
				updateSendTypeUi();

				if (SmsState.getPrefInt("WEB_HELP_NO_MORE", 0) == 0)
					showWebHelp();
			}
		}
	}

	/**
	 * Single quotes in the content become double quotes, and the changed text is written back to
	 * the field so the screen matches what is stored in the job. The title is only trimmed.
	 */
	public void readInputFields() {
		String content = contentInput.getText().toString().trim().replace('\'', '\"');
		contentInput.setText(content);
		SmsState.selectionState.query = content;
		SmsState.selectionState.title = titleInput.getText().toString()
				.trim();
	}

	/**
	 * The default sender is the CALLBACK preference, falling back to the account's own phone. The
	 * trailing arrow appears only when a second or third sender number exists, which is when
	 * callback_pressed offers a choice.
	 */
	private void updateCallbackText() {
		boolean has2callback = false;
		if (!SmsState.accountInfo.callback2.isEmpty()
				|| !SmsState.accountInfo.callback3
						.isEmpty())
			has2callback = true;

		String phone = SmsState.getDefaultPref("CALLBACK",
				SmsState.accountInfo.phone);
		phone = Utils.formatPhone(phone);
		if (has2callback)
			phone += " ▼";
		String callbackText = "발신번호: " + phone;

		this.callbackText.setText(callbackText);
	}

	/**
	 * The typed number is added before the auth check, so it is part of the job even if the user
	 * is sent to authentication first.
	 */
	public void send_web_pressed(View v) {
		SmsState.selectionState.prepareSend();
		btn_add_pressed(v);
		if (!SmsState.accountInfo.authenticated)
			showAuthDialog();
		else
			sendWeb();
	}

	/**
	 * Phone send checks run in order: points, then the daily limit, then the recipient check.
	 * Unless unlimitedFlag is set, today's SMS plus MMS count from dbStore plus this batch must
	 * not exceed sendEndMinute (day_limit). Example: 180 sent plus 30 recipients against a limit
	 * of 200 opens the limit dialog.
	 */
	public void send_phone_pressed(View v) {
		SmsState.selectionState.prepareSend();
		btn_add_pressed(v);
		if (!checkPoints())
			return;
		readInputFields();
		int recipientCount = SmsState.selectionState.updateNetCount();
		int sentCount = SmsState.dbStore.getSmsSentCount(false)
				+ SmsState.dbStore.getMmsSentCount(false);
		AppSettings2 info = SmsState.accountInfo;
		if (info.unlimitedFlag == 0
				&& recipientCount + sentCount > info.sendEndMinute) {
			showSmsLimitDialog(false);
			return;
		}
		// With no recipients but some text, the user is offered saving the phrase instead. With no
		// recipients and no text, the flow falls through and sendMessage or sendWithImages shows
		// the no-recipients toast.
		if (SmsState.selectionState.updateNetCount() == 0
				&& !SmsState.selectionState.query.equals("")) {
			showSavePhraseDialog();
			return;
		}
		UploadJob job = SmsState.selectionState;
		job.paused = false;
		if (job.hasFiles())
			sendWithImages();
		else
			sendMessage();
	}

	/**
	 * The send-button entry point. A web job with files first passes through ImageActivity, whose
	 * OK result (IMAGE_SEND_CODE) calls submitContent; every other case calls submitContent
	 * directly.
	 */
	public void send_pressed(View v) {
		SmsState.selectionState.prepareSend();
		if (SmsState.selectionState.hasFiles() && SmsState.isWebSend)
			openImagePicker();
		else
			submitContent();
	}

	public void send_phone_reg_pressed(View v) {
		Utils.openUrl(this, "https://help.example/phone-register");
	}

	/**
	 * Inserts the name placeholder at the cursor; it is the same token listed in the content hint
	 * set in onCreate.
	 */
	public void insert_name_pressed(View v) {
		Utils.insertAtCursor(contentInput, "%a%");
	}

	public void insert_num_pressed(View v) {
		Utils.insertAtCursor(contentInput, "%b%");
	}

	/**
	 * Does nothing unless a second or third sender number exists. The own number is always the
	 * positive button, and each other non-empty number gets its own button. The choice is stored
	 * under CALLBACK and the label is redrawn.
	 */
	public void callback_pressed(View v) {
		if (SmsState.accountInfo.callback2.isEmpty()
				&& SmsState.accountInfo.callback3
						.isEmpty())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(SmsState.smsActivity);
		builder.setMessage("발신번호를 선택하세요.");
		String phone = Utils.formatPhone(SmsState.accountInfo.phone);
		builder.setPositiveButton(phone,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int id) {
						SmsState.putAppString("CALLBACK",
								SmsState.accountInfo.phone);
						updateCallbackText();
					}
				});
		if (!SmsState.accountInfo.callback2.isEmpty())
			builder.setNegativeButton(Utils.formatPhone(SmsState.accountInfo.callback2),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							SmsState.putAppString("CALLBACK", SmsState.accountInfo.callback2);
							updateCallbackText();
						}

					});
		if (!SmsState.accountInfo.callback3
				.isEmpty())
			builder.setNeutralButton(Utils.formatPhone(SmsState.accountInfo.callback3),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							SmsState.putAppString("CALLBACK",
									SmsState.accountInfo.callback3);
							updateCallbackText();
						}
					});

		builder.show();
	}

	public void btn_setting_pressed(View v) {
		startActivity(new Intent(this, EnvSettings.class));
	}

	public boolean isMyPhoneAutoAdd() {
		return SmsState.getPrefInt("MY_PHONE_AUTO_ADD", 0) == 1;
	}

	/**
	 * The text watcher recounts bytes on every edit. The adapter reads SmsState directly, so later
	 * list updates only need invalidateViews. A missing selectionState is created through
	 * resetEditing. refreshAll(true) then loads account data from the server; sendRequested is
	 * false at this point, so that load never starts a send.
	 */
	private void setupInput() {
		myPhoneCheck.setChecked(isMyPhoneAutoAdd());
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable input) {
				updateByteCount(input.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		RecipientAdapter mAdapter = new RecipientAdapter(this);
		recipientList.setAdapter(mAdapter);

		if (SmsState.selectionState == null) {
			resetEditing();
		}
		refreshAll(true);
	}

	/**
	 * Order matters: the previews are cleared while no job is passed, because the old job is about
	 * to be replaced. Then a fresh UploadJob is installed, the fields are emptied and the
	 * selection state is reset. The own phone is re-added only when the auto-add preference is on.
	 */
	public void resetEditing() {
		SmsState.logDebug("SMSActivity", "initEditingSI");
		clearImages(null);
		SmsState.selectionState = new UploadJob();
		contentInput.setText("");
		titleInput.setText("");
		SmsState.resetSelectionState();
		if (isMyPhoneAutoAdd())
			addMyPhone();
		refreshAll(false);
	}

	/**
	 * Multiple selection is requested, and handleMultiImage accepts either a single data URI or a
	 * ClipData list back.
	 */
	private void pickImages() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, IMAGE_MULTI_REQUEST_CODE);
	}

	/**
	 * The phoneSendLayout group is visible only while isWebSend is true. The ad button shows the
	 * remove label when the header is already in the text, otherwise the add label.
	 */
	private void updateSendTypeUi() {
		if (SmsState.isWebSend) {
			phoneSendLayout.setVisibility(View.VISIBLE);
			rbPhone.setChecked(false);
			rbWeb.setChecked(true);
		} else {
			phoneSendLayout.setVisibility(View.GONE);
			rbPhone.setChecked(true);
			rbWeb.setChecked(false);

		}

		String text = "";
		if (hasAdText())
			text = getResources().getString(R.string.ad_phrase_del);
		else
			text = getResources().getString(R.string.ad_phrase_add);

		adButton.setText(text);
	}

	/**
	 * Unsupported characters are stripped and the cleaned text is written back before checking. A
	 * send needs either text or at least one file. Instead of sending here, it stores the content,
	 * raises sendRequested and reloads point data; the send resumes in onPointInfoLoaded with
	 * fresh balances.
	 */
	public void submitContent() {
		contentInput.append("");
		String inputContent = "";

		inputContent = contentInput.getText().toString().trim();
		inputContent = Utils.removeUnsupportedChars(inputContent);

		contentInput.setText(inputContent);
		if (inputContent.isEmpty() && !SmsState.selectionState.hasFiles()) {
			Toast.makeText(this, "전송 문구 입력 또는 사진을 첨부하십시오",
					Toast.LENGTH_SHORT).show();
			contentInput.requestFocus();
			return;
		}

		SmsState.selectionState.query = inputContent;

		sendRequested = true;
		requestInfo();

	}

	/**
	 * Selects the point, limit, authentication and price columns for this user from the per-suffix
	 * table. The answer returns as action 1, which onResult passes to onPointInfoLoaded.
	 */
	public void requestInfo() {
		String query = "";
		String numSfx = SmsState.getPhoneSuffix();
		query = "SELECT point,pay_point,day_limit,web_day_limit,use_limit,auth_flag,web_sms_points,web_lms_points,web_mms_points,app_sms_points,app_mms_points"
				+ " FROM sms_user" + numSfx + " WHERE user_seq = "
				+ SmsState.accountInfo.userSeq;

		new SqlTask().executeSelect(this, 1, query, false);
	}

	/**
	 * The label shows the UTF-8 byte length, where each Hangul syllable counts 3 bytes, so "안녕"
	 * shows 6 Bytes. Whether it is labelled long or short comes from Utils.isLmsNeeded, not from
	 * this byte count. The LMS warning fires once per switch to long text and is re-armed when the
	 * text becomes short or empty.
	 */
	private void updateByteCount(String str) {
		int byteCount = 0;
		String result = "";
		try {
			byteCount = str.getBytes("UTF-8").length;
		} catch (Exception e) {
		}
		if (str.isEmpty()) {
			smsLmsText.setText("");
			lmsWarned = false;
			return;
		} else {
			if (Utils.isLmsNeeded(str)) {
				result = "장문" + byteCount + "Bytes";
				if (!lmsWarned) {
					lmsWarned = true;
					showLmsWarning();
				}
				smsLmsText.setTextColor(getResources().getColor(R.color.red2));
			} else {
				result = "단문" + byteCount + "Bytes";
				lmsWarned = false;
				smsLmsText.setTextColor(getResources().getColor(R.color.blue5));
			}
		}
		smsLmsText.setText(result);
	}

	/**
	 * Used for request codes IMAGE_REQUEST_CODE and 101.
	 */
	protected void handleSingleImage(Intent data) {
		addImage(data.getData());
	}

	/**
	 * A single data URI takes priority over ClipData. Each URI goes through addImage, which
	 * refuses and toasts once the file limit is reached, so extra picks are dropped one by one.
	 * Any exception shows a generic toast, and images added before it stay attached.
	 */
	protected void handleMultiImage(Intent data) {
		if (data == null)
			return;
		try {
			if (data.getData() != null) {
				addImage(data.getData());
			} else if (data.getClipData() != null) {
				ClipData clipdata = data.getClipData();
				for (int index = 0; index < clipdata.getItemCount(); index++) {
					Uri uri = clipdata.getItemAt(index).getUri();
					addImage(uri);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * With updateInfo the method only starts the server query; the UI refresh happens later, when
	 * onPointInfoLoaded calls refreshAll(false). Without it, every view that depends on the
	 * selection and on accountInfo is redrawn.
	 */
	public void refreshAll(boolean updateInfo) {
		if (updateInfo)
			requestInfo();
		else {
			updateSelectCount();
			refreshList();
			showImageButton();
			updateImageCount();
			updatePointsText();
			updateSendTypeUi();
		}
	}

	public boolean isMmsMode() {
		return SmsState.selectionState.hasFiles();
	}

	// the recipient list still shows rows that the selection no longer holds
	public boolean hasSelection() {
		return recipientList != null && recipientList.getCount() > 0;
	}

	public void clearSelection() {
		refreshAll(false);
	}

	/**
	 * Opens the status screen only when no SendState is registered in SmsState, so repeated calls
	 * while it is showing do nothing. Request 14 reloads account data when it returns, whatever
	 * the result.
	 */
	public void openSendState() {
		if (SmsState.sendState == null) {
			Intent intent = new Intent(this, SendState.class);
			intent.setAction(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 14);
		}
	}

	/**
	 * onCreate opens this on every start until NOT_VIEW_WIFI_HELP holds a value of at least 1.
	 */
	public void openWifiSettings() {
		Intent intent = new Intent(this, WifiActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * invalidateViews re-runs getView for the visible rows, which read pending directly, so no
	 * adapter data needs replacing.
	 */
	private void refreshList() {
		recipientList.invalidateViews();

	}

	public void showImageButton() {
		imageButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Action numbers match the calls made in this class: 1 from requestInfo, 21 from
	 * updateAuthFlag, 5 from queryWebSentCount and 6 from saveGroup's upload task.
	 */
	@Override
	public void onResult(int action, String result) {
		switch (action) {
		case 1:
			onPointInfoLoaded(result);
			break;
		case 21:
			switchToWeb(result);
			break;

		case 5:
			parseCount(result);
			break;
		case 6: // the new group's file is uploaded: keep it on the server
			if (SmsState.hasUploadedGroup(false))
				insertGroups(2, false);
		}
	}

	/**
	 * The update result itself is not inspected; the method simply retries the web switch now that
	 * authentication is recorded.
	 */
	private void switchToWeb(String result) {
		rb_web_pressed(null);
	}

	/**
	 * Stores today's web total from the cnt column and clamps negatives to 0, then continues the
	 * web send. If the answer cannot be parsed, the send is abandoned with a toast rather than
	 * risking an over-limit send.
	 */
	private void parseCount(String resultStr) {
		try {
			JSONObject obj = new JSONObject(resultStr);
			JSONArray data = obj.getJSONArray("data");
			if (data.length() > 0) {
				JSONObject item = data.getJSONObject(0);
				SmsState.sendRetryCount = Utils.getJsonInt(item, "cnt");
			}
			if (SmsState.sendRetryCount < 0)
				SmsState.sendRetryCount = 0;
			checkWebLimitAndSend();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "오늘 웹 발송 건수를 확인하지 못해 발송하지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	public void btn_home_pressed(View v) {
		finish();
	}

	/**
	 * Request code 1 here is an activity result, separate from SqlTask action 1. An OK result only
	 * redraws the count and the list.
	 */
	public void btn_phone_contacts_pressed(View v) {
		Intent phoneBookIntent = new Intent(this, ContactsList.class);
		startActivityForResult(phoneBookIntent, 1);
	}

	/**
	 * Accepts any file type through the system chooser. An OK result goes to addFromUri.
	 */
	public void btn_import_pressed(View v) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "File"),
				SAVED_IMPORT_CODE);
	}

	public void btn_saved_message_pressed(View v) {

		openSavedPhrases();

	}

	/**
	 * At exactly maxFiles a toast blocks further picks. For the first image the help dialog
	 * appears unless it was suppressed; otherwise the picker opens directly.
	 */
	public void btn_image_pressed(View v) {
		if (SmsState.selectionState.getFileCount() == SmsState.selectionState.maxFiles)
			Toast.makeText(this, "사진 첨부는 3장까지만 가능합니다.", Toast.LENGTH_SHORT)
					.show();
		else if (SmsState.selectionState.getFileCount() == 0
				&& SmsState.getPrefInt("IMAGE_HELP_NO_MORE", 0) == 0) {
			showImageHelp();
		} else
			pickImages();

	}

	/**
	 * Toggles the ad wrapper. Adding puts the header in front and the opt-out footer behind the
	 * trimmed text. Removing drops as many leading characters as the header has, then cuts
	 * everything from the first footer occurrence to the end; this assumes the header still sits
	 * at the start and the footer text is unchanged.
	 */
	public void ad_pressed(View v) {
		String content = contentInput.getText().toString().trim();
		String message;
		String adString = getAdText();
		String removeText = getDontCallText();

		if (!hasAdText()) {
			message = adString + content + removeText;
		} else {
			if (content.contains(adString))
				content = content.substring(adString.length());
			if (content.contains(removeText))
				content = content.substring(0, content.indexOf(removeText));
			message = content;
		}

		contentInput.setText(message);
		refreshAll(false);
	}

	public void ad_help_pressed(View view) {
		Utils.openUrl(this, "https://help.example/ad-guide");
	}

	/**
	 * The dialog's only field is the group name. OK trims it and passes it to saveGroup, which
	 * handles duplicate names.
	 */
	public void save_address_pressed(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String s = getStringRes(R.string.save_phones);
		builder.setTitle(s);
		s = getStringRes(R.string.save_phones_desc);

		builder.setMessage(s);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		builder.setView(container);

		final EditText groupNameText = new EditText(this);
		container.addView(groupNameText);
		groupNameText
				.setHint(getStringRes(R.string.group_name_hint));

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String groupName = groupNameText.getText()
								.toString().trim();
						saveGroup(groupName);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Confirming removes every attached file from the job and hides the preview area; single
	 * images cannot be removed here.
	 */
	public void btn_delete_pressed(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.ask_delete_image);
		adb.setCancelable(true);

		adb.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						clearImages(SmsState.selectionState);
					}
				});

		adb.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		adb.create().show();
	}

	/**
	 * The reservation chain: the date callback stores the month as 1-based, because DatePicker
	 * months start at 0, then opens the time picker. The time callback stores hour and minute,
	 * then asks for confirmation.
	 */
	public void initDialogListeners() {
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month,
					int day) {
				reserveYear = year;
				reserveMonth = month + 1;
				reserveDay = day;
				showTimePicker();
			}
		};
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				reserveHour = hour;
				reserveMinute = minute;
				SmsState.logDebug("time=", hour + "시" + reserveMinute + "분");
				confirmReserve();
			}
		};
	}

	public void help_pressed(View v) {
		Utils.openUrl(this, SmsState.helpUrl);
	}

	Dialog dialog = null;
	boolean dirty = false;

	/**
	 * Request 400: on OK the account is marked authenticated locally and the server flag is
	 * updated (action 21).
	 */
	public void openAuth() {
		startActivityForResult(new Intent(this, AuthActivity.class), 400);
	}

	public void law_pressed(View v) {
		Utils.openUrl(this, "https://help.example/law");
	}

	public void charge_pressed(View v) {
		startActivityForResult(new Intent(this, ChargeActivity.class), CHARGE_REQUEST_CODE);
	}

	/**
	 * Request 111: on OK rb_web_pressed runs again, now past the agreement gate.
	 */
	public void openWebAgree() {
		Intent intent = new Intent(this, WebAgree.class);
		startActivityForResult(intent, 111);
	}

	/**
	 * IMAGE_SEND_CODE: on OK submitContent continues the send.
	 */
	public void openImagePicker() {
		startActivityForResult(new Intent(this, ImageActivity.class),
				IMAGE_SEND_CODE);
	}

	public void openSavedPhrases() {
		Intent i = new Intent(this, MessageList.class);
		startActivityForResult(i, SAVED_MESSAGE_CODE);
	}

	private void dialNumber(String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		startActivity(intent);
	}

	/**
	 * With non-blank text the user must confirm. Both exit paths call resetEditing before
	 * finishing, so the static selection does not carry into the next visit.
	 */
	@Override
	public void onBackPressed() {

		boolean edited = hasContent();

		if (edited) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			adb.setMessage(R.string.ask_exit_prog);
			adb.setCancelable(true);

			adb.setPositiveButton(R.string.exit_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							resetEditing();
							finish();
						}
					});

			adb.setNegativeButton(R.string.exit_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			adb.create().show();

		} else {

			resetEditing();
			finish();
		}

	}

	/**
	 * Registers itself in SmsState.smsActivity, which several dialogs use as their context, and
	 * builds the picker listeners before anything can open them. Views are looked up before
	 * setupInput, because setupInput and the refresh it starts touch most of them. App type 0
	 * shows the title row and law text; other types show the app name and hide the web radio. Only
	 * one startup prompt appears: Wi-Fi help first, otherwise the ad notice.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SmsState.smsActivity = this;
		SmsState.logDebug("SMSActivity", "onCreate");

		initDialogListeners();

		setContentView(R.layout.activity_sms);
		phoneSendLayout = findViewById(R.id.ll_send_phone);

		imageScroll = findViewById(R.id.sv_imgs);
		imageCountText = findViewById(R.id.tv_img_cnt);
		lawText = findViewById(R.id.tv_law);
		titleText = findViewById(R.id.tv_title);
		titleLayout = findViewById(R.id.ll_title);
		if (AppInfo.getAppType() == 0) {
			titleText.setVisibility(View.INVISIBLE);
			lawText.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			titleLayout.setVisibility(View.INVISIBLE);
			titleText.setText(R.string.app_name);
			lawText.setVisibility(View.INVISIBLE);
		}
		adButton = findViewById(R.id.tv_ad);
		adHelpText = findViewById(R.id.tv_ad_help);

		recipientList = findViewById(R.id.list);
		// Rows are not clickable; a recipient is removed only through the delete button in its
		// row.
		recipientList.setOnItemClickListener(null);
		callbackText = findViewById(R.id.tv_callback);
		updateCallbackText();

		addPhoneInput = findViewById(R.id.et_add_phone);
		// The keyboard action adds the typed number. Returning false leaves the editor's default
		// handling in place.
		addPhoneInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						btn_add_pressed(v);
						return false;
					}
				});
		contentInput = findViewById(R.id.et_content);
		titleInput = findViewById(R.id.et_title);
		if (AppInfo.getAppType() > 0) {
			String row1 = String.format(getResources().getString(
					R.string.content_hint2), "%a%", "%b%");
			String row2 = getResources().getString(R.string.content_warning);
			contentInput.setHint(row1 + "\n" + row2);
		} else {
			String row1 = getResources().getString(R.string.content_hint1);
			contentInput.setHint(row1);
		}
		pointsText = findViewById(R.id.tv_points);
		selectCountText = findViewById(R.id.tv_select_count);
		sendStateButton = findViewById(R.id.btn_send_state);
		chargeButton = findViewById(R.id.btn_charge);
		smsLmsText = findViewById(R.id.tv_smslms);

		rbPhone = findViewById(R.id.rb_phone);
		rbWeb = findViewById(R.id.rb_web);

		if (AppInfo.getAppType() > 0) {
			rbWeb.setVisibility(View.INVISIBLE);
		}
		if (SmsState.isLocked)
			chargeButton.setVisibility(View.INVISIBLE);
		else
			chargeButton.setVisibility(View.VISIBLE);

		sendStateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSendState();
			}
		});

		imageButton = findViewById(R.id.btn_image);
		deleteImageButton = findViewById(R.id.btn_delete);
		previewImages[0] = findViewById(R.id.img1);
		previewImages[1] = findViewById(R.id.img2);
		previewImages[2] = findViewById(R.id.img3);
		myPhoneCheck = findViewById(R.id.cb_my_phone);
		// The check state is saved as MY_PHONE_AUTO_ADD, which resetEditing reads to re-add the
		// own number after each reset.
		myPhoneCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();
				if (checked) {
					addMyPhone();
				} else {
					removeMyPhone();
				}
				SmsState.putAppInt("MY_PHONE_AUTO_ADD", checked ? 1 : 0);
			}
		});

		bottomLayout = findViewById(R.id.LinearLayout1);
		deleteImageButton.setVisibility(View.INVISIBLE);
		imageCountText.setVisibility(View.INVISIBLE);
		imageScroll.setVisibility(View.INVISIBLE);
		smsLmsText.setText("");

		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		SmsState.readScreenSize(d);

		setupInput();
		if (SmsState.getPrefInt("NOT_VIEW_WIFI_HELP", 0) < 1)
			openWifiSettings();
		else if (SmsState.getPrefInt("AD_POP_NO_MORE", 0) < 1)
			showAdNotice();
	}

	/**
	 * "No more" stores AD_POP_NO_MORE=1, which onCreate checks before showing this again.
	 */
	private void showAdNotice() {
		String title;

		title = "광고 문자 발송";

		String message = "";
		message = "광고 문자 발송시 반드시 우측 상단 '광고추가' 버튼을 눌러 발송 회사명과 수신거부 방법을 추가해야합니다.";
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		builder.setNegativeButton(R.string.dsp_no_more,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						SmsState.putAppInt("AD_POP_NO_MORE", 1);
					}
				});
		builder.show();

	}

	@Override
	public void onDestroy() {
		SmsState.logDebug("SMSActivity", "onDestroy");
		// Clears the static reference so the dialogs that use SmsState.smsActivity are not built
		// on a destroyed screen.
		SmsState.smsActivity = null;
		super.onDestroy();
	}

	/**
	 * Holds whether the LMS warning has been shown for the current long text; updateByteCount
	 * clears it when the text becomes short or empty.
	 */
	boolean lmsWarned = false;
	private final int wifiRequestCode = 224;

	/**
	 * Request 14, WEB_SEND_CODE and the Wi-Fi request are handled before the RESULT_OK filter,
	 * because they act on any result code. Returning from the Wi-Fi panel with Wi-Fi still on
	 * abandons the send, and the user must press send again. With Wi-Fi off, the send resumes
	 * using the save choice parked in isSmsSettingOn.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SmsState.logDebug("Main", "onActivityResult");
		if (requestCode == 14) {
			refreshAll(true);
		}
		if (requestCode == WEB_SEND_CODE) {
			switch (resultCode) {
			case RESULT_OK:
				doSend(false);

				break;
			case RESULT_CANCELED:
				break;
			case RESULT_FIRST_USER:
				showDatePicker();
				break;
			}
			return;
		}
		if (requestCode == wifiRequestCode) {
			if (Utils.isWifiConnected())
				return;
			else {
				SmsState.isRunning = false;
				doSend(SmsState.isSmsSettingOn);
				return;
			}
		}
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 1:
			updateSelectCount();
			refreshAll(false);
			break;
		case SAVED_MESSAGE_CODE:
			// The chosen saved message is read from SmsState.currentMessage. Its files replace the
			// job's files only when it has any, otherwise the current attachments stay.
			Attachment msg = SmsState.currentMessage;
			contentInput.setText(msg.content);
			titleInput.setText(msg.title);
			if (msg.hasValues()) {
				SmsState.selectionState.setFileList(msg.getDisplayValue());
				refreshImages();
			}
			break;
		case IMAGE_SEND_CODE:

			submitContent();
			break;
		case IMAGE_REQUEST_CODE:
		case 101:
			handleSingleImage(data);
			break;
		case IMAGE_MULTI_REQUEST_CODE:
			handleMultiImage(data);
			break;
		// Request 11 is not started anywhere in this class; an OK result simply opens the status
		// screen.
		case 11:
			openSendState();
			break;
		case SAVED_IMPORT_CODE:
			addFromUri(data);
			break;
		case CHARGE_REQUEST_CODE:
			refreshAll(true);
			break;
		case 111:
			rb_web_pressed(null);
			break;
		// Marks the account as authenticated before the server update, so the next web-mode check
		// passes without waiting for action 21.
		case 400:
			SmsState.accountInfo.authenticated = true;
			updateAuthFlag();
			break;
		case 999:
			String text = SmsState.settings.getValue();
			contentInput.setText(text);
			titleInput.setText("부고");
			break;
		}
	}

	/**
	 * Request codes must stay distinct from each other and from the literal codes used in this
	 * class (1, 11, 14, 101, 111, 224, 400, 999); a clash would route one screen's result into
	 * another's branch.
	 */
	static final int IMAGE_SEND_CODE = 222;
	static final int IMAGE_MULTI_REQUEST_CODE = 102;
	static final int IMAGE_REQUEST_CODE = 100;
	static final int SAVED_MESSAGE_CODE = 3;
	static final int SAVED_IMPORT_CODE = 2;
	static final int WEB_SEND_CODE = 112;
	static final int CHARGE_REQUEST_CODE = 300;

	/**
	 * Reads SmsState.selectionState.pending directly instead of keeping its own copy. The count is
	 * 0 while no job exists.
	 */
	public class RecipientAdapter extends BaseAdapter {
		private Context context;

		public RecipientAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			if (SmsState.selectionState == null)
				return 0;
			return SmsState.selectionState.pending.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			RecipientViewHolder holder;
			// The delete listener is attached once per new row and reads the position from the
			// holder in the button's tag. Because getView rewrites holder.position on every bind,
			// a recycled row deletes the recipient it currently shows.
			if (convertView == null) {
				view = LayoutInflater.from(this.context).inflate(
						R.layout.recv_list_item, null);
				holder = new RecipientViewHolder();
				holder.position = position;
				holder.recvListLayout = view
						.findViewById(R.id.recv_list);
				holder.nameText = view.findViewById(R.id.text1);
				holder.deleteButton = view.findViewById(R.id.btn_delete);
				holder.deleteButton.setTag(holder);
				holder.spaceDelete = view.findViewById(R.id.space_delete);
				holder.spaceDelete.setTag(holder);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RecipientViewHolder viewHolder = (RecipientViewHolder) view
								.getTag();
						int index = viewHolder.position;
						// The bounds check skips a tap on a row whose recipient was already
						// removed before the list redrew.
						if (index < SmsState.selectionState.pending.size()) {
							SmsState.selectionState.removeAt(index);
							refreshAll(false);

						}
					}
				});
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (RecipientViewHolder) view.getTag();
			}
			holder.position = position;
			holder.nameText = view.findViewById(R.id.text1);

			MessageItem item;
			int index = holder.position;
			if (index < SmsState.selectionState.pending.size()) {
				item = SmsState.selectionState.pending.get(index);
				String nickname = item.name;

				// Entries without a name, such as typed numbers, show the number instead.
				if (item.name.isEmpty()) {
					nickname = item.number;
				}
				holder.nameText.setText(nickname);
				// Excluded entries, which are numbers found on the reject list when they were
				// added, are shown in the accent colour.
				if (item.excluded)
					holder.nameText.setTextColor(getResources().getColor(
							R.color.colorAccent));
				else
					holder.nameText.setTextColor(getResources().getColor(
							R.color.colorWhite));
			}
			return view;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * position is rewritten on every getView, so it always matches the row currently bound, not
	 * the one the view was created for.
	 */
	public static class RecipientViewHolder {
		int position;
		LinearLayout recvListLayout;
		TextView nameText;
		RelativeLayout spaceDelete;
		Button deleteButton;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		// The app context is registered before the base resume.
		SmsState.setAppContext(this);
		super.onResume();
		// finish() only schedules the close, so the refresh and the pending-send check below still
		// run on this pass.
		if (SmsState.getPrefInt("Leave", 0) == 1)
			finish();
		if (!SmsState.accountInfo.loaded)
			finish();

		SmsState.logDebug("SMSActivity", "onResume");
		refreshAll(false);

		updateSelectCount();

		// If the database still has an unfinished send and no status screen is registered, the
		// status screen is reopened.
		if (SmsState.dbStore.isPending(false)
				&& SmsState.sendState == null) {
			openSendState();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		SmsState.logDebug("SMSActivity", "onStop");
	}

	/**
	 * A zero date part means nothing is chosen yet and today's value is used. The stored month is
	 * 1-based, so one is subtracted for the dialog. The shared calendar is reset to now each time
	 * so that days before today cannot be picked.
	 */
	public void showDatePicker() {
		int year = reserveYear;
		int month = reserveMonth;
		int day = reserveDay;
		if (year == 0)
			year = Utils.getYear();
		if (month == 0)
			month = Utils.getMonth() + 1;
		if (day == 0)
			day = Utils.getDayOfMonth();

		calendar.setTimeInMillis(Utils.currentMillis());
		DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener,
				year, month - 1, day);
		DatePicker picker = dialog.getDatePicker();
		picker.setMinDate(calendar.getTime().getTime());
		dialog.show();
	}

	/**
	 * Date parts start at 0 for every new activity instance. Hour and minute are loaded from the
	 * last confirmed reservation, with -1 meaning none was ever confirmed.
	 */
	int reserveYear = 0, reserveMonth = 0, reserveDay = 0;
	Calendar calendar = Calendar.getInstance();
	int reserveHour = SmsState.getPrefInt("RESERVE_HOUR", -1),
			reserveMinute = SmsState.getPrefInt("RESERVE_MINUTE", -1);

	/**
	 * Builds a twelve-digit key of four year digits followed by two digits each for month, day,
	 * hour and minute; for example, hour 9 and minute 5 end the key with "0905".
	 * Utils.parseDateTime turns that key into milliseconds.
	 */
	public long getReserveTimeMillis() {
		String dateStr = String.format("%04d%02d%02d%02d%02d", reserveYear,
				reserveMonth, reserveDay, reserveHour, reserveMinute);
		return Utils.parseDateTime(dateStr);
	}

	/**
	 * Missing hour or minute (-1) defaults to the current time. The picker uses 12-hour display on
	 * a transparent window background.
	 */
	public void showTimePicker() {
		int hour = reserveHour;
		int minute = reserveMinute;
		if (hour == -1)
			hour = Utils.getHourOfDay();
		if (minute == -1)
			minute = Utils.getMinute();

		TimePickerDialog dialog = new TimePickerDialog(this,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
				timeSetListener, hour, minute, false);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
	}

	public void confirmReserve() {
		long time = getReserveTimeMillis();

		// a reservation must be at least three minutes ahead
		if (time <= Utils.currentMillis() + 180000L) {
			Toast.makeText(this, "예약은 3분 이상 뒤에 설정하여야 합니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Only after the three-minute check passes does the user see the formatted time and
		// confirm. Yes stores hour and minute as the default for the next reservation.
		String title = "예약 발송";
		String message = String.format("%04d.%02d.%02d %02d:%02d", reserveYear,
				reserveMonth, reserveDay, reserveHour, reserveMinute)
				+ " 에 예약으로 웹 발송을 하시겠습니까?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SmsState.putAppInt("RESERVE_HOUR", reserveHour);
						SmsState.putAppInt("RESERVE_MINUTE", reserveMinute);
						sendReservedWeb();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Stamps the job with the reserved start time and sends without saving a phrase.
	 */
	public void sendReservedWeb() {
		SmsState.selectionState
				.setStartTime(getReserveTimeMillis());
		doSend(false);
	}

	/**
	 * Refuses once the job holds maxFiles files. A null path from Utils.compressImageToSize means
	 * the image could not be prepared; only the count is redrawn and a toast is shown. Otherwise
	 * the new path is appended and all previews are redrawn.
	 */
	public void addImage(Uri uri) {
		int count = SmsState.selectionState.getFileCount();

		if (count >= SmsState.selectionState.maxFiles) {
			Toast.makeText(this, "사진 첨부는 3개까지 가능합니다.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String filePath;
		filePath = Utils.compressImageToSize(this, uri,
				2999999L, 1024);
		if (filePath == null) {
			updateImageCount();
			Toast.makeText(this.getBaseContext(), R.string.photo_invalid,
					Toast.LENGTH_SHORT).show();
		} else {
			SmsState.selectionState.appendFile(filePath);

			refreshImages();
		}
	}

	/**
	 * Without files everything is cleared. When the job holds more than maxFiles files, the method
	 * shows a toast and returns before drawing, since preview slot i holds file i and only three
	 * slots exist. Otherwise each file is decoded and drawn into its slot.
	 */
	public void refreshImages() {

		if (!SmsState.selectionState.hasFiles()) {
			clearImages(SmsState.selectionState);
			return;
		}
		if (SmsState.selectionState.getFileCount() > SmsState.selectionState.maxFiles) {
			Toast.makeText(this, "사진 첨부는 3개까지 가능합니다.",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			imageScroll.setVisibility(View.VISIBLE);
			deleteImageButton.setVisibility(View.VISIBLE);
			imageCountText.setVisibility(View.VISIBLE);
		}
		updateImageCount();
		Bitmap bitmap;
		int count = SmsState.selectionState.getFileCount();
		String filePath;
		for (int index = 0; index < count; ++index) {
			filePath = SmsState.selectionState.getFileAt(index);
			bitmap = Utils.decodeBitmap(filePath);
			previewImages[index].setImageBitmap(bitmap);
		}
	}

	/**
	 * The recipient list and the count text share space: with recipients the list shows, with none
	 * the count text shows. When files exist, the text is set, for example "이미지 2개" for two files,
	 * and the image area and count are forced visible regardless of recipients.
	 */
	private void updateImageCount() {
		if (SmsState.selectionState.updateNetCount() > 0) {
			imageCountText.setVisibility(View.INVISIBLE);
			recipientList.setVisibility(View.VISIBLE);
		} else {
			imageCountText.setVisibility(View.VISIBLE);
			recipientList.setVisibility(View.INVISIBLE);
		}

		if (SmsState.selectionState.getFileCount() > 0) {
			imageCountText.setText("이미지 "
					+ SmsState.selectionState.getFileCount() + "개");
			imageScroll.setVisibility(View.VISIBLE);
			deleteImageButton.setVisibility(View.VISIBLE);
			imageCountText.setVisibility(View.VISIBLE);
		}

	}

	int dialer = 0;

}
