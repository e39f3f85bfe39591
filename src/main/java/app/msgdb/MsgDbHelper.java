/*
 * Owns the MsgInfo queue behind both the progress screens and BackgroundService. saveUpload
 * inserts rows, and the constructor and every bulk delete rebuild SmsState.bookmarkList from the
 * table through loadBookmarks. markSent instead patches that list in place, so a sent row does not
 * cost a full reload. All counting goes through count, which prefixes the sendWebFlag filter, and
 * BackgroundService drives nextUnsent and markSent with web false.
 */
package app.msgdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import java.util.ArrayList;

/**
 * The local send queue: one MsgInfo row per recipient of a send, grouped into batches by
 * reserveTime, and the day's total in DailyCount. A row's sentTime is 0 while unsent, 2 when
 * sending failed and the send time once sent; sentDay is the day (Utils.getToday) it was sent or
 * failed. The boolean argument web picks the rows of web sends (sendWebFlag 1) or, when false,
 * of phone sends.
 */
public class MsgDbHelper {
    /**
     * readItem and loadBookmarks read by index in this order (0 _id to 8 sendWebFlag), so adding
     * or reordering a column here shifts every getter.
     */
    private static final String COLUMNS =
            "_id, reserveTime, title, message, imagePath, UserName, UserPhone, sentTime, sendWebFlag";
    private final SQLiteDatabase db;

    public MsgDbHelper(Context context, UserDbHelper helper) {
        db = helper.getWritableDatabase();
        loadBookmarks();
    }

    /**
     * Queues one row for each recipient of the job that is not on the reject list, then starts the
     * phone sender.
     */
    public void saveUpload(UploadJob job) {
        // One transaction covers all recipients: either the whole job is queued or none of it.
        db.beginTransaction();
        try {
            for (MessageItem item : job.pending) {
                if (item.excluded) {
                    continue;
                }
                ContentValues values = new ContentValues();
                // Every row of one job gets the same reserveTime, which loadBookmarks uses to
                // gather the rows back into one batch.
                values.put("reserveTime", job.getStartTime());
                values.put("title", job.title);
                values.put("message", job.query);
                values.put("imagePath", job.getFileList());
                values.put("UserName", item.name);
                values.put("UserPhone", item.number);
                values.put("sentTime", 0);
                // With job.paused true the rows are queued as web rows (flag 1). The phone sender
                // never takes those, since BackgroundService asks only for web false.
                values.put("sendWebFlag", job.paused ? 1 : 0);
                db.insert("MsgInfo", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        loadBookmarks();
        // resume returns at once when it is already running or no phone row waits, so calling it
        // after every save starts at most one sending loop.
        if (SmsState.backgroundService != null) {
            SmsState.backgroundService.resume();
        }
    }

    public int getUnsentCount(boolean web) {
        return count(web, "sentTime = 0");
    }

    /**
     * Rows sent or failed today, as the progress screen counts them against getUnsentCount.
     * The same count as countSent.
     */
    public int getSentCount(boolean web) {
        return countSent(web);
    }

    public int countSuccess(boolean web) {
        // sentTime > 2 leaves out both unsent (0) and failed (2) rows, since a real send time in
        // milliseconds is far above 2.
        return count(web, "sentTime > 2 AND sentDay = ?", Utils.getToday());
    }

    public int countFail(boolean web) {
        return count(web, "sentTime = 2 AND sentDay = ?", Utils.getToday());
    }

    public int countSent(boolean web) {
        // With the values markSent writes, this equals countSuccess plus countFail for the same
        // day.
        return count(web, "sentTime <> 0 AND sentDay = ?", Utils.getToday());
    }

    public int getSmsSentCount(boolean web) {
        // imagePath '' splits SMS from MMS. A row whose imagePath is NULL matches neither this nor
        // getMmsSentCount, because SQL comparisons with NULL are never true.
        return count(web, "sentTime > 2 AND sentDay = ? AND imagePath = ''", Utils.getToday());
    }

    public int getMmsSentCount(boolean web) {
        return count(web, "sentTime > 2 AND sentDay = ? AND imagePath <> ''", Utils.getToday());
    }

    /**
     * Keeps today's send total.
     */
    public void saveCount(int total) {
        String today = Utils.getToday();
        ContentValues values = new ContentValues();
        values.put("sentDay", today);
        values.put("count", total);
        // The update runs first and the insert only when no row for today exists. DailyCount
        // therefore holds one row per day, and total replaces the day's value rather than adding
        // to it.
        if (db.update("DailyCount", values, "sentDay = ?", new String[] {today}) == 0) {
            db.insert("DailyCount", null, values);
        }
    }

    public boolean hasItems(boolean web) {
        // Counts unsent rows whether they are due or reserved for later, unlike isPending and
        // nextUnsent, which count only due rows.
        return getUnsentCount(web) > 0;
    }

    /**
     * True while unsent rows are due, that is their reserveTime has come.
     */
    public boolean isPending(boolean web) {
        return count(web, "sentTime = 0 AND reserveTime <= ?", String.valueOf(Utils.currentMillis())) > 0;
    }

    /**
     * The oldest unsent row that is due, or null.
     */
    public BatchReportItem nextUnsent(boolean web) {
        // ORDER BY _id takes rows in insertion order, so a job goes out in the order its
        // recipients were listed.
        Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM MsgInfo WHERE sendWebFlag = ? AND sentTime = 0"
                + " AND reserveTime <= ? ORDER BY _id LIMIT 1",
                new String[] {web ? "1" : "0", String.valueOf(Utils.currentMillis())});
        BatchReportItem item = c.moveToFirst() ? readItem(c) : null;
        c.close();
        return item;
    }

    /**
     * Marks the row sent (or failed) today, in the table and in SmsState.bookmarkList.
     */
    public void markSent(long id, boolean sent) {
        // 2 marks a failure. A real send time is far above it, which keeps the two apart in
        // countSuccess and countFail.
        long status = sent ? Utils.currentMillis() : 2L;
        ContentValues values = new ContentValues();
        values.put("sentTime", status);
        values.put("sentDay", Utils.getToday());
        db.update("MsgInfo", values, "_id = ?", new String[] {String.valueOf(id)});
        // Walks every batch looking for the id. failCount grows on each failed call, so marking
        // the same row failed twice counts it twice.
        for (Bookmark batch : SmsState.bookmarkList) {
            for (BatchReportItem item : batch.items) {
                if (item.id == id) {
                    item.status = status;
                    if (!sent) {
                        batch.failCount++;
                    }
                }
            }
        }
    }

    public void deleteUnsent(boolean web) {
        // Only unsent rows go; sent and failed rows stay, so today's counts remain.
        db.delete("MsgInfo", "sendWebFlag = ? AND sentTime = 0", new String[] {web ? "1" : "0"});
        loadBookmarks();
    }

    public void deleteReservedBefore(long time) {
        // Removes sent and unsent rows alike, for both web and phone.
        db.delete("MsgInfo", "reserveTime < ?", new String[] {String.valueOf(time)});
        loadBookmarks();
    }

    public void clearAll() {
        db.delete("MsgInfo", null, null);
        loadBookmarks();
    }

    /**
     * Fills SmsState.bookmarkList with the queued batches, newest first.
     */
    public void loadBookmarks() {
        ArrayList<Bookmark> list = new ArrayList<>();
        Bookmark batch = null;
        // This order makes each batch's rows adjacent: latest reserveTime first, phone rows (flag
        // 0) before web rows at the same time, then insertion order.
        Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM MsgInfo ORDER BY reserveTime DESC, sendWebFlag, _id", null);
        while (c.moveToNext()) {
            boolean web = c.getInt(8) == 1;
            // A new batch starts whenever reserveTime or the flag changes. Two jobs with the same
            // start time and flag therefore merge into one Bookmark, whose title, message and
            // imagePath come from its first row.
            if (batch == null || batch.createdAt != c.getLong(1) || batch.isWeb != web) {
                batch = new Bookmark(c.getLong(1), web, c.getString(2), c.getString(3), c.getString(4));
                list.add(batch);
            }
            batch.add(readItem(c));
        }
        c.close();
        SmsState.bookmarkList = list;
    }

    private BatchReportItem readItem(Cursor c) {
        return new BatchReportItem(c.getLong(0), c.getString(6), c.getString(5), c.getString(3), c.getString(4), c.getLong(7));
    }

    private int count(boolean web, String where, String... args) {
        // The flag always takes the first placeholder: count(true, "sentTime = 2 AND sentDay = ?",
        // today) binds {"1", today} to "sendWebFlag = ? AND sentTime = 2 AND sentDay = ?". where
        // is appended without brackets, so a top-level OR in it would escape the flag filter.
        String[] all = new String[args.length + 1];
        all[0] = web ? "1" : "0";
        System.arraycopy(args, 0, all, 1, args.length);
        return (int) DatabaseUtils.queryNumEntries(db, "MsgInfo", "sendWebFlag = ? AND " + where, all);
    }
}
