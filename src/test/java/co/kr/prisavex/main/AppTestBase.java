package co.kr.prisavex.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import app.media.SmsState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Starts the backend stand-in and the app as a user would: MainActivity with the seeded account's phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String PHONE = "01055551234";
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> built = new java.util.ArrayList<>();
    protected Application app;
    protected MainActivity main;

    @Before
    public void startServer() {
        String url = StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        SmsState.setAppContext(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", url).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
    }

    @After
    public void releaseApp() {
        for (org.robolectric.android.controller.ActivityController<?> c : built) {
            try {
                c.pause().stop().destroy();     // SendState and SmsProgress stop their timers
            } catch (RuntimeException e) {
            }
        }
        built.clear();
        if (SmsState.currentUser != null) SmsState.currentUser.stop();
        SmsState.currentUser = null;
        if (SmsState.sendState != null) SmsState.sendState.stopTimer(); // timers are real threads that outlive a test
        if (SmsState.progressView != null) SmsState.progressView.stopTimer();
        SmsState.sendState = null;
        SmsState.progressView = null;
        SmsState.releaseDb();
        SmsState.mainActivity = null;
        SmsState.smsActivity = null;
        try { // Global.onCreate sets Picasso's singleton again for the next test's application
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // FileProvider keeps the roots it first resolved (this test's cache/files dirs, which the next test no longer has)
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the start screen and waits until the account row has been loaded. */
    protected MainActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SmsState.accountInfo != null && SmsState.accountInfo.dailyLimit > 0);
        return main;
    }

    /** Runs the main looper (and its delayed work) until the condition holds; server replies come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, built and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    /** Ends a screen that has finished, as the system does: it is paused, stopped and destroyed. */
    protected static void close(Activity activity) {
        for (org.robolectric.android.controller.ActivityController<?> c : built) {
            if (c.get() == activity) c.pause().stop().destroy();
        }
        built.removeIf(c -> c.get() == activity);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
