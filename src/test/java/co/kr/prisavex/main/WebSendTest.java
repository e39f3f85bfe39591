package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Job 3: a send through the operator's server, now and reserved, and cancelling the reservation. */
public class WebSendTest extends AppTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void webSendNowThenReserveAndCancel() throws Exception {
        SMSActivity sms = openWebMode();
        File list = new File(app.getCacheDir(), "list.txt");     // two named numbers from a file, then one typed without a name
        Files.write(list.toPath(), "박누리 01011112222\n김다온 01033334444\n".getBytes("UTF-8"));
        shadowOf(sms).receiveResult(shadowOf(press(sms, "파일")).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(list)));
        compose(sms, "안녕하세요", "0212345");
        SendState state = sendNow(sms);
        waitFor(() -> "0|0|3|2|1|60".equals(row("SELECT type, SCHEDULE_TYPE, send_cnt, success_cnt, fail_cnt, ppoint_used FROM web_send")));
        assertEquals("01011112222:박누리,01033334444:김다온,0212345:", row("SELECT group_concat(dest_phone, ':', dest_name ORDER BY dest_phone)"
                + " FROM web_send_detail WHERE message_id = '1_" + SmsState.selectionState.getStartTime() + "'"));
        assertEquals("4940", row("SELECT pay_point FROM sms_user"));
        state.pollCounter = 100;    // the list asks the server again every 100 ticks (50 s): let that tick come now
        waitFor(() -> rowText(state, R.id.text_count).equals(state.getString(R.string.send_list_format, 3, 2, 1)));
        assertEquals("2", ((TextView) state.findViewById(R.id.tv_success2)).getText().toString());
        assertEquals("1", ((TextView) state.findViewById(R.id.tv_fail2)).getText().toString());
        closeAll();

        // a new list of recipients, reserved for tomorrow 10:30
        press(sms, "전체 삭제");
        clickYes(ShadowDialog.getLatestDialog());
        compose(sms, "내일 뵙겠습니다", "01055556666", "01077778888");
        press(sms, "웹 발송");
        back(sms, press(open(sms, WebOption.class).get(), "예약발송"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        clickYes(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        clickYes(time);
        clickYes(ShadowDialog.getLatestDialog());     // "... 에 예약으로 웹 발송을 하시겠습니까?"
        SendState reserved = open(sms, SendState.class).get();
        SmsProgress progress = open(reserved, SmsProgress.class).get();
        String when = Utils.formatDate(tomorrow.getTimeInMillis()) + "1030";
        waitFor(() -> ("1|" + when + "|2|40").equals(row("SELECT SCHEDULE_TYPE, send_date, send_cnt, ppoint_used FROM web_send WHERE send_date = '" + when + "'"))
                && rowText(reserved, R.id.tv_reserve).startsWith("[예약] "));
        assertEquals("웹 문자 예약 완료.", ((TextView) progress.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("1|" + when, row("SELECT SCHEDULE_TYPE, SEND_DATE FROM SDK_SMS_SEND"));   // the gateway keeps it
        assertEquals("4900", row("SELECT pay_point FROM sms_user"));

        row(reserved).findViewById(R.id.tv_reserve).performClick();
        clickYes(ShadowDialog.getLatestDialog());     // "... 예약한 웹 메시지에 대하여 취소하시겠습니까?"
        waitFor(() -> "2".equals(row("SELECT SCHEDULE_TYPE FROM web_send WHERE send_date = '" + when + "'")));
        assertNull(row("SELECT * FROM SDK_SMS_SEND"));
        assertEquals("4940", row("SELECT pay_point FROM sms_user"));
        waitFor(() -> rowText(reserved, R.id.tv_reserve).startsWith("[예약 취소됨] "));
        closeAll();

        // a send now from the same screen is a new send, not the cancelled reservation again
        press(sms, "전체 삭제");
        clickYes(ShadowDialog.getLatestDialog());
        compose(sms, "지금 보냅니다", "01099990000");
        sendNow(sms);
        assertEquals("0|1", row("SELECT SCHEDULE_TYPE, send_cnt FROM web_send WHERE message_id = '1_" + SmsState.selectionState.getStartTime() + "'"));
    }

    @Test
    public void webSendUploadsImagesAndGoesAsMms() throws Exception {
        SMSActivity sms = openWebMode();
        File image = new File(app.getCacheDir(), "photo.jpg");
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        SmsState.selectionState.appendFile(image.getPath());     // as the image picker leaves it
        compose(sms, "사진 보내드립니다", "01011112222");
        sendNow(sms);
        waitFor(() -> "2|1|1|100".equals(row("SELECT type, send_cnt, success_cnt, ppoint_used FROM web_send")));
        String name = SmsState.selectionState.paths.get(0);
        assertEquals("1|" + name, row("SELECT CONTENT_COUNT, CONTENT_DATA FROM SDK_MMS_REPORT"));
        assertTrue(new File(StubServer.dir("sms_attach"), name).isFile());
        closeAll();

        press(sms, "사진 삭제");     // then a long text without the photo goes as LMS
        clickYes(ShadowDialog.getLatestDialog());
        compose(sms, "사진 없이 긴 글을 보내드립니다. ".repeat(5));
        sendNow(sms);
        waitFor(() -> "0|".equals(row("SELECT CONTENT_COUNT, CONTENT_DATA FROM SDK_MMS_REPORT WHERE RESERVED1 = '1_" + SmsState.selectionState.getStartTime() + "'")));
    }

    @Test
    public void webSendStopsForMissingPointsAndAtTheDayLimit() throws Exception {
        String today = Utils.getToday() + "0900";
        sql("UPDATE sms_user SET pay_point = 50, web_day_limit = 5");
        sql("INSERT INTO web_send (message_id, user_seq, send_date, send_cnt, type) VALUES ('1_1', 1, '" + today + "', 3, 0),"
                + " ('1_2', 1, '" + today + "', 90, 3)");      // today: 3 through the web, 90 from the phone
        SMSActivity sms = openWebMode();
        compose(sms, "안녕하세요", "01011112222", "01033334444", "01055556666");

        press(sms, "웹 발송");      // 3 × 20 points, 50 paid points held
        String pay = sms.getString(R.string.ask_pay_for_points, 60, 50, 10);
        waitFor(() -> pay.equals(message(ShadowDialog.getLatestDialog())));
        assertNull(started(sms));
        clickYes(ShadowDialog.getLatestDialog());        // to charging; the test pays in the stand-in's table
        assertEquals(ChargeActivity.class.getName(), started(sms).getComponent().getClassName());
        Intent charge = shadowOf(sms).getNextStartedActivity();
        sql("UPDATE sms_user SET pay_point = 5000");
        shadowOf(sms).receiveResult(charge, Activity.RESULT_OK, null);
        waitFor(() -> SmsState.accountInfo.dailyCount == 5000);

        press(sms, "웹 발송");      // 3 sent through the web today + 3 > 5 (the phone's do not count)
        String limit = sms.getString(R.string.ask_web_sms_regist, 5);
        waitFor(() -> limit.equals(message(ShadowDialog.getLatestDialog())));
        assertEquals(3, SmsState.sendRetryCount);
        assertNull(started(sms));
        assertEquals("2", row("SELECT count(*) FROM web_send"));
    }

    // statics outlive a test: a send state (its timer) or progress screen another test left open, the send mode
    @Before
    public void forgetScreensLeftOpen() {
        if (SmsState.sendState != null) SmsState.sendState.stopTimer();
        SmsState.sendState = null;
        SmsState.progressView = null;
    }

    @After
    public void closeScreens() {
        closeAll();
        SmsState.useAltStore = false;
        SmsState.progressCount = 0;
    }

    private void closeAll() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
    }

    /** The seeded account after the identity check; SMSActivity in web mode after the agreement. */
    private SMSActivity openWebMode() throws Exception {
        sql("UPDATE sms_user SET auth_flag = 1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NOT_VIEW_WIFI_HELP", 1).commit();
        startApp();
        click(main, R.id.btn_sms);
        SMSActivity sms = next(main, SMSActivity.class);
        click(sms, R.id.rb_web);
        WebAgree agree = open(sms, WebAgree.class).get();
        ((CheckBox) agree.findViewById(R.id.check_box1)).setChecked(true);
        back(sms, press(agree, agree.getString(R.string.ok)));
        assertTrue(SmsState.useAltStore && SmsState.selectionState.paused);
        return sms;
    }

    private static void compose(SMSActivity sms, String text, String... numbers) {
        for (String number : numbers) {
            ((EditText) sms.findViewById(R.id.et_add_phone)).setText(number);
            press(sms, "추가");
        }
        ((EditText) sms.findViewById(R.id.et_content)).setText(text);
    }

    /** 웹 발송, then 즉시발송: the send state screen and its progress screen. */
    private SendState sendNow(SMSActivity sms) {
        press(sms, "웹 발송");
        back(sms, press(open(sms, WebOption.class).get(), "즉시발송"));
        SendState state = open(sms, SendState.class).get();
        ActivityController<SmsProgress> progress = open(state, SmsProgress.class);
        waitFor(() -> progress.get().finished);
        assertEquals("웹 문자 발송 완료.", ((TextView) progress.get().findViewById(R.id.tv_content)).getText().toString());
        opened.remove(progress);
        progress.pause().stop().destroy();      // closed at once: the send state's next ticks go on without it
        waitFor(() -> !SmsState.selectionState.finished);
        return state;
    }

    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        waitFor(() -> started(from) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /** The next screen started, past the system's permission requests (MainActivity's). */
    private static Intent started(Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
            next = shadowOf(from).peekNextStartedActivity();
        }
        return next;
    }

    private static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T press(T activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void clickYes(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** The first row of SendState's list, as its adapter shows it. */
    private static View row(SendState state) {
        return state.listView.getAdapter().getView(0, null, state.listView);
    }

    private static String rowText(SendState state, int id) {
        return state.listView.getAdapter().getCount() == 0 ? "" : ((TextView) row(state).findViewById(id)).getText().toString();
    }

    private static void sql(String statement) throws SQLException {
        try (Connection db = StubServer.connect()) {
            db.createStatement().executeUpdate(statement);
        }
    }

    /** The first row's columns joined by '|', or null. */
    private static String row(String query) {
        try (Connection db = StubServer.connect(); ResultSet rs = db.createStatement().executeQuery(query)) {
            if (!rs.next()) return null;
            StringBuilder b = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) b.append('|').append(rs.getString(i));
            return b.toString();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }
}
