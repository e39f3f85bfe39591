/*
 * Holds one outgoing message batch with its recipients, counters and schedule, and answers status
 * questions from those fields. A status of 1 splits into scheduled or due by comparing sentDay
 * with a current timestamp key from Utils, and a status of 2 counts as done.
 */
package app.msgdb;

import app.media.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class SmsMessage {
    public int id = 0;
    public String messageId = "";
    public String phone = "";
    public int reserveTime = 0;
    public int sentTime = 0;
    public String reserveDay = "";
    public String sentDay = "";
    public int totalCount = 0;
    public int sentCount = 0;
    public int failCount = 0;
    public int status = 0;
    public ArrayList<Recipient> recipients = new ArrayList<Recipient>();
    public int msgType = 0;
    public String subject = "";
    public String message = "";

    /**
     * Only batches whose sentDay begins with today's string count. A total of 10 with 6 sent and 2
     * failed leaves 2 pending, so the result is true.
     */
    public boolean hasPending() {
        String today = Utils.getToday();
        if (!sentDay.startsWith(today)) {
            return false;
        }
        return totalCount > sentCount + failCount;
    }

    /**
     * Types 0 and 3 share one label, 1 and 4 share another, and 2 and every other value get "M".
     */
    public String typeLabel() {
        int type = msgType;
        if (type == 0) {
            return "단";
        }
        if (type == 1) {
            return "장";
        }
        if (type == 2) {
            return "M";
        }
        if (type == 3) {
            return "단";
        }
        if (type == 4) {
            return "장";
        }
        return "M";
    }

    public boolean isDone() {
        return status == 2;
    }

    /**
     * The counters must balance first, and then the recipients marked done or sent must number
     * exactly totalCount. With no recipients and all counters at 0 it returns true.
     */
    public boolean allRecipientsDone() {
        boolean allDone = false;
        if (totalCount == sentCount + failCount) {
            int count = 0;
            Iterator<Recipient> it = recipients.iterator();
            while (it.hasNext()) {
                Recipient rcp = it.next();
                if (rcp.done || rcp.sent) {
                    count++;
                }
            }

            if (count == totalCount) {
                allDone = true;
            }
        }
        return allDone;
    }

    public boolean isScheduled() {
        if (status == 1 && !isPastSentDay()) {
            return true;
        }
        return false;
    }

    public boolean isDueNow() {
        if (status == 1 && isPastSentDay()) {
            return true;
        }
        return false;
    }

    /**
     * This is a plain string comparison, so an equal key counts as past and an empty sentDay is
     * always past.
     */
    public boolean isPastSentDay() {
        String today = Utils.getNowTimestampKey();
        if (today.compareTo(sentDay) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isSms() {
        if (msgType <= 2) {
            return true;
        }
        return false;
    }
}
