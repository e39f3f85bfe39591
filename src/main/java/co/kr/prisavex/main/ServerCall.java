package co.kr.prisavex.main;

import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Hands the next batch of a web send to the operator's gateway (its SDK_SMS_SEND / SDK_MMS_SEND
 * queue), under the message id of the send's web_send row.
 */
public class ServerCall extends BaseActivity.ServerRequest {

    public void sendSms(BaseActivity act, int code, boolean showProgress) {
        UploadJob job = SmsState.selectionState;
        String[] numbers = job.takeNextBatch().split(",");
        String[] names = job.getNames().split(",", -1);
        String dest = "";
        for (int i = 0; i < numbers.length; i++) {
            dest += (i > 0 ? "|" : "") + (i < names.length ? names[i] : "") + "^" + numbers[i];
        }

        SimpleDateFormat key = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA);
        boolean reserved = job.isExpired();    // a start time ahead is the reservation
        String now = key.format(new Date());
        String sendDate = reserved ? key.format(new Date(job.getStartTime())) : now;
        String msgId = SmsState.accountInfo.dailyLimit + "_" + job.getStartTime();
        String callback = SmsState.getDefaultPref("CALLBACK", SmsState.accountInfo.senderName);

        final String insert;
        if (job.getStatus() == 0) {   // sms
            insert = form("update", "INSERT INTO SDK_SMS_SEND (USER_ID, SCHEDULE_TYPE, SMS_MSG, CALLBACK, NOW_DATE, SEND_DATE,"
                    + " DEST_COUNT, DEST_INFO, RESERVED1) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "" + SmsState.accountInfo.dailyLimit, reserved ? "1" : "0", job.query, callback, now, sendDate,
                    "" + numbers.length, dest, msgId);
        } else {                     // lms, mms
            insert = form("update", "INSERT INTO SDK_MMS_SEND (USER_ID, SCHEDULE_TYPE, SUBJECT, MMS_MSG, CALLBACK, NOW_DATE, SEND_DATE,"
                    + " DEST_COUNT, DEST_INFO, CONTENT_COUNT, CONTENT_DATA, RESERVED1) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "" + SmsState.accountInfo.dailyLimit, reserved ? "1" : "0", job.title, job.query, callback, now, sendDate,
                    "" + numbers.length, dest, "" + job.savedFiles.size(), job.joinSavedFiles().replace(",", "|"), msgId);
        }
        // the send reads as reserved: schedule type 1, send_date the reserved time
        final String schedule = reserved ? form("update", "UPDATE web_send SET SCHEDULE_TYPE = 1, send_date = ? WHERE message_id = ?",
                sendDate, msgId) : null;

        run(act, code, showProgress, new Callable<String>() {
            public String call() throws Exception {
                String answer = post("/sql", insert);
                if (schedule != null) {
                    post("/sql", schedule);
                }
                return answer;
            }
        });
    }
}
