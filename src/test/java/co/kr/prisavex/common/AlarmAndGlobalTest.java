/*
 * Robolectric tests that send broadcasts through the test application and check which activity
 * they start, plus a check that Global.onForeground drains a saved send. app, startApp and waitFor
 * come from AppTestBase.
 */
package co.kr.prisavex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.service.BackgroundService;

import co.kr.prisavex.main.AppTestBase;
import co.kr.prisavex.main.MainActivity;

import org.junit.Test;

/** Job: the alarm receiver starts the app; the Application class resumes the phone's queue on foreground. */
public class AlarmAndGlobalTest extends AppTestBase {

    /** Sends the broadcast through the system and returns the screen it started, or null. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper lets the receiver run before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent alarm(String reserveType) {
        return broadcast(new Intent(app, AlarmReceiver.class).putExtra("reserve_type", reserveType));
    }

    @Test
    public void reserveAlarmStartsTheMainScreen() {
        // Type 1 starts MainActivity as a new task, and type 2 starts nothing. Type 3 starts it
        // and copies smsSentToday (7) into mmsSentToday.
        Intent started = alarm("1");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(alarm("2"));
        SmsState.smsSentToday = 7;
        SmsState.mmsSentToday = 0;
        assertEquals(MainActivity.class.getName(), alarm("3").getComponent().getClassName());
        assertEquals(7, SmsState.mmsSentToday);
    }

    @Test
    public void bootStartsTheMainScreenOnlyWithAutoStartOn() {
        // Boot starts nothing until a value is written to the Check_shared preferences.
        assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        app.getSharedPreferences("Check_shared", 0).edit().putString("", "1").commit();
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void foregroundResumesTheQueue() {
        startApp();
        BackgroundService sender = SmsState.backgroundService;
        SmsState.backgroundService = null;   // a row waits while nothing sends
        UploadJob job = new UploadJob();
        MessageItem to = new MessageItem();
        to.number = "01012345678";
        job.pending.add(to);
        job.query = "안녕하세요";
        SmsState.dbStore.saveUpload(job);
        // The sender is restored only after the row is saved, so the onForeground call below is
        // what starts sending it. The test passes once the store holds no unsent items.
        SmsState.backgroundService = sender;

        Global.onForeground();
        waitFor(() -> !SmsState.dbStore.hasItems(false));
    }
}
