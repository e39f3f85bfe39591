/*
 * Sends messages from the compose screen through Robolectric's SmsManager shadow. It checks the
 * phone's MsgInfo queue, the server's web_send and sms_user rows, and what the progress and state
 * screens show. Each test opens the screen through compose, which switches to mobile data with the
 * first-run notices off and enters numbers and text. pressSend then waits for the dialog the send
 * button leads to. radio reads what the shadow last sent, and clearRadio empties it before each
 * test because the shadow outlives a test.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import app.media.SmsState;
import app.media.Utils;
import app.msgdb.UserDbHelper;

import co.kr.prisavex.plssend.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Job 2: a message written in SMSActivity leaves through the phone's SmsManager, with progress and today's counts. */
public class PhoneSendTest extends AppTestBase {
    /**
     * The shadow keeps only the last text and the last multimedia message it was given, so tests
     * clear it between expected sends.
     */
    private final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

    @Test
    public void messageToTwoNumbersLeavesThePhoneAndIsCounted() throws Exception {
        SMSActivity sms = compose("안녕하세요", "01011112222", "01033334444");
        pressSend(sms);
        answer(DialogInterface.BUTTON_POSITIVE);    // "발송"
        SendState state = next(sms, SendState.class);
        SmsProgress progress = next(state, SmsProgress.class);
        List<String> sent = new ArrayList<>();
        // Only the last message is kept, so each round waits for one, records it and clears it;
        // the two may leave in either order, so the numbers are sorted before comparing.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> radio.getLastSentTextMessageParams() != null);
            assertEquals("안녕하세요", radio.getLastSentTextMessageParams().getText());
            sent.add(radio.getLastSentTextMessageParams().getDestinationAddress());
            radio.clearLastSentTextMessageParams();
        }
        sent.sort(null);
        assertEquals(Arrays.asList("01011112222", "01033334444"), sent);
        waitFor(() -> text(progress, R.id.tv_content).contains("오늘발송 성공2건/총2건"));
        // Rows with sentTime above 2 are the ones these tests count as sent.
        assertEquals(2, rows("sentTime > 2"));
        assertEquals("3|2", row("SELECT type, send_cnt FROM web_send"));    // recorded as a phone text send to 2
        click(progress, R.id.btn_delete);    // "확인" closes the progress screen
        assertTrue(progress.isFinishing());
        // The state screen hears that the progress screen closed through onActivityResult; the
        // test hands back that request with code 0 and no data, after which the counts are read.
        shadowOf(state).receiveResult(shadowOf(state).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("2", text(state, R.id.tv_success1));
        assertEquals("2/480", text(state, R.id.tv_send_today1));
        assertEquals("0", text(state, R.id.tv_fail1));
    }

    @Test
    public void tooFewPointsAskToPay() throws Exception {
        // 15 points and no paid points: two texts at 5 each need 10 and pass, while the same two
        // with an image at 10 each need 20 and fall 5 short.
        sql("UPDATE sms_user SET point = 15, pay_point = 0");
        SMSActivity sms = compose("안녕하세요", "01011112222", "01033334444");
        pressSend(sms);    // 2 texts at 5 points: the send is confirmed
        assertEquals("2명에게 폰으로 문자를 발송하시겠습니까?", dialogText());
        answer(DialogInterface.BUTTON_NEGATIVE);    // "발송 취소"
        sms.addImage(Uri.fromFile(jpeg()));
        pressSend(sms);    // 2 images at 10 points
        assertEquals("필요 포인트 20, 보유 포인트 15로 5 포인트가 부족합니다. 충전하시겠습니까?", dialogText());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining the charge question starts no screen and queues nothing.
        assertNull(started(sms));
        assertEquals(0, rows("1"));
    }

    @Test
    public void dayLimitCountsTodaysPhoneSends() throws Exception {
        // A day limit of 4 allows exactly two sends to two numbers; a third would make 6.
        sql("UPDATE sms_user SET day_limit = 4");
        SMSActivity sms = compose("안녕하세요", "01011112222", "01033334444");
        // sent is the running total after each send, 2 then 4; it is copied to total because the
        // lambda needs an effectively final value.
        for (int sent = 2; sent <= 4; sent += 2) {    // two sends in a row from the compose screen
            pressSend(sms);
            answer(DialogInterface.BUTTON_POSITIVE);
            SendState state = next(sms, SendState.class);
            int total = sent;
            waitFor(() -> rows("sentTime > 2") == total);
            // Closing the state screen returns to the same compose screen, which still holds the
            // numbers and text.
            close(state);    // back to the compose screen
        }
        // Each batch's rows share one reserveTime, so the first batch's two rows carry the
        // earliest.
        assertEquals(2, rows("reserveTime = (SELECT min(reserveTime) FROM MsgInfo)"));    // two batches
        pressSend(sms);    // 4 sent today + 2 more > 4
        assertEquals("오늘 폰 발송 한도 4건을 넘었습니다. 한도를 늘리려면 문의해 주세요.", dialogText());
        assertEquals(4, rows("1"));
        // Called directly with a null view; the toast is checked once the contacts screen has
        // started.
        sms.btn_phone_contacts_pressed(null);    // the address book tells that today's limit is used up
        next(sms, ContactsList.class);
        assertEquals("오늘 발송 한도를 모두 사용했습니다.", ShadowToast.getTextOfLatestToast());

        // the next day (the day check waits for minute 5 of the hour: the clock shows half past)
        int minute = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MINUTE);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+00:%02d", (90 - minute) % 60)));
        try {
            // Utils.getDayOfMonth() % 28 + 1 lies in 1..28 and never equals the day it came from
            // (28 gives 1, 31 gives 4), so the stored SaveDay is another day.
            app.getSharedPreferences("Check_shared", 0).edit().putInt("SaveDay", Utils.getDayOfMonth() % 28 + 1).commit();
            // Cleared so a toast from the earlier press cannot answer the null check below.
            ShadowToast.reset();
            sms.btn_phone_contacts_pressed(null);
            next(sms, ContactsList.class);
        } finally {
            // The default zone is JVM-wide, so it is restored even when starting the screen fails.
            TimeZone.setDefault(zone);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseHoldsAndCancelDeletesTheUnsentRest() throws Exception {
        SMSActivity sms = compose("안내 문자입니다.", "01011112222", "01033334444", "01055556666");
        pressSend(sms);
        answer(DialogInterface.BUTTON_POSITIVE);
        SmsProgress progress = next(next(sms, SendState.class), SmsProgress.class);
        assertEquals(15, SmsState.getNeedPoints());    // 3 texts at 5 points
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        click(progress, R.id.btn_delete);    // the cancel question left with back: the send goes on
        // Back dismisses the cancel question without an answer, so neither pause nor cancel is
        // applied.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SmsState.isSendPaused);
        // Pausing holds further sends: after clearing, 5 seconds of looper time pass with nothing
        // sent.
        click(progress, R.id.btn_pause_play);
        radio.clearLastSentTextMessageParams();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(radio.getLastSentTextMessageParams());
        assertEquals("일시 정지중 ... \n발송재개/취소 가능", text(progress, R.id.tv_content));
        click(progress, R.id.btn_delete);    // cancel the unsent rest
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(progress.isFinishing());
        assertEquals(1, rows("sentTime > 2"));
        assertEquals(1, rows("1"));    // the 2 unsent rows are gone
        assertEquals(5, SmsState.getNeedPoints());    // the 2 cancelled texts give their points back
        // The remaining rows are gone, so even with time passing nothing more goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(radio.getLastSentTextMessageParams());
    }

    @Test
    public void imageGoesAsOneMmsAndThePhraseIsSaved() throws Exception {
        SMSActivity sms = compose("사진 보내요", "01011112222");
        sms.addImage(Uri.fromFile(jpeg()));
        // The image path as the selection stores it, used to find the saved phrase row.
        String image = SmsState.selectionState.getFileAt(0);
        pressSend(sms);
        answer(DialogInterface.BUTTON_NEUTRAL);    // "발송 후 문구 저장"
        // The phrase row is already there right after the answer, before the send screens are
        // built.
        assertEquals(1, rows("phrase", "content = '사진 보내요' AND imagePath = '" + image + "'"));
        next(next(sms, SendState.class), SmsProgress.class);
        waitFor(() -> radio.getLastSentMultimediaMessageParams() != null);
        // One image with text goes as a single multimedia message, with no separate text message.
        assertNull(radio.getLastSentTextMessageParams());
        Uri pdu = radio.getLastSentMultimediaMessageParams().getContentUri();
        // Only the folder of the content URI is compared; the regex cuts off everything after the
        // last slash.
        assertEquals("content://co.kr.prisavex.plssend.provider/mms/", pdu.toString().replaceAll("[^/]*$", ""));
        waitFor(() -> rows("sentTime > 2 AND imagePath <> '' AND UserPhone = '01011112222'") == 1);
    }

    @Before
    public void clearRadio() {    // what earlier tests in this JVM sent
        radio.clearLastSentTextMessageParams();
        radio.clearLastSentMultimediaMessageParams();
    }

    /** Opens the compose screen as a user past the first-run notices, on mobile data, and enters the numbers and the text. */
    private SMSActivity compose(String text, String... numbers) {
        // Marks the Wi-Fi help, ad and help pop-ups as no longer to be shown, so the first dialog
        // after pressing send is the send's own.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NOT_VIEW_WIFI_HELP", 1)
                .putInt("AD_POP_NO_MORE", 1).putInt("HELP_POP_NO_MORE", 1).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SMSActivity sms = openCompose();
        // Waits for the points line, which fills once the account's points return from the server.
        waitFor(() -> text(sms, R.id.tv_points).contains("P:"));
        compose(sms, text, numbers);
        return sms;
    }

    /** 발송, the button a user sees in phone mode: the points come back from the server, then the send asks. */
    private static void pressSend(SMSActivity sms) {
        // The latest dialog before the press is kept, so the wait ends only on a new one; the
        // points check behind the button runs on another thread.
        Dialog before = ShadowDialog.getLatestDialog();
        press(sms, "발송");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
    }

    /** Rows of the phone's queue (MsgInfo) matching the condition. */
    private int rows(String where) {
        return rows("MsgInfo", where);
    }

    private int rows(String table, String where) {
        // Opens the app's own database file read-only on every call, so it sees the rows the app
        // has written, and closes it when done.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(UserDbHelper.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // queryNumEntries counts the rows matching where; a where of 1 counts them all.
            return (int) DatabaseUtils.queryNumEntries(db, table, where);
        }
    }
}
