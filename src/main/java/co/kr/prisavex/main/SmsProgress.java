/*
 * Shows and controls a send run by polling shared SmsState rather than receiving callbacks.
 * startTimer, called from onResume, posts updateView to the UI thread every 50 ms after a 2 s
 * delay, and updateView rewrites the texts and buttons from the current counts. The mode is fixed
 * in onCreate: web sends follow the UploadJob held in job, and phone sends follow the unsent and
 * sent counts in SmsState.dbStore. The buttons and the cancel dialog only flip SmsState pause
 * flags or delete unsent rows, and the next tick shows the effect. After a completion screen,
 * finished turns the delete button into a close button.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.media.SmsState;
import app.media.UploadJob;
import app.msgdb.AppSettings2;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.Timer;
import java.util.TimerTask;

public class SmsProgress extends Activity {
	/**
	 * isSendPaused as it was before the cancel dialog, restored if the dialog is declined.
	 */
	boolean		savedPaused = false;
	/**
	 * Non-null only while polling. stopTimer nulls it so startTimer can create a new one, since a
	 * cancelled java.util.Timer accepts no new tasks.
	 */
	Timer		timer=null;
	int			tickCount = 0;
	String		statusText = "";
	TextView	contentText,titleText;
	Button      pausePlayButton,deleteButton;
	/**
	 * Set by both completion screens. It makes delete_pressed close the activity instead of asking
	 * to cancel.
	 */
	boolean		finished = false;
	/**
	 * Set after the unsent rows are deleted. The next phone-mode updateView sees it and closes the
	 * activity.
	 */
	boolean		cancelled = false;
	/**
	 * Selects the web path in updateView; onCreate copies it from selectionState.paused.
	 */
	boolean		webSend  = false;
	/**
	 * The selection state at creation. Once SmsState.selectionState is no longer this same object,
	 * the web send counts as done.
	 */
	UploadJob	job = null;
	boolean		scheduled = false;
	boolean 	isAdDisplayed = false;

    LinearLayout buttonLayout;
	/**
	 * Keeps showCompletion from running on more than one tick.
	 */
	boolean completedShown = false;


	private void confirmCancel() {
		if(SmsState.dbStore==null)
			SmsState.initServices();

		// Counted before pausing. With no unsent rows, nothing is paused and no dialog appears.
		int total = SmsState.dbStore.getUnsentCount(false);
		if(total == 0)
			return;
		// Polling stops while the dialog is up, so ticks cannot overwrite the paused text. "Yes"
		// ends through updateView's cancelled check, while "no" or a cancel restarts the timer.
		stopTimer();
		// The previous isSendPaused value is kept so that "no" restores it exactly.
		savedPaused = SmsState.isSendPaused;
		SmsState.isSendPaused = true;
		updateView();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog.Builder builderU = builder.setMessage("미발송 목록에 대해 삭제(발송취소)하시겠습니까?")
							.setCancelable(true)
							.setPositiveButton(getResString(R.string.yes),
						   		new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										 				int id) {
									// remain is counted before the delete, and total was counted
									// before the dialog. Example: total 10 and remain 4 give sent
									// 6, and 4·retryCount + 6·retryDelay is subtracted from the
									// stored points.
									int remain = SmsState.dbStore.getUnsentCount(false);

									SmsState.dbStore.deleteUnsent(false);
									int sent = total - remain;
									AppSettings2 config = SmsState.accountInfo;
									int usePoints = remain *config.retryCount+sent* config.retryDelay;
									SmsState.saveNeedPoints(SmsState.getNeedPoints()-usePoints);
									// Unpaused so updateView takes the phone path, reaches the
									// cancelled check and finishes the activity.
									SmsState.isSendPaused = false;
									cancelled = true;
									updateView();
								}})
								.setNegativeButton(R.string.no,
						    		new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
									 			int id) {
											SmsState.isSendPaused = savedPaused;
											startTimer();
										}})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											SmsState.isSendPaused = savedPaused;	// back or a touch outside answers as "no"
											startTimer();
										}});
		AlertDialog alert = builderU.create();

		alert.show();
	}

	private void showCompletion() {
		completedShown = true;
		stopTimer();
		titleText.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_dark));
		finished = true;
		int remain = SmsState.dbStore.getUnsentCount(false);
		int sent = SmsState.dbStore.getSentCount(false);
		int total = remain + sent;
		contentText.setText(String.format("폰 문자 발송 완료. \n\n오늘발송 성공%d건/총%d건", sent, total));
		pausePlayButton.setVisibility(View.INVISIBLE);
       	deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_dark));
        deleteButton.setText("확인");
	}

	private boolean isPauseHidden() {
		return false;
	}

	/**
	 * Called on every timer tick, so every path must be cheap. isSendPaused means "shown as paused"
	 * here.
	 */
	private void updateView() {
		if(SmsState.isSendPaused) {
			contentText.setText("일시 정지중 ... \n발송재개/취소 가능");
	        pausePlayButton.setText("발송재개");
			// isRetrying follows the display: false while shown as paused, true on every other
			// tick.
			SmsState.isRetrying = false;
		} else {
			int done, total;
			SmsState.isRetrying = true;

			if(webSend) {
				// An identity comparison: the web send is treated as finished once
				// SmsState.selectionState has been replaced by another object.
				if( job != SmsState.selectionState) {
					showWebDone();
					return;
				}
				done = SmsState.selectionState.takenCount;
				total = SmsState.selectionState.updateNetCount();
			} else {
				int remain = SmsState.dbStore.getUnsentCount(false);
				int sent = SmsState.dbStore.getSentCount(false);
				// Both counts are read first, but a cancel ends the run before they are used.
				if(cancelled) {
					stopTimer();
					finish();
					return;
				}
				// Completion needs a baseline of 0 or more, more sent rows than the baseline, and
				// no unsent rows. Baseline 3, sent 8 and remain 0 show completion, while remain 1
				// keeps polling.
				if(SmsState.sentBeforeRun >= 0 && sent > SmsState.sentBeforeRun && remain == 0) {
					if(!completedShown) {
						stopTimer();
						showCompletion();
					}
					return;
				}
				if(isPauseHidden()) {
					pausePlayButton.setVisibility(View.INVISIBLE);
					return;
				}
				pausePlayButton.setVisibility(View.VISIBLE);
				remain = SmsState.dbStore.getUnsentCount(false);
				done = SmsState.dbStore.getSentCount(false);
				total = remain + done;
				// A second pause state, shown with SmsState.sentCount and a continue label.
				// pause_play_pressed clears it.
				if(SmsState.isPaused) {
					String str = String.format( "%d건 발송 완료. 계속 발송하시겠습니까?", SmsState.sentCount);
					contentText.setText(str);
					pausePlayButton.setText("계속발송");
					return;
				} else {
					pausePlayButton.setText("일시정지");
				}
			}

			// Shared tail for both modes. Web sends reach it with takenCount over
			// updateNetCount().
			String s;
			if(scheduled) {
				s= String.format("문자 예약중 ... \n가급적 다른 작업을 삼가해 주세요.\n%d/%d", done, total);
			} else {
				s= String.format("문자 발송중 ... \n가급적 다른 작업을 삼가해 주세요.\n%d/%d", done, total);
			}
			contentText.setText(s);
			titleText.setText(scheduled? "예약발송":"문자발송");
	        pausePlayButton.setText("일시정지");
		}
	}

	private String getResString(int id)
	{
		Resources res = getResources();
		return res.getString(id);
	}

	public void showWebDone() {
		stopTimer();

		titleText.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_dark));
		finished = true;

		contentText.setText(scheduled? "웹 문자 예약 완료." : "웹 문자 발송 완료.");
		buttonLayout.setVisibility(View.VISIBLE);
        pausePlayButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_dark));
		deleteButton.setText("확인");
	}

	public void delete_pressed(View v) {
		if(finished) {
			finish();
		} else {
			confirmCancel();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}

	public void startTimer() {
		// The guard keeps onResume and the dialog's "no" from starting a second timer.
		if(timer != null) return;
		tickCount = 0;
		timer = new Timer();
		timer.scheduleAtFixedRate(
				new TimerTask() {
	                public void run() {
	                	// TimerTask runs on the Timer's own thread, so the view update is posted
	                	// to the UI thread.
	                	runOnUiThread(new Runnable() {
	                		public void run() {
	        					updateView();
	                		}
	                	});
	                }
	             },
                 2000,
                 50);
	}

	public void stopTimer() {
		if(timer != null)
			timer.cancel();
		timer = null;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		SmsState.progressView = this;
		SmsState.setAppContext(this);
		job = SmsState.selectionState;
		webSend = SmsState.selectionState.paused;
		scheduled = SmsState.selectionState.isReserved();

		// Keeps the screen on while this activity is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.sms_progress);

		pausePlayButton = findViewById(R.id.btn_pause_play);
		deleteButton = findViewById(R.id.btn_delete);
		titleText = findViewById(R.id.tv_title);
		contentText = findViewById(R.id.tv_content);
        buttonLayout = findViewById(R.id.ll_buttons);
		if(SmsState.isWebSend) {
			buttonLayout.setVisibility(View.INVISIBLE);
		}

		// A job whose paused flag is set is started or uploaded from here.
		if(job.paused) {
	        SmsState.sendState.startOrUpload();
		}
	}

	@Override
	public void onDestroy() {
		// Cleared along with the timer, so nothing stays marked as retrying once the screen is
		// gone.
		SmsState.isRetrying = false;
		stopTimer();
		SmsState.progressView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		SmsState.setAppContext(this);
		super.onResume();
		Global.onForeground();
		// The timer is stopped in onDestroy, in the cancel dialog and on completion, but not in
		// onPause.
		startTimer();
	}

	public void pause_play_pressed(View view) {
		// Clearing isPaused continues sending. Otherwise the button toggles isSendPaused.
		if(SmsState.isPaused) {
			SmsState.isPaused = false;
		} else {
			SmsState.isSendPaused = !SmsState.isSendPaused;
		}
		// Refreshes at once, so the label changes without waiting for the next tick.
		updateView();
	}

}
