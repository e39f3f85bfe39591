/*
 * Robolectric tests of sends through the server: openWebMode marks the seeded account
 * identity-checked and passes the agreement, so SMSActivity is in web mode, compose fills in the
 * message and the numbers, and sendNow presses 웹 발송 and 즉시발송 and waits for SmsProgress to finish.
 * The results are read back from the backend tables that the gateway loop fills (web_send,
 * web_send_detail, SDK_SMS_SEND, SDK_MMS_REPORT) and from sms_user's pay_point. The screens must
 * be driven in order, each next() taking the activity the previous step started. The tests also
 * cover a reservation made through the date and time pickers, its cancellation and refund, image
 * attachments, and the points and daily-limit checks that stop a send before it starts.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Job 3: a send through the operator's server, now and reserved, and cancelling the reservation. */
public class WebSendTest extends AppTestBase {

    @Test
    public void webSendNowThenReserveAndCancel() throws Exception {
        SMSActivity sms = openWebMode();
        File list = new File(app.getCacheDir(), "list.txt");     // two named numbers from a file, then one typed without a name
        Files.write(list.toPath(), "박누리 01011112222\n김다온 01033334444\n".getBytes("UTF-8"));
        // press returns the screen that started the 파일 picker; answering its intent with the
        // file's Uri hands the screen the two named numbers.
        shadowOf(sms).receiveResult(shadowOf(press(sms, "파일")).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(list)));
        compose(sms, "안녕하세요", "0212345");
        SendState state = sendNow(sms);
        // Two mobile numbers succeed and the typed landline fails at the gateway, giving 3, 2 and
        // 1; 60 points is 3 recipients at 20 each.
        waitFor(() -> "0|0|3|2|1|60".equals(row("SELECT type, SCHEDULE_TYPE, send_cnt, success_cnt, fail_cnt, ppoint_used FROM web_send")));
        // The number typed without a name has an empty dest_name, hence the trailing colon.
        assertEquals("01011112222:박누리,01033334444:김다온,0212345:", row("SELECT group_concat(dest_phone, ':', dest_name ORDER BY dest_phone)"
                + " FROM web_send_detail WHERE message_id = '1_" + SmsState.selectionState.getStartTime() + "'"));
        // 5000 paid points before the send, minus 60, leaves 4940.
        assertEquals("4940", row("SELECT pay_point FROM sms_user"));
        assertEquals(0, SmsState.selectionState.countUnsent());     // all three were handed on
        state.btn_prev_pressed(null);
        close(state);
        click(sms, R.id.btn_send_state);      // the send list opened again once the gateway has reported
        SendState again = next(sms, SendState.class);
        click(again, R.id.rb_web);
        // The count line is send_list_format filled with 3 sent, 2 succeeded and 1 failed, once
        // the gateway's counts have reached the list.
        waitFor(() -> rowText(again, R.id.text_count).equals(again.getString(R.string.send_list_format, 3, 2, 1)));
        assertEquals("2", text(again, R.id.tv_success2));
        assertEquals("1", text(again, R.id.tv_fail2));
        close(again);

        // a new list of recipients, reserved for tomorrow 10:30
        press(sms, "전체 삭제");
        answer(DialogInterface.BUTTON_POSITIVE);
        compose(sms, "내일 뵙겠습니다", "01055556666", "01077778888");
        press(sms, "웹 발송");
        // 예약발송 opens the date picker and then the time picker; each is answered in turn, then the
        // final confirmation.
        returnTo(press(next(sms, WebOption.class), "예약발송"), sms);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        answer(DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);     // "... 에 예약으로 웹 발송을 하시겠습니까?"
        SendState reserved = next(sms, SendState.class);
        SmsProgress progress = next(reserved, SmsProgress.class);
        // send_date is the formatted day followed by 1030, the chosen time; filtering on it keeps
        // the earlier immediate send out of the result.
        String when = Utils.formatDate(tomorrow.getTimeInMillis()) + "1030";
        // SCHEDULE_TYPE 1 marks a reservation; 2 recipients at 20 points each cost 40.
        waitFor(() -> ("1|" + when + "|2|40").equals(row("SELECT SCHEDULE_TYPE, send_date, send_cnt, ppoint_used FROM web_send WHERE send_date = '" + when + "'"))
                && rowText(reserved, R.id.tv_reserve).startsWith("[예약] "));
        assertEquals("웹 문자 예약 완료.", text(progress, R.id.tv_content));
        // The gateway delivers only rows whose SEND_DATE is at or before now, so tomorrow's row
        // stays in SDK_SMS_SEND.
        assertEquals("1|" + when, row("SELECT SCHEDULE_TYPE, SEND_DATE FROM SDK_SMS_SEND"));   // the gateway keeps it
        // 4940 − 40 = 4900.
        assertEquals("4900", row("SELECT pay_point FROM sms_user"));

        row(reserved).findViewById(R.id.tv_reserve).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);     // "... 예약한 웹 메시지에 대하여 취소하시겠습니까?"
        // Cancelling sets SCHEDULE_TYPE to 2 on the web_send row.
        waitFor(() -> "2".equals(row("SELECT SCHEDULE_TYPE FROM web_send WHERE send_date = '" + when + "'")));
        assertNull(row("SELECT * FROM SDK_SMS_SEND"));
        // The 40 points come back: 4900 + 40 = 4940.
        assertEquals("4940", row("SELECT pay_point FROM sms_user"));
        waitFor(() -> rowText(reserved, R.id.tv_reserve).startsWith("[예약 취소됨] "));
        close(progress);
        close(reserved);

        // a send now from the same screen
        press(sms, "전체 삭제");
        answer(DialogInterface.BUTTON_POSITIVE);
        compose(sms, "지금 보냅니다", "01099990000");
        press(sms, "웹 발송");      // the date picker again: from today on, not from the day reserved before
        returnTo(press(next(sms, WebOption.class), "예약발송"), sms);
        // A minimum date at or before now shows the picker was not left starting from tomorrow; it
        // is then dismissed and the list goes at once.
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate() <= System.currentTimeMillis());
        answer(DialogInterface.BUTTON_NEGATIVE);
        sendNow(sms);
        // SCHEDULE_TYPE 0 is an immediate send, here to one recipient.
        assertEquals("0|1", row("SELECT SCHEDULE_TYPE, send_cnt FROM web_send WHERE message_id = '1_" + SmsState.selectionState.getStartTime() + "'"));
    }

    @Test
    public void webSendUploadsImagesAndGoesAsMms() throws Exception {
        SMSActivity sms = openWebMode();
        File image = new File(app.getCacheDir(), "photo.jpg");
        // FF D8 are the first two bytes of a JPEG file; the rest is no real image, so only the
        // upload and the name it gets are checked.
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        SmsState.selectionState.appendFile(image.getPath());     // as the image picker leaves it
        compose(sms, "사진 보내드립니다", "01011112222");
        SendState state = sendNow(sms);
        // Type 2 and 100 points for one recipient, against type 0 and 20 points a number for the
        // short text in the first test.
        waitFor(() -> "2|1|1|100".equals(row("SELECT type, send_cnt, success_cnt, ppoint_used FROM web_send")));
        // paths[0] holds the name the upload gave the file; it appears both as the report's
        // CONTENT_DATA and as a file in the server's sms_attach folder.
        String name = SmsState.selectionState.paths.get(0);
        assertEquals("1|" + name, row("SELECT CONTENT_COUNT, CONTENT_DATA FROM SDK_MMS_REPORT"));
        assertTrue(new File(StubServer.dir("sms_attach"), name).isFile());
        close(state);

        press(sms, "사진 삭제");     // then a long text without the photo goes as LMS
        answer(DialogInterface.BUTTON_POSITIVE);
        // Five repeats of the sentence make the text long; this send's report row must show no
        // content, CONTENT_COUNT 0 and an empty CONTENT_DATA.
        compose(sms, "사진 없이 긴 글을 보내드립니다. ".repeat(5));
        sendNow(sms);
        // RESERVED1 holds the message id: user seq 1, an underscore and the job's start time.
        waitFor(() -> "0|".equals(row("SELECT CONTENT_COUNT, CONTENT_DATA FROM SDK_MMS_REPORT WHERE RESERVED1 = '1_" + SmsState.selectionState.getStartTime() + "'")));
        // The state sendNow returned is not kept, so the open one is closed through
        // SmsState.sendState.
        close(SmsState.sendState);

        SmsState.selectionState.appendFile(new File(app.getCacheDir(), "gone.jpg").getPath());     // a photo removed since it was picked
        press(sms, "웹 발송");
        returnTo(press(next(sms, WebOption.class), "즉시발송"), sms);
        next(next(sms, SendState.class), SmsProgress.class);
        // The upload of the missing file fails, and the send ends with this toast.
        waitFor(() -> "첨부 파일을 올리지 못해 발송하지 못했습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webSendStopsForMissingPointsAndAtTheDayLimit() throws Exception {
        // Today's date followed by 0900, the same key shape as send_date above.
        String today = Utils.getToday() + "0900";
        sql("UPDATE sms_user SET pay_point = 50, web_day_limit = 5");
        sql("INSERT INTO web_send (message_id, user_seq, send_date, send_cnt, type) VALUES ('1_1', 1, '" + today + "', 3, 0),"
                + " ('1_2', 1, '" + today + "', 90, 3)");      // today: 3 through the web, 90 from the phone
        SMSActivity sms = openWebMode();
        compose(sms, "안녕하세요", "01011112222", "01033334444", "01055556666");

        press(sms, "웹 발송");      // 3 × 20 points, 50 paid points held
        // ask_pay_for_points is filled with 60 needed, 50 held and 10 short.
        String pay = sms.getString(R.string.ask_pay_for_points, 60, 50, 10);
        waitFor(() -> pay.equals(dialogText()));
        // No activity may start before the dialog is answered.
        assertNull(started(sms));
        answer(DialogInterface.BUTTON_POSITIVE);        // to charging; the test pays in the stand-in's table
        Intent charge = shadowOf(sms).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        sql("UPDATE sms_user SET pay_point = 5000");
        // Answering ChargeActivity with RESULT_OK makes the screen read the account again;
        // dailyCount reaching 5000 shows the new pay_point was taken up.
        shadowOf(sms).receiveResult(charge, Activity.RESULT_OK, null);
        waitFor(() -> SmsState.accountInfo.dailyCount == 5000);

        press(sms, "웹 발송");      // 3 sent through the web today + 3 > 5 (the phone's do not count)
        // The dialog names the limit of 5 set in sms_user above.
        String limit = sms.getString(R.string.ask_web_sms_regist, 5);
        waitFor(() -> limit.equals(dialogText()));
        // 3 is the number of web sends already counted for today.
        assertEquals(3, SmsState.sendRetryCount);
        assertNull(started(sms));
        // Still only the two seeded rows: neither press wrote a web_send row.
        assertEquals("2", row("SELECT count(*) FROM web_send"));
    }

    /** The seeded account after the identity check; SMSActivity in web mode after the agreement. */
    private SMSActivity openWebMode() throws Exception {
        sql("UPDATE sms_user SET auth_flag = 1");
        // The flag keeps a help screen from opening in front of the agreement.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NOT_VIEW_WIFI_HELP", 1).commit();
        SMSActivity sms = openCompose();
        click(sms, R.id.rb_web);
        WebAgree agree = next(sms, WebAgree.class);
        ((CheckBox) agree.findViewById(R.id.check_box1)).setChecked(true);
        returnTo(press(agree, agree.getString(R.string.ok)), sms);
        // Web mode sets isWebSend and pauses the shared selection job.
        assertTrue(SmsState.isWebSend && SmsState.selectionState.paused);
        return sms;
    }

    /** 웹 발송, then 즉시발송: the send state screen and its progress screen. */
    private SendState sendNow(SMSActivity sms) throws InterruptedException {
        press(sms, "웹 발송");
        returnTo(press(next(sms, WebOption.class), "즉시발송"), sms);
        SendState state = next(sms, SendState.class);
        SmsProgress progress = next(state, SmsProgress.class);
        Thread.sleep(1100);     // a busy phone: the send timer's ticks wait in the queue
        waitFor(() -> progress.finished);
        assertEquals("웹 문자 발송 완료.", text(progress, R.id.tv_content));
        close(progress);      // closed at once
        state.onTick();      // a tick after the progress screen closed does not switch to the web list again
        return state;
    }

    /** The first row of SendState's list, as its adapter shows it. */
    private static View row(SendState state) {
        // getView with no view to reuse builds a fresh row from the adapter, so this works whether
        // or not the ListView has drawn the row yet.
        return state.listView.getAdapter().getView(0, null, state.listView);
    }

    private static String rowText(SendState state, int id) {
        // An empty list gives "", so a waitFor on it keeps polling until the first row exists.
        return state.listView.getAdapter().getCount() == 0 ? "" : ((TextView) row(state).findViewById(id)).getText().toString();
    }
}
