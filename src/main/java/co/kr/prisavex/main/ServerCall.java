/*
 * Builds the SQL for one batch of a web send from SmsState.selectionState and posts it through the
 * inherited run and post. Each call takes the next batch from the job, so calls follow one another
 * until the job is empty. The first call also registers the send and deducts its cost.
 */
package co.kr.prisavex.main;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import java.util.concurrent.Callable;

/**
 * Hands the next batch of a web send to the operator's gateway (its SDK_SMS_SEND / SDK_MMS_SEND
 * queue), under the message id of the send's web_send row, which the first batch writes.
 */
public class ServerCall extends BaseActivity.ServerRequest {

    public void sendSms(BaseActivity act, int code, boolean showProgress) {
        UploadJob job = SmsState.selectionState;
        boolean first = true;     // no recipient taken yet: this batch opens the send
        // first stays true only while every pending item is excluded or still unsent; a single
        // sent recipient marks this as a later batch.
        for (MessageItem item : job.pending) {
            first &= item.excluded || !item.sent;
        }
        String[] numbers = job.takeNextBatch().split(",");
        String[] names = job.getNames().split(",", -1);
        String dest = "";
        // Recipients are joined as name^number and separated by |. Names are split keeping
        // trailing empty strings, so numbers 0101,0102 with names "김," give 김^0101|^0102.
        for (int i = 0; i < numbers.length; i++) {
            dest += (i > 0 ? "|" : "") + (i < names.length ? names[i] : "") + "^" + numbers[i];
        }

        boolean reserved = job.isReserved();    // a start time ahead is the reservation
        String now = Utils.getNowTimestampKey();
        String sendDate = reserved ? Utils.format(job.getStartTime(), "yyyyMMddHHmm") : now;
        // The message id joins user and start time: user 12 with start time T gives 12_T, so every
        // batch of one send shares it.
        String msgId = SmsState.accountInfo.userSeq + "_" + job.getStartTime();
        String callback = SmsState.getDefaultPref("CALLBACK", SmsState.accountInfo.phone);

        final String insert;
        if (job.getMsgType() == 0) {   // sms
            insert = form("update", "INSERT INTO SDK_SMS_SEND (USER_ID, SCHEDULE_TYPE, SMS_MSG, CALLBACK, NOW_DATE, SEND_DATE,"
                    + " DEST_COUNT, DEST_INFO, RESERVED1) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "" + SmsState.accountInfo.userSeq, reserved ? "1" : "0", job.query, callback, now, sendDate,
                    "" + numbers.length, dest, msgId);
        } else {                     // lms, mms
            insert = form("update", "INSERT INTO SDK_MMS_SEND (USER_ID, SCHEDULE_TYPE, SUBJECT, MMS_MSG, CALLBACK, NOW_DATE, SEND_DATE,"
                    + " DEST_COUNT, DEST_INFO, CONTENT_COUNT, CONTENT_DATA, RESERVED1) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    "" + SmsState.accountInfo.userSeq, reserved ? "1" : "0", job.title, job.query, callback, now, sendDate,
                    "" + numbers.length, dest, "" + job.paths.size(), job.joinSavedFiles().replace(",", "|"), msgId);
        }
        // the first batch registers the send as web_send (its type; reserved: schedule type 1, send_date
        // the reserved time) and takes its points, which a cancel gives back
        String user = "" + SmsState.accountInfo.userSeq, cost = "" + job.getTotalCost();
        // The INSERT runs before the UPDATE, so ppoint records pay_point before the cost is
        // subtracted. The same cost fills ppoint_used and is bound again for the UPDATE.
        final String register = first ? form("update", "INSERT INTO web_send (message_id, user_seq, SCHEDULE_TYPE, phone, send_date,"
                + " send_cnt, type, subject, message, ppoint, ppoint_used) SELECT ?, user_seq, ?, phone, ?, ?, ?, ?, ?, pay_point, ?"
                + " FROM sms_user WHERE user_seq = ?; UPDATE sms_user SET pay_point = pay_point - ? WHERE user_seq = ?",
                msgId, reserved ? "1" : "0", sendDate, "" + job.updateNetCount(), "" + job.getMsgType(), job.title, job.query,
                cost, user, cost, user) : null;

        run(act, code, showProgress, new Callable<String>() {
            public String call() throws Exception {
                // The registration is sent before the batch insert, within the same background
                // call, so the send's row goes out before its first batch.
                if (register != null) {
                    post("/sql", register);
                }
                return post("/sql", insert);
            }
        });
    }
}
