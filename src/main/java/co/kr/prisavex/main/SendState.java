/*
 * Shows the account's send status in two modes: phone mode lists the local batches in
 * SmsState.bookmarkList, and web mode lists web_send rows read from the server page by page into
 * SmsState.selectedContacts. A 500 ms timer calls onTick on the UI thread, which hands out pending
 * sends, opens the progress screen and reloads the web list from time to time. Server calls carry
 * an integer tag, and the answers come back through onResult, which passes them on by tag (2 send,
 * 3 saved, 4 report, 5 list page, 6 cancel). refreshAll redraws the counters and the list, then
 * asks for the report of at most one unfinished web batch, guarded by the busy flag. All shared
 * state lives in SmsState statics, so the order of flag changes across these methods matters.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.common.ImageViewEx;
import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;
import app.msgdb.BatchReportItem;
import app.msgdb.Bookmark;
import app.msgdb.SmsMessage;
import app.service.BackgroundService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendState
    extends BaseActivity
{
    /**
     * modePhone and modeWeb are the two values SmsState.sendListMode takes; getCount, getView, the
     * radio buttons and reset_pressed all branch on them.
     */
    final int      modePhone     = 0;
    final int      modeWeb       = 1;
    /**
     * The number of ticks onTick waits before a periodic web reload; at 500 ms per tick, 100 ticks
     * is about 50 seconds.
     */
    final int      refreshLimit  = 100;

    TextView       resetView;
    RadioButton    phoneRadio;
    RadioButton    webRadio;
    RelativeLayout rootLayout;
    ListView       listView;
    TextView       titleView;
    /**
     * Index 0 holds the phone counters and index 1 the web counters; onCreate fills them and
     * refreshCounters writes them.
     */
    TextView[]     successViews = new TextView[] {
                                                null, null
                                            };
    TextView[]     failViews    = new TextView[] {
                                                null, null
                                            };
    TextView[]     waitViews    = new TextView[] {
                                                null, null
                                            };
    TextView[]     todayViews   = new TextView[] {
                                                null, null
                                            };

    /**
     * Set by requestReport and read by handleReportResult; because busy allows only one report
     * request in flight, it always names the batch whose answer is awaited.
     */
    Bookmark       currentBatch = null; // for report loop

    /**
     * Null means no timer is running; startTimer creates one only then, and stopTimer sets it back
     * to null.
     */
    Timer          refreshTimer = null;
    /**
     * True from reloadList until handleSendList runs; it blocks a second reload and the periodic
     * reload in onTick.
     */
    boolean        loading      = false;
    /**
     * Set by handleSendList when any row in the latest response has pending sends; onTick does its
     * periodic reload only while this is true.
     */
    boolean        hasUnsent    = false;
    /**
     * Rows per server page; handleSendList sets it to 0 after a short page, which makes getCount
     * add pageSize / 10 = 0 rows and so hides the "more" row.
     */
    int            pageSize     = 10;
    /**
     * LIMIT offset for requestSendList; reloadList resets it to 0, and a tap on the "more" row
     * sets it to the number of rows already loaded.
     */
    int            pageOffset   = 0;
    WorkListAdapter listAdapter = null;
    int            ticks        = 0;
    int            counter      = 0;
    /**
     * The daily count captured by resumeSending just before saveWebSend; saveWebSend stores it as
     * ppoint and stores baseline minus the current daily count as ppoint_used.
     */
    int            baseline     = 0;
    /**
     * Counts ticks since the last periodic reload and is reset only when that reload happens.
     */
    int            pollCounter  = 0;
    boolean        needsRefresh = false;
    /**
     * Lets keepScreenOn add the window flag once per activity.
     */
    boolean        screenOn     = false;
    float          weight       = 0.0F;
    String         lastMessage  = "";

    boolean         firstRun       = true;
    int             resumeCount    =0;
    /**
     * True while a report request is in flight; requestNextReport does nothing then, and
     * handleReportResult clears it.
     */
    private boolean busy           = false; // report busy
    /**
     * requestNextReport only looks at batches whose retryCount is at most this value, and raises
     * it by one after a sweep that requests nothing.
     */
    private int     sweepIndex     = 0;

    // ==================================================
    private void   requestSendList()
    {
        // Builds one page of this account's web_send rows, newest first, with LIMIT
        // pageOffset,pageSize; only rows with a message id and a type below 3 are read. The answer
        // comes back with tag 5 and handleSendList appends it to selectedContacts.
        String query = "";
        
        // we use a schedule_type '2' as a cancel action
        query = "SELECT user_seq, message_id,  SCHEDULE_TYPE,  phone, " +
                " date_format(send_dt, '%Y-%m-%d %k:%i') as send_day," +
                " send_date, send_cnt, success_cnt, fail_cnt, type, subject, " +
                " message, ppoint_used " +
                " FROM web_send WHERE" +
                " user_seq = " + SmsState.accountInfo.userSeq +
                " AND message_id <> '' AND type < 3 ORDER BY send_date desc limit " + pageOffset + "," + pageSize;

        new ServerRequest().executeSelect(this, 5, query, false);
    }

    // ==================================================
    private void requestReport(Bookmark batch)
    {
        // Remembered so the tag 4 answer in handleReportResult updates this batch.
        currentBatch = batch;

        // requestNextReport only calls this when the batch's done count is below items.size(), so
        // the batch has at least one item here. Copying the batch text and image paths onto the
        // first item lets isMms and hasImages choose the report table.
        BatchReportItem firstItem = currentBatch.items.get(0);
        firstItem.messageBody = currentBatch.text;
        firstItem.imagePaths = currentBatch.imagePaths;
        SmsState.logDebug("reqWebResult message=", firstItem.messageBody);

        String query = "";

        // Both queries sum success and fail counts over the report rows whose RESERVED1 is the
        // user seq, an underscore and the batch's createdAt; MMS or image batches read the MMS
        // report table and the others read the SMS one.
        if (firstItem.isMms() || firstItem.hasImages())
        {
            query = "SELECT SUM(SUCC_COUNT) as SUCC, SUM(FAIL_COUNT) as FAIL FROM SDK_MMS_REPORT WHERE " +
                "RESERVED1 = '" + SmsState.accountInfo.userSeq + "_" + currentBatch.createdAt + "'";
        }
        else
        {
            query = "SELECT SUM(SUCC_COUNT) as SUCC, SUM(FAIL_COUNT) as FAIL FROM SDK_SMS_REPORT WHERE " +
                "RESERVED1 = '" + SmsState.accountInfo.userSeq + "_" + currentBatch.createdAt + "'";
        }
        new ServerRequest().executeSelect(this, 4, query, false);
    }

    // ==================================================
    private void resetSendData()
    {
        // Today's phone success and fail counts are saved before the wipe below, as getToday() +
        // "_" + count, for example the day key followed by "_42".
        int phoneSucc = SmsState.dbStore.countSuccess(false);
        int phoneFail = SmsState.dbStore.countFail(false);
        SmsState.putAppString("SAVED_PHONE_SUCC", Utils.getToday() + "_" + phoneSucc);
        SmsState.putAppString("SAVED_PHONE_FAIL", Utils.getToday() + "_" + phoneFail);

        // The background service is stopped first so it is no longer running when the database is
        // released.
        BackgroundService service = SmsState.backgroundService;
        if (service != null)
        {
            service.stop();
        }

        // isStarting is set, the database is released and initServices reopens it, so clearAll
        // below runs on the reopened store. resetState follows, then a second release.
        SmsState.isStarting = true;
        SmsState.releaseDb();
        SmsState.initServices();

        SmsState.smsActivity.refreshAll(false);

        SmsState.dbStore.clearAll();

        SmsState.resetState();
        SmsState.releaseDb();

        SmsState.mainActivity.refresh();
        // Needed points go to zero, and isSendCountChanged makes the next onTick call
        // refreshAll(true).
        SmsState.saveNeedPoints(0);
        SmsState.isSendCountChanged = true;
    }

    // ----------------------------------------
    private void resumeSending()
    {
        // Called from onCreate when SmsState.isRefreshing is set. The start time is reset and the
        // progress screen opened (which also stops the timer).
        UploadJob one = SmsState.selectionState;
        one.setStartTime(0);

        boolean paused = one.paused;
        openProgress();

        // A paused job only gets retryCount set to its unsent count, and nothing is sent to the
        // server.
        if (paused)
        {                    // pause only
            one.retryCount = one.countUnsent();
        }
        else
        {
            // A new job captures the daily count as baseline and adds its total price to the
            // needed points; saveWebSend then inserts its web_send row, whose tag 3 answer reaches
            // onSendDone.
            baseline = SmsState.accountInfo.dailyCount;
            SmsState.saveNeedPoints(SmsState.getNeedPoints()+one.getTotalPrice());
            saveWebSend();
        }
    }

    // ==================================================
    public void onCancelDone()
    {
        // Tag 6 answer to cancelReservation: the list is reloaded from the first page so the
        // cancelled row shows its new state.
        reloadList();
    }

    // ==================================================
    public void onWebSendResponse(String result)
    {
        // Tag 2 answer to stopSending. onTick stopped the timer before sending, so with items
        // still unsent the timer is restarted and the next tick sends again. With nothing left,
        // the job is saved to the local store and the screen switches to the web list.
        if (SmsState.selectionState.hasUnsentItems()) {
            startTimer();
        } else {
            SmsState.dbStore.saveUpload(SmsState.selectionState);    // a web batch: its report is polled
            switchToWeb();   
        }
    }

    // ==================================================
    private void onSendFinished()
    {
        // Tag 3 answer to saveWebSend. isStopped makes refreshAll return early until resetToPhone
        // clears it, and the job is stored with a start time of 0 before the phone list is
        // redrawn.
        openProgress();
        SmsState.isStopped = true;
        UploadJob job = SmsState.selectionState;
        job.setStartTime(0);
        SmsState.dbStore.saveUpload(job);
        resetToPhone();
    }

    // ==================================================
    final void setSendPending()
    {
        // The next onTick sees finished and either sends the unsent items or switches to the web
        // list. startOrUpload calls this directly when there are no attachments, and
        // UploadDoneCallback calls it after a successful upload.
        SmsState.selectionState.finished = true;
    }

    // ==================================================
    public void onSendDone(String result)
    {
        onSendFinished();
    }

    // ==================================================
    private void handleSendList(String result)
    {
        int idx = 0;
        // Reset for every response, so it reflects only the rows of the latest page, while the
        // rows themselves keep being appended to selectedContacts.
        hasUnsent = false; // unsent list

        try
        {
            int itemCount = 0;
            JSONObject obj = new JSONObject(result);
            JSONArray array = obj.getJSONArray("data");
            if (array.length() > 0)
            {
                for (idx = 0; idx < array.length(); idx++)
                {
                    SmsMessage item = new SmsMessage();

                    obj = array.getJSONObject(idx);

                    // SCHEDULE_TYPE goes into status (cancelReservation writes 2 there), the
                    // formatted send_day into reserveDay, which countToday matches, and
                    // ppoint_used into sentTime, which cancelReservation adds back to pay_point.
                    item.id = Utils.getJsonInt(obj, "user_seq");
                    item.messageId = Utils.getJsonString(obj, "message_id");
                    item.status = Utils.getJsonInt(obj, "SCHEDULE_TYPE");  // cancel
                    item.phone = Utils.getJsonString(obj, "phone");
                    item.reserveDay = Utils.getJsonString(obj, "send_day");
                    item.sentDay = Utils.getJsonString(obj, "send_date");
                    item.totalCount = Utils.getJsonInt(obj, "send_cnt");
                    item.sentCount = Utils.getJsonInt(obj, "success_cnt");
                    item.failCount = Utils.getJsonInt(obj, "fail_cnt");
                    item.msgType = Utils.getJsonInt(obj, "type");
                    item.subject = Utils.getJsonString(obj, "subject");
                    item.message = Utils.getJsonString(obj, "message");
                    item.sentTime = Utils.getJsonInt(obj, "ppoint_used");

                    if (item.hasPending())
                    {
                        hasUnsent = true;
                    }

                    SmsState.selectedContacts.add(item);

                    itemCount++;
                }
            }

            // A short page means the server has no more rows. For example, 7 rows with pageSize 10
            // set pageSize to 0, which removes the "more" row until reloadList sets it back to 10.
            if (itemCount < pageSize)
            {
                pageSize = 0;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // loading is cleared in both cases so later reloads can start.
        loading = false;
        refreshAll(true);
    }

    // ==================================================
    private void handleReportResult(String result)
    {
        // Tag 4 answer to requestReport; only the first row of the answer is read.
        int  succ = 0;
        int  fail = 0;

        try
        {

            JSONObject obj = new JSONObject(result);
            JSONArray array = obj.getJSONArray("data");
            if (array.length() > 0)
            {
                obj = array.getJSONObject(0);

                succ = Utils.getJsonInt(obj, "SUCC");
                fail = Utils.getJsonInt(obj, "FAIL");

                // If either sum comes back as SmsState.noValue, the batch gets retryCount -noValue
                // and a fail count of 0.
                if (succ == SmsState.noValue || fail == SmsState.noValue)
                {
                    currentBatch.retryCount = -SmsState.noValue;
                    currentBatch.failCount = 0;
                }
                else
                {
                    // remaining is the item count minus the reported totals, clamped at 0. For
                    // example, 10 items with 6 successes and 1 failure leave 3; when the totals
                    // equal the item count, retryCount is set to -noValue.
                    currentBatch.reportSucc = succ;
                    currentBatch.remaining = currentBatch.items.size() - (succ + fail);    // the report's counts are the batch's totals
                    currentBatch.failCount = fail;

                    if (currentBatch.remaining < 0)
                    {
                        currentBatch.remaining = 0;
                    }

                    if (succ + fail == currentBatch.items.size())
                    {
                        currentBatch.retryCount = -SmsState.noValue; // finished
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // On bad JSON the current batch is cleared and nothing is updated.
            currentBatch = null;
        }

        // Clearing busy lets the refreshAll below request the next batch's report; passing false
        // skips saving the send count.
        busy = false;
        refreshAll(false);

    }

    // ==================================================
    private void startUpload()
    {
        uploadAttachments();
    }

    // ==================================================
    private void uploadAttachments()
    {
        // A one-element array is shared with UploadTask so the background thread can hand its
        // result code to UploadDoneCallback on the UI thread.
        final int[] result = {0};

        Thread thread = new Thread(new UploadTask(this, result));

        thread.start();
    }

    // ==================================================
    private void requestNextReport()
    {
        // Allows at most one report request at a time. Batches are checked in list order.
        if (busy)
        {
            return;
        }

        busy = true;    // busy

        // The first web batch with retryCount at most sweepIndex and fewer done than items has its
        // retryCount raised and its report requested, and busy stays true until
        // handleReportResult. For example, with sweepIndex 0 a batch at retryCount 0 is requested
        // and moves to 1; the next call skips it, raises sweepIndex to 1, and the call after that
        // asks for it again.
        for (Bookmark batch : SmsState.bookmarkList)
        {
            if (batch.retryCount > sweepIndex)
            {
                continue;
            }

            if (batch.isWeb)
            {
                if ((batch.successCount()+batch.failCount)< batch.items.size())
                {
                    batch.retryCount++;
                    requestReport(batch);
                    return;
                }
            }
        }

        // Reached only when no batch qualified, so the sweep level rises and busy is released.
        sweepIndex++;
        busy = false;
    }

    // ==================================================
    private void updateModeButtons()
    {
        // The reset button is blue in phone mode and grey in web mode, which matches reset_pressed
        // acting only in phone mode.
        if (SmsState.sendListMode == modePhone)
        {
            phoneRadio.setChecked(true);
            webRadio.setChecked(false);
            resetView.setBackgroundColor(getResources().getColor(R.color.blue_dark));
        }
        else
        {
            phoneRadio.setChecked(false);
            webRadio.setChecked(true);
            resetView.setBackgroundColor(getResources().getColor(R.color.colorLtGray1));
        }
    }

    // ==================================================
    private void showHelpDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.dsp_phone_state));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        dialog.setNegativeButton(R.string.dsp_no_more, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Stores the opt-out; onCreate shows this dialog only while HELP_POP_NO_MORE is
                // still 0.
                SmsState.putAppInt("HELP_POP_NO_MORE", 1);
            }
        });

        dialog.show();
    }

    // ==================================================
    private void refreshCounters()
    {
        // Index 0 counts phone sends from the local store, and index 1 counts web sends with
        // countToday over the server rows loaded so far.
        for (int idx = 0; idx < 2; idx++)  // phone/web
        {
            boolean isFull = (idx == 1);

            int succ = 0;

            if (isFull)
            {
                succ = countToday(true);
            }
            else
            {
                succ = SmsState.dbStore.countSuccess(false);
            }

            int fail = 0;
            if (isFull)
            {
                fail = countToday(false);
            }
            else
            {
                fail = SmsState.dbStore.countFail(false);
            }

            // The wait view shows success plus fail.
            waitViews[idx].setText(Utils.formatKilo(succ + fail));

            successViews[idx].setText(Utils.formatKilo(succ));
            failViews[idx].setText(Utils.formatKilo(fail));

            // today limit
            if (SmsState.getLimit(isFull) > 0)
            {
                String total = Utils.formatKilo(SmsState.getLimit(isFull));
                String sent = Utils.formatKilo(succ);
                todayViews[idx].setText(String.format("%s/%s", sent, total));
            }
            else
            {
                todayViews[idx].setText(Utils.formatKilo(succ + fail));
            }
        }
    }

    // ==================================================
    private int countToday(boolean success)
    {
        // Sums sentCount or failCount over the loaded rows whose reserveDay begins with today's
        // date; rows on pages not yet fetched are not counted.
        int result = 0;

        // the server's list holds every web send, also those kept here as web batches
        for (SmsMessage item : SmsState.selectedContacts)
        {
            // "YYYYMMDD" to "YYYY-MM-DD"
            String today = Utils.getToday();
            // Turns getToday's eight digits into the dashed form that the send_day column of
            // requestSendList uses.
            String key = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6, 8);
            if (item.reserveDay.startsWith(key))
            {
                result = result + (success ? item.sentCount : item.failCount);
            }
        }
        return result;
    }

    // ==================================================
    private void keepScreenOn()
    {
        if (screenOn == false)
        {
            screenOn = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ==================================================
    public void onTick()
    {
        // Runs every 500 ms on the UI thread.
        UploadJob job = SmsState.selectionState;
        if (job != null)
        {
            // A finished job with unsent items stops the timer and sends through stopSending.
            // finished stays true because unsent items remain, so once onWebSendResponse restarts
            // the timer the next tick sends again.
            if (job.finished)
            {
                if (job.hasUnsentItems())
                {
                    stopTimer();
                    stopSending();
                    job.finished = job.hasUnsentItems();    // after the last batch its answer switches to the web list
                    return;
                }
                else
                {
                    // A finished job with nothing unsent ends the round: the flag is cleared and
                    // the web list is shown.
                    SmsState.selectionState.finished = false;
                    switchToWeb();
                }
            }
        }

        // The progress screen opens whenever the phone store holds items and no progress view
        // exists. openProgress stops the timer, and the screen's result restarts it through
        // onActivityResult.
        if (SmsState.dbStore.hasItems(false) && SmsState.progressView == null)
        {
            openProgress();
        }

        // After 100 ticks with no load in flight, the web list is reloaded only if the last page
        // had pending sends.
        if (((++pollCounter) >= refreshLimit) && (loading == false))
        {
            if (hasUnsent)       // from server
            {
                pollCounter = 0;
                reloadList();         // load unsent items
                return;
            }
        }

        if (SmsState.isSendCountChanged)
        {
            // The flag is cleared before the redraw so it triggers only one refreshAll(true).
            SmsState.isSendCountChanged = false;
            refreshAll(true);
        }
    }

    // ==================================================
    public void refreshAll(boolean poll)
    {
        // While the store is missing, a wait or search is running, or sending is stopped, nothing
        // below runs: no counters, no report request and no timer restart.
        if (SmsState.dbStore == null)
        {
            return;       // restarting
        }
        if (SmsState.isWaiting)
        {
            return;      // wait
        }
        if (SmsState.isSearching)
        {
            return;
        }
        if (SmsState.isStopped)
        {
            return;
        }

        SmsState.isDirty = false;

        if (poll)
        {
            // isWaiting is held during the count save so a refreshAll reached meanwhile returns
            // early; the saved count is the sum of countSent(false) and countSent(true).
            SmsState.isWaiting = true;
            int phoneCount = SmsState.dbStore.countSent(false)
                    + SmsState.dbStore.countSent(true);
            SmsState.dbStore.saveCount(phoneCount);    // DB 저장
            SmsState.logDebug("SendState", "refreshall");
            needsRefresh = false;
            SmsState.isWaiting = false;
        }

        // The order is counters, title, list redraw, next report request, mode buttons, then
        // startTimer, which does nothing if a timer already runs.
        refreshCounters();
       
        updateTitle();

        listView.invalidateViews();
        
        requestNextReport();   // fire report work
        updateModeButtons();    // web or phone mode  
        
       
        startTimer();
    }

    // ==================================================
    public void reloadList()
    {
        // Only one list load at a time.
        if (loading)
        {
            return;
        }

        loading = true;
        // Paging is reset, and selectedContacts becomes a new empty list, so until the answer
        // arrives the web list shows only the "more" row (0 rows + 10 / 10).
        pageSize = 10;
        pageOffset = 0;
        SmsState.selectedContacts = new ArrayList<SmsMessage>();

        requestSendList();
    }

    // escapes a value for use inside a single-quoted SQL string
    private static String sqlQuote(String value)
    {
        // Null passes through unchanged.
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled and single quotes doubled, for example it's becomes it''s and
        // a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public void saveWebSend()
    {
        // The job's start time is reset before it is read into the message id, so the id is the
        // user seq, an underscore and getStartTime() after that reset.
        UploadJob job = SmsState.selectionState;
        int status = job.getMsgType();
        ServerRequest req = new ServerRequest();
        String text = "";
        // When called from resumeSending, baseline was just set to the daily count, so web is 0
        // unless the daily count changed in between.
        int web = baseline - SmsState.accountInfo.dailyCount;
        String sendDate =   Utils.getNowTimestampKey();
        job.setStartTime(0);
        String msgId =  SmsState.accountInfo.userSeq + "_" + job.getStartTime();

        // send_cnt comes from updateNetCount, type from the job's message type, ppoint from
        // baseline, ppoint_used from web, and message from the escaped job query. The answer
        // arrives with tag 3 and goes to onSendDone.
        text = "INSERT INTO web_send (message_id, user_seq, send_cnt, send_date, type, ppoint, ppoint_used, phone, message) "
                + "VALUES ('"
                + msgId
                + "', '"
                + SmsState.accountInfo.userSeq
                + "', "
                + job.updateNetCount()
                + ",'"
                + sendDate
                + "', "
                + status + "," + baseline + "," + web + ",'"
                + SmsState.accountInfo.phone + "','" + sqlQuote(job.query) + "')";

        req.executeSql(this, 3, text, false);
    }

    // ==================================================
    public void cancelReservation(SmsMessage item)
    {
        // The local row is marked cancelled (2) at once, the same value written to schedule_type
        // below.
        item.status = 2;
        String sql = "";

        ServerRequest req = new ServerRequest();
        String messageId = sqlQuote(item.messageId);
        // msgType 0 deletes the pending row from the SMS send table, and any other type deletes it
        // from the MMS send table, matched by reserved1.
        if (item.msgType == 0)   // sms
        {
            sql = "delete from " + "SDK_SMS_SEND " + " where reserved1 = '" + messageId + "'";
        }
        else               // mms
        {
            sql = "delete from " + "SDK_MMS_SEND " + " where reserved1 = '" + messageId + "'";
        }

        String text =
                "update web_send set schedule_type = " + "2" + " " + " where message_id = '" + messageId + "'";

        // Three statements are joined with semicolons and run as one tag 6 call: the delete, the
        // schedule_type update, and the refund of item.sentTime to the user's pay_point.
        sql = sql + ";" + text;

        // give the used points back
        text = "update sms_user set " + "pay_point" +
            " = " + "pay_point" +
            " + " + item.sentTime + " where " + "user_seq" + " = " + SmsState.accountInfo.userSeq;

        sql = sql + ";" + text;

        req.executeSql(this, 6, sql, false);
    }

    // ==================================================
    public void stopSending()
    {
        // Its tag 2 answer goes to onWebSendResponse.
        new ServerCall().sendSms(this, 2, false);
    }

    // ==================================================
    public void openDetail(Bookmark batch, SmsMessage item)
    {
        // Details reach PhoneState through SmsState statics. Phone rows pass only a batch and web
        // rows only an item, so the other is null.
        SmsState.targetContact = item;
        SmsState.currentBookmark = batch;

        Intent intent = new Intent(this, PhoneState.class);
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dsp_error_code", "0");
        startActivity(intent);
    }

    // ==================================================
    public void startOrUpload()
    {
        // Attachments are uploaded on a background thread first, and the send is marked pending
        // only after a successful upload; a job without files is marked pending right away.
        if (SmsState.selectionState.getFileCount() > 0)
        {
            startUpload();
        }
        else
        {
            setSendPending();
        }
    }

    // ==================================================
    public void openProgress()
    {
        // The timer is stopped even when the progress screen is already open. Request code 100
        // makes onActivityResult call refreshAll(true), which restarts the timer.
        stopTimer();
        if (SmsState.progressView != null)
        {
            return;
        }
        Intent intent = new Intent(this, SmsProgress.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 100);
    }

    // ==================================================
    public void startTimer()
    {
        // Also skipped after onDestroy, so a server answer that comes in late does not start
        // ticks.
        if (refreshTimer != null || isDestroyed())    // an answer that comes after the screen is closed starts none
        {
            return;
        }

        refreshTimer = new Timer();
        // The first tick runs at once, then one every 500 ms. TimerTask runs on the timer's
        // thread, so onTick is posted to the UI thread and all view and state access stays there.
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        onTick();
                    }
                });
            }
        }, 0, 500);
    }

    // ==================================================
    public void stopTimer()
    {
        // The field is set to null so startTimer can create a new timer.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    // ==================================================
    public void switchToWeb()
    {
        // Shows the finished state on the progress screen, clears isStopped so refreshAll works
        // again, then loads the first web page.
        SmsState.progressView.showWebDone();
        SmsState.isStopped = false;
        SmsState.smsActivity.refreshAll(true);
        SmsState.sendListMode = modeWeb;
        reloadList();
    }

    // ==================================================
    public void resetToPhone()
    {
        // Clears isStopped before refreshAll(true), which would otherwise return at once.
        SmsState.isStopped = false;
        SmsState.smsActivity.refreshAll(true);
        SmsState.sendListMode = modePhone;
        refreshAll(true);
    }

    // ==================================================
    @Override
    protected void onResult(int tag, String data)
    {
        // Tags match the numbers passed to ServerRequest and ServerCall elsewhere in this class;
        // unknown tags are ignored.
        switch (tag)
        {
            case 2: // send sms
                onWebSendResponse(data);
                break;
            case 3: // save to web
                onSendDone(data);
                break;
            case 4:  // result
                handleReportResult(data);
                break;
            case 5:  // list items
                handleSendList(data);
                break;
            case 6:
                onCancelDone();
                break;
        }
    }

    // ==================================================
    public void btn_prev_pressed(View target)
    {
        finish();
    }

    // ==================================================
    public void btn_settings_pressed(View target)
    {
        Intent intent = new Intent(this, EnvSettings.class);
        startActivityForResult(intent, 10);
    }

    // ==================================================
    public void exit_pressed(View target)
    {
        onBackPressed();
    }

    // ==================================================
    public void list_kind_pressed(View target)
    {
    }

    // ==================================================
    public void rb_phone_pressed(View target)
    {
        // false skips the count save and only redraws in the new mode.
        SmsState.sendListMode = modePhone;
        refreshAll(false);
    }

    // ==================================================
    public void rb_web_pressed(View target)
    {
        SmsState.sendListMode = modeWeb;
        refreshAll(false);
    }

    public void confirmCancel(SmsMessage item)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("예약 취소");

        // The reservation time shown comes from the row's sentDay.
        dialog.setMessage(Utils.formatTimestamp(item.sentDay) + "에 예약한 웹 메시지에 대하여 취소하시겠습니까?");

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                cancelReservation(item);
            }
        });

        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        dialog.show();
    }

    // ==================================================

    public void reset_pressed(View target)
    {
        // Reset is only offered for the phone list.
        if (SmsState.sendListMode == modePhone)
        {
            confirmReset();
        }
    }

    // ==================================================
    public void confirmReset()
    {
        // isStarting is set as soon as the dialog opens, before the user chooses.
        SmsState.isStarting = true;

        Resources res = getResources();
        String title = res.getString(R.string.ask_reset);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(title).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                resetSendData();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        dialog.show();
    }

    // ==================================================
    public class WorkListAdapter
        extends BaseAdapter
    {
        private Context context;

        public WorkListAdapter(Context ctx)
        {
            context = ctx;
        }

        @Override
        public int getCount()
        {
            // Phone mode shows one row per bookmark. Web mode shows the loaded rows plus pageSize
            // / 10, which is 1 while pageSize is 10 and 0 after a short page; that extra row sits
            // at index selectedContacts.size() and acts as "more".
            if (SmsState.sendListMode == modePhone)
            {
                return SmsState.bookmarkList.size();
            }
            else
            {
                return SmsState.selectedContacts.size() + (pageSize / 10);  // +1 if available
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ItemHolder holder = null;

            // Views are recycled, so the holder and its listeners are created once per view; the
            // listeners read holder.position at click time, and position is set on every bind.
            if (view == null)
            {
                view = LayoutInflater.from(context).inflate(R.layout.work_list_item, null);

                holder = new ItemHolder();
                holder.position = position;
                holder.listLayout = view.findViewById(R.id.ll_list);
                holder.moreText = view.findViewById(R.id.tv_more);

                holder.rowLayout = view.findViewById(R.id.work_list_row);
                holder.rowLayout.setTag(holder);
                holder.rowLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View target)
                    {
                        // isWaiting keeps refreshAll from running while the tap is handled.
                        SmsState.isWaiting = true;
                        int rowPosition = ((ItemHolder) target.getTag()).position;

                        if (SmsState.sendListMode == modeWeb)
                        {
                            // A tap on the "more" row requests the next page, starting after the
                            // rows already loaded.
                            if (rowPosition == SmsState.selectedContacts.size())
                            {
                                pageOffset = SmsState.selectedContacts.size();
                                SmsState.isWaiting = false;
                                requestSendList(); // list another items
                                return;
                            }

                            SmsMessage item = SmsState.selectedContacts.get(rowPosition);
                            openDetail(null, item);
                        }
                        else
                        {
                            Bookmark batch = SmsState.bookmarkList.get(rowPosition);
                            openDetail(batch, null);
                        }

                        SmsState.isWaiting = false;
                    }
                });

                holder.imagesLayout = view.findViewById(R.id.ll_imgs);
                holder.imagesLayout.setTag(holder);
                holder.messageText = view.findViewById(R.id.text_message_or_phone);
                holder.messageText.setTag(holder);

                holder.cancelText = view.findViewById(R.id.tv_reserve);
                holder.cancelText.setTag(holder);
                holder.cancelText.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View target)
                    {
                        int rowPosition = ((ItemHolder) target.getTag()).position;
                        // Acts only on loaded web rows that are still scheduled; phone rows keep
                        // this view hidden.
                        if (rowPosition < SmsState.selectedContacts.size())
                        {
                            SmsMessage item = SmsState.selectedContacts.get(rowPosition);
                            if (item.isScheduled())
                            {
                                confirmCancel(item);
                            }
                        }
                    }
                });

                holder.reserveText = view.findViewById(R.id.text_reserve);
                holder.reserveText.setTag(holder);

                holder.stateText = view.findViewById(R.id.text_state);
                holder.stateText.setTag(holder);

                holder.countText = view.findViewById(R.id.text_count);
                holder.countText.setTag(holder);

                holder.imageViews[0] = view.findViewById(R.id.iv_image1);
                holder.imageViews[0].setTag(holder);

                holder.imageViews[1] = view.findViewById(R.id.iv_image2);
                holder.imageViews[1].setTag(holder);

                holder.imageViews[2] = view.findViewById(R.id.iv_image3);
                holder.imageViews[2].setTag(holder);

                view.setTag(holder);
            }
            else
            {
                holder = (ItemHolder) view.getTag();
            }

            // show all
            holder.reserveText.setVisibility(View.VISIBLE);
            // Visibility is reset on every bind because a recycled view can carry the state of its
            // previous row.
            holder.stateText.setVisibility(View.VISIBLE);
            holder.countText.setVisibility(View.VISIBLE);
            holder.imagesLayout.setVisibility(View.GONE);

            holder.position = position;

            if (SmsState.sendListMode == modePhone)
            {
                holder.cancelText.setVisibility(View.GONE);
                holder.moreText.setVisibility(View.INVISIBLE);
                holder.listLayout.setVisibility(android.view.View.VISIBLE);

                Bookmark batch = SmsState.bookmarkList.get(position);
                bindBatchRow(holder, batch); // batch row
            }
            else  // webs
            {
                // This index is one past the loaded rows, so it is the "more" row.
                if (position == SmsState.selectedContacts.size()) // more items
                {
                    holder.moreText.setVisibility(View.VISIBLE);
                    holder.listLayout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    holder.moreText.setVisibility(View.INVISIBLE);
                    holder.listLayout.setVisibility(android.view.View.VISIBLE);

                    SmsMessage item = SmsState.selectedContacts.get(position);
                    bindItemRow(holder, item);
                }
            }

            return view;
        }
    }

    // ==================================================
    public static class ItemHolder
    {
        /**
         * Updated on every bind so the click listeners act on the row now shown.
         */
        int            position;
        LinearLayout   listLayout;
        LinearLayout   imagesLayout;
        TextView       messageText;
        TextView       reserveText;
        TextView       stateText;
        TextView       countText;
        TextView       cancelText;
        FrameLayout    rowLayout;
        ImageViewEx[]  imageViews = new ImageViewEx[]
        {
          null,null,null  
        };
        TextView       moreText;
    }

    // ==================================================
    public void bindBatchRow(ItemHolder holder, Bookmark batch)
    {
        String name = "";

        // Phone batches get a white background; web batches keep the row's current background.
        if (batch.isWeb)
        {
            name += "(웹)";
        }
        else
        {
            name += "(폰)";
            holder.rowLayout.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
        }

        if (!batch.title.isEmpty())
        {
            name += batch.title;
        }
        else
        {
            // Without a title, the first two non-empty lines of the text are joined with a space,
            // for example "Hi\r\n\nSale\nBye" becomes "Hi Sale".
            String[] lines = batch.text.split("[\r\n]+");
            if (lines.length >= 1)
            {
                name += lines[0] + " " + (lines.length > 1 ? lines[1] : "");
            }
            else
            {
                name += "";

            }
        }

        holder.messageText.setText(name);
        // Total is success plus pending plus fail, then success and fail.
        name = String.format(getResources().getString(R.string.send_list_format),
                batch.successCount() + batch.pendingCount() + batch.failCount,
                batch.successCount(), batch.failCount);

        holder.countText.setText(name);
        holder.reserveText.setText(Utils.formatMessageTime(batch.createdAt));

        if (batch.isWeb)
        {
            holder.stateText.setText("웹");
        }
        else
        {
            holder.stateText.setText("");
        }

        String images = batch.imagePaths;
        for (int idx = 0; idx < 3; idx++)
        {
            // All three image views are cleared first, so a recycled row shows no old images.
            holder.imageViews[idx].setImageBitmap(null); // reset
        }

        if (images == null || images.equals(""))
        {
           holder.imagesLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.imagesLayout.setVisibility(View.VISIBLE);
            // imagePaths is comma separated, and each path is loaded into the image view with the
            // same index.
            String[] pathes = images.split(",");
            for (int idx = 0; idx < pathes.length; idx++)
            {
                holder.imageViews[idx].setImageBitmap(Utils.loadBitmapSized(pathes[idx], true));
            }
        }
    }

    // ==================================================
    public void updateTitle()
    {
        String name = getResources().getString(R.string.send_list) +
                "(" + SmsState.accountInfo.phone + ")";

        titleView.setText(name);

        int color;
        // The title colour is always ProcStateNone.
        color = getResources().getColor(R.color.ProcStateNone);

        titleView.setTextColor(color);
    }

    // ==================================================
    public void bindItemRow(ItemHolder holder, SmsMessage item)
    {
        // A null item is drawn in the "more" row style.
        if (item == null)
        {
            holder.rowLayout.setBackgroundColor(Color.rgb(0xFF, 0xF0, 0xF0));
            holder.messageText.setText("                      + 더보기");
            holder.countText.setText("");
            holder.reserveText.setText("");
            holder.stateText.setText("");
            holder.imagesLayout.setVisibility(View.GONE);
            holder.cancelText.setVisibility(View.GONE);
        }
        else
        {
            holder.rowLayout.setBackgroundColor(Color.rgb(0xEB, 0xF0, 0xFF));

            String messageName = "";  // message or phone
            messageName += "(웹)";

            if (!item.subject.isEmpty())
            {
                messageName += item.subject;
            }
            else
            {
                String[] lines = item.message.split("[\r\n]+");
                if (lines.length >= 1)
                {
                    messageName += lines[0] + " " + (lines.length > 1 ? lines[1] : "");
                }
                else
                {
                    messageName += "";

                }
            }
            holder.messageText.setText(messageName);

            // Scheduled rows show a touch-to-cancel label (the cancel listener acts only on
            // these), due rows a sent label and done rows a cancelled label; all other rows hide
            // the label.
            if (item.isScheduled())
            {
                holder.cancelText.setVisibility(View.VISIBLE);
                String text = "[예약] " + Utils.formatTimestamp(item.sentDay) + "    [취소시 터치]";
                holder.cancelText.setText(text);
            }
            else if (item.isDueNow())
            {
                holder.cancelText.setVisibility(View.VISIBLE);
                String text = "[예약] " + Utils.formatTimestamp(item.sentDay) + "    [발송완료]";
                holder.cancelText.setText(text);
            }
            else if (item.isDone())
            {
                holder.cancelText.setVisibility(View.VISIBLE);
                String text = "[예약 취소됨] " + Utils.formatTimestamp(item.sentDay);
                holder.cancelText.setText(text);
            }
            else
            {
                holder.cancelText.setVisibility(View.GONE);
            }

            messageName = String.format(getResources().getString(R.string.send_list_format),
                    item.totalCount, item.sentCount, item.failCount);

            holder.countText.setText(messageName);
            holder.reserveText.setText(Utils.formatTimestamp(item.sentDay));

            // 0, 1 and 2 are labelled as short, long and MMS web messages, the same 0 that
            // cancelReservation treats as SMS.
            switch (item.msgType)
            {
                case 0:
                    holder.stateText.setText("웹 단문");
                    break;
                case 1:
                    holder.stateText.setText("웹 장문");
                    break;
                case 2:
                    holder.stateText.setText("웹 MMS");
                    break;
                default:
                    holder.stateText.setText("웹 ");
                    break;
            }

            holder.imagesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is settings and 100 the progress screen, which also redraws and restarts the
        // timer. Any other code returns before the service refresh.
        switch (requestCode)
        {
            case 10:   // setting
                break;
            case 100:    // progress
                refreshAll(true);
                break;
            default:
                return;
        }

        // RESULT_OK from either screen refreshes the background service.
        if (resultCode == RESULT_OK)
        {
            if (SmsState.backgroundService != null)
            {
                SmsState.backgroundService.refresh();
            }
        }
    }

    // ==================================================
    @Override
    public void onBackPressed()
    {
        // In landscape, the first back press only clears the landscape flag.
        if (SmsState.isLandscape)
        {
            SmsState.isLandscape = !SmsState.isLandscape;
        }
        else
        {
            finish();
        }
    }

    // ==================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Other code reaches this screen through SmsState.sendState, which onResume sets again and
        // onDestroy clears.
        SmsState.sendState = this;
        SmsState.setAppContext(this);
        keepScreenOn();

        SmsState.logDebug("SendState", "onCreate");

        setContentView(R.layout.send_state);

        resetView = findViewById(R.id.tv_reset);
        phoneRadio = findViewById(R.id.rb_phone);
        webRadio = findViewById(R.id.rb_web);
        rootLayout = findViewById(R.id.rl_view);
        listView = findViewById(android.R.id.list);

        titleView = findViewById(R.id.tv_title);

        successViews[0] = findViewById(R.id.tv_success1);
        failViews[0]    = findViewById(R.id.tv_fail1);
        waitViews[0]    = findViewById(R.id.tv_send_wait1);
        todayViews[0]   = findViewById(R.id.tv_send_today1);

        successViews[1] = findViewById(R.id.tv_success2);
        failViews[1]    = findViewById(R.id.tv_fail2);
        waitViews[1]    = findViewById(R.id.tv_send_wait2);
        todayViews[1]   = findViewById(R.id.tv_send_today2);

        if (listAdapter == null)
        {
            listAdapter = new WorkListAdapter(this);
            listView.setAdapter(listAdapter);
        }

        if (firstRun)
        {
            firstRun = false;
            SmsState.cleanOldData();
        }

        // The first list load and the timer start together, and the help dialog shows unless the
        // user opted out.
        reloadList();
        startTimer();

        if (SmsState.getPrefInt("HELP_POP_NO_MORE", 0) == 0)
        {
            showHelpDialog();
        }

        // After a restart, the saved job is resumed once and the flag is cleared.
        if (SmsState.isRefreshing)//restart
        {
            SmsState.isRefreshing = false;
            resumeSending();
        }
    }

    // ==================================================
    @Override
    public void onDestroy()
    {
        resumeCount = 0;
        SmsState.logDebug("sendState", "onDestroy");
        // The timer is stopped before the static reference is cleared so no tick runs against a
        // destroyed screen.
        stopTimer();

        SmsState.sendState = null;
        super.onDestroy();
    }

    // ==================================================
    @Override
    protected void onPause()
    {
        super.onPause();
        Global.onBackground();
    }

    // ==================================================
    @Override
    protected void onResume()
    {
        SmsState.setAppContext(this);
        super.onResume();
        Global.onForeground();

        SmsState.setAppContext(this);
        SmsState.sendState = this;
        updateTitle();
        
        SmsState.logDebug("SendState", "onResume");

        // Restarts the timer that onStop stopped; this does nothing if one already runs.
        startTimer();
        resumeCount++;
        keepScreenOn();
    }

    // ==================================================
    @Override
    protected void onStop()
    {
        resumeCount = 0;
        SmsState.logDebug("SendState", "onStop");
        super.onStop();
        stopTimer();
    }
}
