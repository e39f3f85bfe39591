/*
 * Control runs as a self-posting tick. resume posts it, and each sendNext takes at most one due
 * row, sends it, records the result through MsgDbHelper.markSent and posts itself again after
 * TICK_MS. stop or an empty queue ends the chain. All shared state (dbStore, the pause flags, the
 * counters, the day limit) lives in SmsState, and every tick, including its SQLite queries and
 * SmsManager calls, runs on the main thread.
 */
package app.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import app.media.SmsState;
import app.media.Utils;
import app.msgdb.BatchReportItem;
import app.msgdb.MsgDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends the phone's queued MsgInfo rows with SmsManager, one row each tick on the main looper,
 * until none is left. It waits while the progress screen is paused (SmsState.isSendPaused) and, after
 * every SmsState.maxRecipients messages, until the user chooses to go on (SmsState.isPaused).
 * %a% and %A% in the text become the recipient's name, %b% and %B% the number. A row with an
 * image goes out as one MMS: SmsManager sends it from an m-send-req PDU written to the cache
 * folder and shared through the app's FileProvider (the carrier's MMSC is the device's setting).
 * A row counts as sent once SmsManager took it.
 */
public class BackgroundService {
    /**
     * At most one row per 500 ms, about 120 messages a minute.
     */
    private static final long TICK_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Prevents a second tick chain: resume does nothing while this is true.
     */
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        public void run() {
            sendNext();
        }
    };

    /**
     * Starts sending when rows wait. SmsState.sentBeforeRun keeps today's count before this run,
     * so the progress screen knows when the run is through.
     */
    public void resume() {
        MsgDbHelper store = SmsState.dbStore;
        if (running || store == null || !store.hasItems(false)) {
            return;
        }
        running = true;
        SmsState.sentBeforeRun = store.getSentCount(false);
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
        // Clearing dbStore ends the chain on the next tick.
        if (!running || store == null) {
            running = false;
            return;
        }
        // While paused, no row is taken but the tick is still re-posted, so sending resumes within
        // about 500 ms after both flags clear.
        if (!SmsState.isSendPaused && !SmsState.isPaused) {
            BatchReportItem row = store.nextUnsent(false);
            // No due row ends the run; rows reserved for later need another resume once they are
            // due.
            if (row == null) {
                running = false;
                return;
            }
            boolean sent = send(row);
            store.markSent(row.id, sent);
            if (store.countSuccess(false) >= SmsState.accountInfo.sendEndMinute) {
                SmsState.accountInfo.dailyLimitReached = true;    // today's phone sends reached the day limit
            }
            // Only successful sends advance the counter, and the pre-increment pauses on each
            // exact multiple. With maxRecipients 50, the 50th and 100th sent messages pause,
            // provided rows still wait. maxRecipients must be above zero, since modulo by zero
            // throws.
            if (sent && ++SmsState.sentCount % SmsState.maxRecipients == 0) {
                SmsState.isPaused = store.hasItems(false);
            }
            SmsState.isSendCountChanged = true;    // SendState redraws its counters
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private boolean send(BatchReportItem row) {
        // Replacements run in order, so a name that itself contains %b% has that part replaced by
        // the number too.
        String text = row.messageBody.replace("%a%", row.getName()).replace("%A%", row.getName())
                .replace("%b%", row.phones).replace("%B%", row.phones);
        try {
            SmsManager manager = SmsManager.getDefault();
            // Any row with images goes out as MMS, whatever the text length.
            if (row.hasImages()) {
                Context context = SmsState.getAppContext();
                manager.sendMultimediaMessage(context, writeMmsPdu(context, row, text), null, null, null);
            } else if (text.length() > 70) {    // more than one SMS holds in either alphabet
                manager.sendMultipartTextMessage(row.phones, null, manager.divideMessage(text), null, null);
            } else {
                manager.sendTextMessage(row.phones, null, text, null, null);
            }
            // Any exception, whether from SmsManager or from reading images and writing the PDU,
            // returns false and the row is marked failed. No sent intents are passed, so delivery
            // results are never seen.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Encodes an m-send-req (OMA MMS encapsulation 1.2, WAP-230 binary headers): From inserted by
     * the MMSC, To the row's number, multipart/mixed of the text (UTF-8) and the row's JPEG images.
     */
    private static Uri writeMmsPdu(Context context, BatchReportItem row, String text) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {(byte) 0x8C, (byte) 0x80, (byte) 0x98});    // m-send-req, transaction id:
        // Row id plus the current millis makes the transaction id differ on every attempt; it is
        // written as NUL-terminated text like the other text headers.
        pdu.write((row.id + "_" + Utils.currentMillis() + "\0").getBytes("US-ASCII"));
        pdu.write(new byte[] {(byte) 0x8D, (byte) 0x92, (byte) 0x89, 1, (byte) 0x81, (byte) 0x97});    // 1.2, From, To:
        pdu.write((row.phones + "/TYPE=PLMN\0").getBytes("US-ASCII"));
        pdu.write(new byte[] {(byte) 0x84, (byte) 0xA3});    // application/vnd.wap.multipart.mixed
        String[] images = row.imagePaths.split(",");
        // The part count is the images plus the one text part.
        uintvar(pdu, images.length + 1);
        writePart(pdu, new byte[] {3, (byte) 0x83, (byte) 0x81, (byte) 0xEA}, "text.txt", text.getBytes("UTF-8"));    // text/plain; charset=utf-8
        for (int i = 0; i < images.length; i++) {
            File image = new File(images[i]);
            // Each image is read whole into memory; a missing file throws, and the row fails.
            byte[] data = new byte[(int) image.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(image))) {
                in.readFully(data);
            }
            writePart(pdu, new byte[] {(byte) 0x9E}, "image" + (i + 1) + ".jpg", data);    // image/jpeg
        }
        // One file per row id, overwritten by a later attempt for the same row; this class never
        // deletes it.
        File file = new File(context.getCacheDir(), "mms/" + row.id + ".pdu");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            pdu.writeTo(out);
        }
        // sendMultimediaMessage reads the PDU through a content URI, hence the FileProvider share
        // instead of a plain file path.
        return FileProvider.getUriForFile(context, "co.kr.prisavex.plssend.provider", file);
    }

    /**
     * One part: its header length, data length, content type, Content-Location, then the data.
     */
    private static void writePart(ByteArrayOutputStream pdu, byte[] type, String name, byte[] data) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(type);
        headers.write(0x8E);
        headers.write((name + "\0").getBytes("US-ASCII"));
        // Both lengths precede the headers. For the text part, the headers are 4 type bytes, 1
        // marker byte and "text.txt" with its NUL (9 bytes), so 14 is written as one byte.
        uintvar(pdu, headers.size());
        uintvar(pdu, data.length);
        headers.writeTo(pdu);
        pdu.write(data);
    }

    /**
     * WAP variable-length unsigned integer: 7 bits a byte, high bit set on all but the last.
     */
    private static void uintvar(ByteArrayOutputStream out, int value) {
        // Leading zero groups are skipped, and once one group is written every lower one is too,
        // since value >>> shift stays non-zero. 300 gives 0x82 then 0x2C (2·128 + 44), and 0 gives
        // the single byte 0x00.
        for (int shift = 28; shift > 0; shift -= 7) {
            if (value >>> shift != 0) {
                out.write(0x80 | (value >>> shift) & 0x7F);
            }
        }
        out.write(value & 0x7F);
    }
}
