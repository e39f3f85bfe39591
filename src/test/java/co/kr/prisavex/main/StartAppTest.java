/*
 * Robolectric tests of the app's start: starting MainActivity against the seeded backend fills the
 * shared SmsState statics, and the compose screen then starts the contacts, send list, saved
 * messages and settings screens. startApp, openCompose, next, click, close and waitFor are
 * inherited from AppTestBase and drive the activities one after another, each next() taking the
 * activity the previous step started. One test holds a table lock on the backend database so that
 * a screen's answer arrives after the screen has closed. Another denies and then grants the
 * phone-number permission to show that loading waits for it.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.Permissions;
import app.media.SmsState;
import app.msgdb.PhotoRef;

import co.kr.prisavex.plssend.R;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

/** Job 1: the start screen loads the seeded account and opens the compose screen, which opens the others. Also the README's start command. */
public class StartAppTest extends AppTestBase {

    @Test
    public void startScreenLoadsAccountAndComposeOpensScreens() throws Exception {
        startApp();
        assertSame(main, SmsState.mainActivity);
        assertEquals(PHONE, SmsState.accountInfo.phone);
        assertEquals(5000, SmsState.accountInfo.dailyCount);
        assertEquals(1000, SmsState.accountInfo.sendStartHour);
        assertNotNull(SmsState.selectionState);
        assertNotNull(SmsState.backgroundService);
        // The visible text of the whole start screen is only printed to the log; nothing asserts
        // on it.
        System.out.println("MainActivity shows:\n" + screenText(main.getWindow().getDecorView()));

        SMSActivity sms = openCompose();
        // The points line must show the same numbers the account held above, 5000 and 1000.
        waitFor(() -> text(sms, R.id.tv_points).contains("유료P:5000"));
        assertTrue(text(sms, R.id.tv_points).contains("무료P:1000"));
        sms.btn_phone_contacts_pressed(null);
        next(sms, ContactsList.class);
        SendState list;
        // The lock lives on a separate connection for the whole try block, so SendState's read of
        // web_send blocks until the block ends and closing the connection releases it; the screen
        // is closed while its answer is still pending.
        try (Connection hold = StubServer.connect(); Statement lock = hold.createStatement()) {
            lock.execute("LOCK TABLES web_send WRITE");    // the send list is left before its list arrives
            click(sms, R.id.btn_send_state);
            list = next(sms, SendState.class);
            close(list);
        }
        // Waiting for loading to clear makes sure the late answer has been handled before the
        // timer is checked.
        waitFor(() -> !list.loading);
        assertNull(list.refreshTimer);    // the late answer starts no timer on the closed screen
        sms.btn_saved_message_pressed(null);
        next(sms, MessageList.class);
        sms.btn_setting_pressed(null);
        next(sms, EnvSettings.class);
    }

    @Test
    public void firstInstallLoadsAccountOnceThePhoneNumberIsAllowed() {
        // Denied first, so setup has nothing to load with, as the next assertion checks.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(SmsState.dbHelper);   // nothing loaded before the answer
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS); // the user allows it in the system's dialog
        // A new int[] holds only zeros, which is PERMISSION_GRANTED, so every requested permission
        // is reported as granted under request code 1.
        main.onRequestPermissionsResult(1, Permissions.mainPermissions, new int[Permissions.mainPermissions.length]);
        waitFor(() -> SmsState.accountInfo.userSeq > 0);
        assertEquals(PHONE, SmsState.accountInfo.phone);
    }

    @Test
    public void sliderKeepsOnlyThePagesBesideTheShownOne() {
        // Three phrase entries give the slider its pages; the finally block clears them because
        // SmsState is static and would carry them into later tests.
        for (int i = 0; i < 3; i++) SmsState.phraseList.add(new PhotoRef());
        try {
            startApp();
            for (int page = 1; page < 10; page++) {
                main.sliderPager.setCurrentItem(page, false);
                // Idling the main looper after each move lets the pager lay out the new page and
                // drop the ones it no longer keeps.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, main.sliderPager.getChildCount());   // the shown page and one on each side
        } finally {
            SmsState.phraseList.clear();
        }
    }

    /**
     * Depth-first walk that collects the text of visible TextViews, one per line; visibility is
     * checked only on TextViews, so the children of a hidden ViewGroup are still walked and their
     * text included.
     */
    static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
