/*
 * Robolectric tests of the result screens: sends are seeded into the backend's web_send and
 * web_send_detail tables or queued as a local phone batch, SendState's list is opened from the
 * compose screen, and a row's click opens PhoneState. Its per-recipient rows, the copy to the
 * clipboard, the save as a group and the save as a file are then checked against the screen, the
 * clipboard and the database. PhoneState reads the SmsState statics targetContact and
 * currentBookmark, which the list normally sets; one test sets them by hand. The tall h900dp
 * screen lets enough rows be laid out that row() can find them by position.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;
import app.msgdb.SmsMessage;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job: watch the results of a send in SendState and PhoneState, copy the recipients or save them as a group or a file. */
@Config(qualifiers = "h900dp")
public class WatchResultsTest extends AppTestBase {

    @Test
    public void webSendDetailListsResultsCopiesNumbersAndSavesGroup() throws Exception {
        startApp();
        int user = SmsState.accountInfo.userSeq;
        // The message id is the user's seq and the current time joined by an underscore, the same
        // shape as '77_1' below.
        String msgId = user + "_" + Utils.currentMillis();
        sql("INSERT INTO web_send (message_id, user_seq, phone, send_date, send_cnt, success_cnt, fail_cnt, type, message)"
                + " VALUES (?, ?, ?, ?, 3, 2, 1, 0, ?)", msgId, "" + user, PHONE, Utils.getNowTimestampKey(), "모임 안내\n내일 7시");
        // Each row gives dest phone, name, succ_flag, fail_flag and fail_code: two successes and
        // one failure with code 2107, matching the counts 3, 2 and 1 of the web_send row above.
        String[][] rows = {{"01011112222", "김하나", "1", "0", "0"}, {"01033334444", "이두리", "1", "0", "0"},
            {"01055556666", "박세나", "0", "1", "2107"}};
        for (String[] r : rows)
            sql("INSERT INTO web_send_detail (message_id, dest_phone, dest_name, succ_flag, fail_flag, fail_code)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", msgId, r[0], r[1], r[2], r[3], r[4]);
        SMSActivity sms = openCompose();
        click(sms, R.id.btn_send_state);
        SendState state = next(sms, SendState.class);
        click(state, R.id.rb_web);
        View row = row(state, 0);
        // A web send's row is prefixed with (웹), and the message's line break shows as a space.
        assertEquals("(웹)모임 안내 내일 7시", text(row, R.id.text_message_or_phone));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        waitFor(() -> SmsState.targetContact.recipients.size() == 3);
        assertEquals("모임 안내\n내일 7시", text(detail.getWindow().getDecorView(), R.id.tv_content));
        // The first recipient is list child 1, not child 0, and rows are numbered from 1.
        assertEquals("1. 01011112222 김하나 성공", rowText(row(detail, 1)));
        assertEquals("3. 01055556666 박세나 실패", rowText(row(detail, 3)));

        press(detail, "번호 복사");
        // One line per recipient in row order, failures included: name, space, number, space,
        // newline.
        assertEquals("김하나 01011112222 \n이두리 01033334444 \n박세나 01055556666 \n", clipboard());

        press(detail, "그룹으로 저장");
        type("모임");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> detail.messageText.getVisibility() == View.VISIBLE);
        assertEquals("모임의 그룹명으로 서버저장되었습니다.", detail.messageText.getText().toString());
        // row(String) gives the single result row's columns joined by '|'; phone_cnt is 2 because
        // only the two successful numbers are saved.
        assertEquals(user + "|2", row("SELECT user_seq, phone_cnt FROM sms_group WHERE group_name = '모임'"));     // the failed number is left out
        press(detail, "그룹으로 저장");    // a name already used is refused
        type("모임");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The second save with the same name ends at this toast.
        assertEquals(detail.getString(R.string.group_exist_already), ShadowToast.getTextOfLatestToast());
    }

    /** The admin opens a managed user's send with error codes (as WebSendList does) and saves it under that user. */
    @Test
    public void managedUsersSendShowsErrorCodesAndSavesUnderTheirAccount() throws Exception {
        startApp();
        sql("INSERT INTO web_send_detail (message_id, dest_phone, dest_name, succ_flag, fail_flag, fail_code)"
                + " VALUES ('77_1', '01011112222', '김하나', 1, 0, 0), ('77_1', '01055556666', '박세나', 0, 1, 2107)");
        // Only the fields the detail screen reads are set; id 77 becomes the saved group's
        // user_seq, as '77|1' below shows.
        SmsMessage send = new SmsMessage();    // a web_send row as WebSendList.parseResponse keeps it
        send.id = 77;
        send.messageId = "77_1";
        send.phone = "01099998888";
        send.message = "안내";
        send.totalCount = 2;
        SmsState.targetContact = send;
        SmsState.currentBookmark = null;
        // With dsp_error_code set to "1", a failed row shows the reason for code 2107 (착신번호오류)
        // where the first test shows 실패.
        PhoneState detail = Robolectric.buildActivity(PhoneState.class,
                new Intent(app, PhoneState.class).putExtra("dsp_error_code", "1")).setup().get();
        assertEquals("2. 01055556666 박세나 착신번호오류", rowText(row(detail, 2)));

        press(detail, "그룹으로 저장");
        type("모임");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> detail.messageText.getVisibility() == View.VISIBLE);
        // For a managed user the group name gets the mgr_ prefix, and the message names that
        // user's phone.
        assertEquals("해당 사용자(01099998888)의 'mgr_모임' 그룹명으로 서버저장되었습니다.", detail.messageText.getText().toString());
        // phone_cnt is 1: of the two detail rows only the successful one is saved.
        assertEquals("77|1", row("SELECT user_seq, phone_cnt FROM sms_group WHERE group_name = 'mgr_모임'"));
    }

    @Test
    public void phoneBatchDetailShowsSentRowsCopiesAndSavesFile() throws Exception {
        startApp();
        // queue stores a two-number batch locally; the wait holds until countSuccess(false)
        // reports both numbers.
        queue("01011112222", "01033334444");
        waitFor(() -> SmsState.dbStore.countSuccess(false) == 2);
        SMSActivity sms = openCompose();
        click(sms, R.id.btn_send_state);
        SendState state = next(sms, SendState.class);
        click(state, R.id.rb_phone);
        View row = row(state, 0);
        assertEquals("전체 2건 / 성공 2건 / 실패 0건", text(row, R.id.text_count));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        // The names come from queue, which calls the i-th number's owner 사람 followed by i.
        assertEquals("1. 01011112222 사람0 발송", rowText(row(detail, 1)));
        // Called directly, buildCopyText(false) gives a semicolon table with a header line, not
        // the name-and-number lines that 번호 복사 gave above.
        detail.buildCopyText(false);
        assertEquals("번호; 전화번호; 이름; 결과\n1; 사람0 ; 01011112222 ; 발송; \n2; 사람1 ; 01033334444 ; 발송; \n", clipboard());

        press(detail, "파일로 저장");
        type("batch");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The file goes to the public Documents folder under the typed name plus .txt, one "name
        // number" line per recipient, each ending in CRLF.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "batch.txt");
        assertEquals("사람0 01011112222\r\n사람1 01033334444\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** A web MMS is kept as a web batch of the phone's list: its counts and each row's result come from SDK_MMS_REPORT. */
    @Test
    public void webBatchReportsArePolledFromMmsReport() throws Exception {
        sql("UPDATE sms_user SET auth_flag = 1");    // identity checked; web send agreed before
        // With WebAgree and the two help flags set to 1, pressing rb_web below opens no agreement
        // or help screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("WebAgree", 1).putInt("WEB_HELP_NO_MORE", 1).putInt("NOT_VIEW_WIFI_HELP", 1).commit();
        SMSActivity sms = openCompose();
        click(sms, R.id.rb_web);
        sms.addImage(Uri.fromFile(jpeg()));    // picked
        // One of the two numbers is a landline; the gateway succeeds only for mobile numbers,
        // which gives the 1 success and 1 failure checked below.
        compose(sms, "공지 문자", "0212345", "01011112222");
        press(sms, "웹 발송");
        returnTo(press(next(sms, WebOption.class), "즉시발송"), sms);
        SendState state = next(sms, SendState.class);
        SmsProgress progress = next(state, SmsProgress.class);
        // Two report rows, because the gateway writes one SDK_MMS_REPORT row per recipient.
        waitFor(() -> progress.finished && "2".equals(row("SELECT count(*) FROM SDK_MMS_REPORT")));     // sent, and the gateway has reported
        state.btn_prev_pressed(null);
        close(state);
        click(sms, R.id.btn_send_state);      // the send list opened again later
        state = next(sms, SendState.class);
        click(state, R.id.rb_phone);
        // The reopened list must first take the counts polled from SDK_MMS_REPORT into its first
        // bookmark.
        waitFor(() -> SmsState.bookmarkList.get(0).reportSucc == 1 && SmsState.bookmarkList.get(0).failCount == 1);
        View row = row(state, 0);
        assertEquals("(웹)공지 문자 ", text(row, R.id.text_message_or_phone));
        assertEquals("전체 2건 / 성공 1건 / 실패 1건", text(row, R.id.text_count));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        // Status 2 on the second item is what this row shows as 실패 below.
        waitFor(() -> SmsState.currentBookmark.items.get(1).status == 2);
        assertEquals("1. 01011112222  발송", rowText(row(detail, 1)));
        assertEquals("2. 0212345  실패", rowText(row(detail, 2)));
        assertEquals(2, SmsState.dbStore.getUnsentCount(true));      // the phone does not send them again
    }

    /** Queues a phone batch as SendState.onSendFinished does. */
    private static void queue(String... numbers) {
        // The items are added to the pending list of the shared selection job, and its start time
        // is set to 0 before saveUpload stores the job.
        UploadJob job = SmsState.selectionState;
        job.query = "공지 문자";
        for (int i = 0; i < numbers.length; i++) {
            MessageItem item = new MessageItem();
            item.name = "사람" + i;
            item.number = numbers[i];
            job.pending.add(item);
        }
        job.setStartTime(0);
        SmsState.dbStore.saveUpload(job);
    }

    /** The list row at the position once the list has drawn it. */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Only rows the ListView has laid out are its children, so this waits for layout; it never
        // scrolls, so a position below the screen never turns up.
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String rowText(View row) {
        // tv_1 and tv_2 are joined with no space, tv_3 and tv_4 follow after single spaces, and
        // the result is trimmed; an empty name leaves the double space seen in the web batch rows.
        return (text(row, R.id.tv_1) + text(row, R.id.tv_2) + " " + text(row, R.id.tv_3) + " " + text(row, R.id.tv_4)).trim();
    }

    private static String clipboard() {
        ClipboardManager clip = (ClipboardManager) SmsState.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip gives null if nothing was copied, so this would throw rather than return
        // an empty string.
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
