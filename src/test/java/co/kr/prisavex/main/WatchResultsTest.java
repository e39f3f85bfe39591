package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;
import app.msgdb.SmsMessage;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Job: watch the results of a send in SendState and PhoneState, copy the recipients or save them as a group or a file. */
@Config(qualifiers = "h900dp")
public class WatchResultsTest extends AppTestBase {

    @Test
    public void webSendDetailListsResultsCopiesNumbersAndSavesGroup() throws Exception {
        startApp();
        int user = SmsState.accountInfo.dailyLimit;
        String msgId = user + "_" + Utils.currentMillis();
        try (Connection db = StubServer.connect()) {
            sql(db, "INSERT INTO web_send (message_id, user_seq, phone, send_date, send_cnt, success_cnt, fail_cnt, type, message)"
                    + " VALUES (?, ?, ?, ?, 3, 2, 1, 0, ?)", msgId, "" + user, PHONE, Utils.getNowTimestampKey(), "모임 안내\n내일 7시");
            String[][] rows = {{"01011112222", "김하나", "1", "0", "0"}, {"01033334444", "이두리", "1", "0", "0"},
                {"01055556666", "박세나", "0", "1", "2107"}};
            for (String[] r : rows)
                sql(db, "INSERT INTO web_send_detail (message_id, dest_phone, dest_name, succ_flag, fail_flag, fail_code)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", msgId, r[0], r[1], r[2], r[3], r[4]);
        }
        click(main, R.id.btn_sms);
        SMSActivity sms = next(main, SMSActivity.class);
        click(sms, R.id.btn_send_state);
        SendState state = next(sms, SendState.class);
        click(state, R.id.rb_web);
        View row = row(state, 0);
        assertEquals("(웹)모임 안내 내일 7시", text(row, R.id.text_message_or_phone));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        waitFor(() -> SmsState.targetContact.recipients.size() == 3);
        assertEquals("모임 안내\n내일 7시", text(detail.getWindow().getDecorView(), R.id.tv_content));
        assertEquals("1. 01011112222 김하나 성공", rowText(row(detail, 1)));
        assertEquals("3. 01055556666 박세나 실패", rowText(row(detail, 3)));

        clickText(detail, "번호 복사");
        assertEquals("김하나 01011112222 \n이두리 01033334444 \n박세나 01055556666 \n", clipboard());

        clickText(detail, "그룹으로 저장");
        answerDialog("모임");
        waitFor(() -> detail.messageText.getVisibility() == View.VISIBLE);
        assertEquals("모임의 그룹명으로 서버저장되었습니다.", detail.messageText.getText().toString());
        try (Connection db = StubServer.connect(); ResultSet r = db.createStatement().executeQuery(
                "SELECT user_seq, phone_cnt FROM sms_group WHERE group_name = '모임'")) {
            assertTrue(r.next());
            assertEquals(user, r.getInt(1));
            assertEquals(2, r.getInt(2));     // the failed number is left out
        }
        clickText(detail, "그룹으로 저장");    // a name already used is refused
        answerDialog("모임");
        assertEquals(detail.getString(R.string.group_exist_already), ShadowToast.getTextOfLatestToast());
    }

    /** The admin opens a managed user's send with error codes (as WebSendList does) and saves it under that user. */
    @Test
    public void managedUsersSendShowsErrorCodesAndSavesUnderTheirAccount() throws Exception {
        startApp();
        try (Connection db = StubServer.connect()) {
            sql(db, "INSERT INTO web_send_detail (message_id, dest_phone, dest_name, succ_flag, fail_flag, fail_code)"
                    + " VALUES ('77_1', '01011112222', '김하나', 1, 0, 0), ('77_1', '01055556666', '박세나', 0, 1, 2107)");
        }
        SmsMessage send = new SmsMessage();    // a web_send row as WebSendList.parseResponse keeps it
        send.id = 77;
        send.title = "77_1";
        send.message = "01099998888";
        send.userPhone = "안내";
        send.totalCount = 2;
        SmsState.targetContact = send;
        SmsState.currentBookmark = null;
        PhoneState detail = Robolectric.buildActivity(PhoneState.class,
                new Intent(app, PhoneState.class).putExtra("dsp_error_code", "1")).setup().get();
        assertEquals("2. 01055556666 박세나 착신번호오류", rowText(row(detail, 2)));

        clickText(detail, "그룹으로 저장");
        answerDialog("모임");
        waitFor(() -> detail.messageText.getVisibility() == View.VISIBLE);
        assertEquals("해당 사용자(01099998888)의 'mgr_모임' 그룹명으로 서버저장되었습니다.", detail.messageText.getText().toString());
        try (Connection db = StubServer.connect(); ResultSet r = db.createStatement().executeQuery(
                "SELECT user_seq, phone_cnt FROM sms_group WHERE group_name = 'mgr_모임'")) {
            assertTrue(r.next());
            assertEquals(77, r.getInt(1));
            assertEquals(1, r.getInt(2));
        }
    }

    @Test
    public void phoneBatchDetailShowsSentRowsCopiesAndSavesFile() throws Exception {
        startApp();
        queue("01011112222", "01033334444");
        waitFor(() -> SmsState.dbStore.countSuccess(false) == 2);
        click(main, R.id.btn_sms);
        SMSActivity sms = next(main, SMSActivity.class);
        click(sms, R.id.btn_send_state);
        SendState state = next(sms, SendState.class);
        click(state, R.id.rb_phone);
        View row = row(state, 0);
        assertEquals("전체 2건 / 성공 2건 / 실패 0건", text(row, R.id.text_count));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        assertEquals("1. 01011112222 사람0 발송", rowText(row(detail, 1)));
        detail.buildCopyText(false);
        assertEquals("번호; 전화번호; 이름; 결과\n1; 사람0 ; 01011112222 ; 발송; \n2; 사람1 ; 01033334444 ; 발송; \n", clipboard());

        clickText(detail, "파일로 저장");
        answerDialog("batch");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "batch.txt");
        assertEquals("사람0 01011112222\r\n사람1 01033334444\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** A web MMS is kept as a web batch of the phone's list: its counts and each row's result come from SDK_MMS_REPORT. */
    @Test
    public void webBatchReportsArePolledFromMmsReport() throws Exception {
        try (Connection db = StubServer.connect()) {
            sql(db, "UPDATE sms_user SET auth_flag = 1");    // identity checked; web send agreed before
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("WebAgree", 1).putInt("WEB_HELP_NO_MORE", 1).putInt("NOT_VIEW_WIFI_HELP", 1).commit();
        startApp();
        while (shadowOf(main).getNextStartedActivity() != null) ;    // the permission request
        click(main, R.id.btn_sms);
        SMSActivity sms = next(main, SMSActivity.class);
        click(sms, R.id.rb_web);
        File image = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        sms.addImage(Uri.fromFile(image));    // picked
        for (String number : new String[] {"0212345", "01011112222"}) {
            ((EditText) sms.findViewById(R.id.et_add_phone)).setText(number);
            clickText(sms, "추가");
        }
        ((EditText) sms.findViewById(R.id.et_content)).setText("공지 문자");
        clickText(sms, "웹 발송");
        waitFor(() -> shadowOf(sms).peekNextStartedActivity() != null);
        WebOption option = next(sms, WebOption.class);
        clickText(option, "즉시발송");
        shadowOf(sms).receiveResult(option.getIntent(), shadowOf(option).getResultCode(), null);
        SendState state = next(sms, SendState.class);
        SmsProgress progress = next(state, SmsProgress.class);
        waitFor(() -> progress.finished && reports() == 2);     // sent, and the gateway has reported
        state.btn_prev_pressed(null);
        close(state);
        click(sms, R.id.btn_send_state);      // the send list opened again later
        state = next(sms, SendState.class);
        click(state, R.id.rb_phone);
        waitFor(() -> SmsState.bookmarkList.get(0).reportSucc == 1 && SmsState.bookmarkList.get(0).failCount == 1);
        View row = row(state, 0);
        assertEquals("(웹)공지 문자 ", text(row, R.id.text_message_or_phone));
        assertEquals("전체 2건 / 성공 1건 / 실패 1건", text(row, R.id.text_count));
        row.findViewById(R.id.work_list_row).performClick();

        PhoneState detail = next(state, PhoneState.class);
        waitFor(() -> SmsState.currentBookmark.items.get(1).status == 2);
        assertEquals("1. 01011112222  발송", rowText(row(detail, 1)));
        assertEquals("2. 0212345  실패", rowText(row(detail, 2)));
        assertEquals(2, SmsState.dbStore.getUnsentCount(true));      // the phone does not send them again
    }

    private static int reports() {
        try (Connection db = StubServer.connect(); ResultSet r = db.createStatement().executeQuery("SELECT count(*) FROM SDK_MMS_REPORT")) {
            return r.next() ? r.getInt(1) : 0;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Queues a phone batch as SendState.onSendFinished does. */
    private static void queue(String... numbers) {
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

    private static void sql(Connection db, String sql, String... params) throws Exception {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setString(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /** The list row at the position once the list has drawn it. */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String rowText(View row) {
        return (text(row, R.id.tv_1) + text(row, R.id.tv_2) + " " + text(row, R.id.tv_3) + " " + text(row, R.id.tv_4)).trim();
    }

    private static String clipboard() {
        ClipboardManager clip = (ClipboardManager) SmsState.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void clickText(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the name into the shown dialog's field and presses OK. */
    private static void answerDialog(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View field = findEdit(dialog.getWindow().getDecorView());
        ((EditText) field).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findEdit(View view) {
        if (view instanceof EditText) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
