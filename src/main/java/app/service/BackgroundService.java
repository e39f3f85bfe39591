package app.service;

import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import app.media.SmsState;
import app.msgdb.BatchReportItem;
import app.msgdb.MsgDbHelper;

/**
 * Sends the phone's queued MsgInfo rows with SmsManager, one row each tick on the main looper,
 * until none is left. It waits while the progress screen is paused (SmsState.isDone) and, after
 * every SmsState.maxRecipients messages, until the user chooses to go on (SmsState.isPaused).
 * %a% and %A% in the text become the recipient's name, %b% and %B% the number. A row with an
 * image goes out as text only: SmsManager sends MMS only from a ready-made MMS PDU.
 * A row counts as sent once SmsManager took it.
 */
public class BackgroundService {
    private static final long TICK_MS = 500;
    /**
     * The account's user_seq.
     */
    public int userSeq;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        public void run() {
            sendNext();
        }
    };

    public BackgroundService(int userSeq) {
        this.userSeq = userSeq;
    }

    /**
     * Starts sending when rows wait. SmsState.listPosition keeps today's count before this run,
     * so the progress screen knows when the run is through.
     */
    public void resume() {
        MsgDbHelper store = SmsState.dbStore;
        if (running || store == null || !store.hasItems(false)) {
            return;
        }
        running = true;
        SmsState.listPosition = store.getSentCount(false);
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Reloads the batches and goes on sending.
     */
    public void refresh() {
        stop();
        if (SmsState.dbStore != null) {
            SmsState.dbStore.loadBookmarks();
        }
        resume();
    }

    private void sendNext() {
        MsgDbHelper store = SmsState.dbStore;
        if (!running || store == null) {
            running = false;
            return;
        }
        if (!SmsState.isDone && !SmsState.isPaused) {
            BatchReportItem row = store.nextUnsent(false);
            if (row == null) {
                running = false;
                return;
            }
            boolean sent = send(row);
            store.markSent(row.id, sent);
            if (sent && ++SmsState.sentCount % SmsState.maxRecipients == 0) {
                SmsState.isPaused = store.hasItems(false);
            }
            SmsState.isAlarmSet = true;    // SendState redraws its counters
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private boolean send(BatchReportItem row) {
        String text = row.messageBody.replace("%a%", row.getName()).replace("%A%", row.getName())
                .replace("%b%", row.phones).replace("%B%", row.phones);
        try {
            SmsManager manager = SmsManager.getDefault();
            if (text.length() > 70) {    // more than one SMS holds in either alphabet
                manager.sendMultipartTextMessage(row.phones, null, manager.divideMessage(text), null, null);
            } else {
                manager.sendTextMessage(row.phones, null, text, null, null);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
