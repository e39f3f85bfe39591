/*
 * Gives each Robolectric test a fresh app wired to StubServer. startServer points the app's
 * server_url preference at the stub, grants the permissions and sets the phone's line number.
 * releaseApp tears down every screen and the static state the app keeps in SmsState, Picasso and
 * FileProvider. Subclasses drive the app through startApp, openCompose and next; next builds each
 * newly started screen and records its controller in built so the teardown can destroy it. The
 * remaining helpers click and read views and dialogs, wait on the main looper while server replies
 * arrive on other threads, and read or change the stub server's database directly.
 */
package co.kr.prisavex.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Starts the backend stand-in and the app as a user would: MainActivity with the seeded account's phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The line number given to the emulated TelephonyManager; the identity check test compares
     * certifications against it.
     */
    static final String PHONE = "01055551234";
    /**
     * Controllers of screens built by next, shared by all tests through this static field;
     * releaseApp destroys and empties them after each test, and close removes one early.
     */
    private static final List<ActivityController<?>> built = new ArrayList<>();
    protected Application app;
    protected MainActivity main;

    @Before
    public void startServer() {
        // The returned base URL is stored below as server_url, so the app's requests go to
        // StubServer.
        String url = StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // SmsState holds the app context statically, so it must point at this test's application
        // before any screen is built.
        SmsState.setAppContext(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", url).commit();
        // Granted before any screen starts, so the app's permission checks pass; request intents
        // that are still started have no component, and started skips them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        SmsState.isSearching = false;    // an address-book reload that an earlier test left running never reported back
    }

    @After
    public void releaseApp() {
        // Screens are destroyed first so that their own teardown runs before the static fields
        // below are cleared.
        for (ActivityController<?> c : built) {
            try {
                c.pause().stop().destroy();     // SendState and SmsProgress stop their timers
            } catch (RuntimeException e) {
            }
        }
        built.clear();
        // These static fields live for the whole JVM; left set, they would hand this test's
        // service, screens, database and send mode to the next test.
        if (SmsState.backgroundService != null) SmsState.backgroundService.stop();
        SmsState.backgroundService = null;
        if (SmsState.sendState != null) SmsState.sendState.stopTimer(); // timers are real threads that outlive a test
        if (SmsState.progressView != null) SmsState.progressView.stopTimer();
        SmsState.sendState = null;
        SmsState.progressView = null;
        SmsState.isWebSend = false;    // phone mode, a send not paused
        SmsState.sendListMode = 0;
        SmsState.isSendPaused = false;
        SmsState.releaseDb();
        SmsState.mainActivity = null;
        SmsState.smsActivity = null;
        try { // Global.onCreate sets Picasso's singleton again for the next test's application
            // Picasso.setSingletonInstance refuses a second instance, so the private singleton
            // field is nulled by reflection.
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // FileProvider keeps the roots it first resolved (this test's cache/files dirs, which the next test no longer has)
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the teardown instead of leaving stale library state for the
            // next test.
            throw new AssertionError(e);
        }
    }

    /** Builds the start screen and waits until the account row has been loaded. */
    protected MainActivity startApp() {
        // setup runs create, start and resume; the account row comes back from the server on
        // another thread, so waitFor polls until SmsState.accountInfo has a positive userSeq.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SmsState.accountInfo != null && SmsState.accountInfo.userSeq > 0);
        return main;
    }

    /** The compose screen, opened with the start screen's button (the app is started first when it is not yet). */
    protected SMSActivity openCompose() {
        // main stays set for the rest of the test, so a second call reuses the same start screen.
        if (main == null) startApp();
        click(main, R.id.btn_sms);
        return next(main, SMSActivity.class);
    }

    /** Types the numbers (each added with 추가) and the text into the compose screen. */
    protected static void compose(SMSActivity sms, String text, String... numbers) {
        // Every number goes through the same field and add button, one at a time in the given
        // order; the text is set last.
        for (String number : numbers) {
            ((EditText) sms.findViewById(R.id.et_add_phone)).setText(number);
            press(sms, "추가");
        }
        ((EditText) sms.findViewById(R.id.et_content)).setText(text);
    }

    /** A small photo in the app's cache folder, as the image picker hands one on. */
    protected File jpeg() throws IOException {
        // Same file name on every call, so a second call overwrites the first photo.
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the main looper (and its delayed work) until the condition holds; server replies come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of real time. Each round runs 50 ms of the looper's clock so
        // delayed posts and timers fire, then sleeps 20 ms so network threads can deliver. A
        // condition needing 2 s of app time passes after about 40 rounds, about 0.8 s of sleeping.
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

    /** The screen the given one starts next (past the system's permission requests), built and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // started also drops component-less intents from the queue, so after this wait the first
        // queued intent is the screen to build.
        waitFor(() -> started(from) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // On a different screen the test fails, and that intent has already been taken off the
        // queue.
        if (!intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        // Built with the actual intent so its extras reach the new screen; recorded in built for
        // close and releaseApp.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    /** The next screen started, past the system's permission requests (MainActivity's); null when none. */
    protected static Intent started(Activity from) {
        // Peeks rather than takes, so waitFor can call this repeatedly; only intents without a
        // component are removed. For a queue of a permission request then SMSActivity, it drops
        // the request and returns the SMSActivity intent, leaving it queued for next.
        Intent next = shadowOf(from).peekNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
            next = shadowOf(from).peekNextStartedActivity();
        }
        return next;
    }

    /** Ends a screen that has finished, as the system does: it is paused, stopped and destroyed. */
    protected static void close(Activity activity) {
        for (ActivityController<?> c : built) {
            // Only controllers in built are closed; a screen not built by next, such as startApp's
            // MainActivity, is left alone.
            if (c.get() == activity) c.pause().stop().destroy();
        }
        // Removed after the loop, since removing during the iteration would break it; releaseApp
        // then does not destroy this screen twice.
        built.removeIf(c -> c.get() == activity);
    }

    /** Hands the screen's result to the screen that started it. */
    protected static void returnTo(Activity from, Activity to) {
        // from's own intent is passed as the request, with the code and data from set through
        // setResult; idling runs any work onActivityResult posts.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + id);
        // performClick runs the listener at once; idling then runs what it posted to the main
        // looper.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view that shows the label. */
    protected static <T extends Activity> T press(T activity, String label) {
        // Searches the whole window from the decor view; the first match in depth-first order
        // wins.
        View button = find(activity.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static View find(View view, String label) {
        // contentEquals compares characters with the shown CharSequence, so styled text matches
        // too; the match is exact, so a longer label containing the same words does not match.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        // Depth-first, children in index order; a view that is not a ViewGroup ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        // The view must be a TextView or the cast fails; String.valueOf turns its CharSequence
        // into a String.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The latest dialog's message, or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the view an AlertDialog shows its message in; a dialog without
        // one gives null, as does no dialog at all.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Presses a button of the latest dialog. */
    protected static void answer(int button) {
        // The latest dialog may be a framework or an AppCompat AlertDialog; any other dialog type
        // fails the cast. button is a DialogInterface.BUTTON_ constant.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the latest dialog's text fields in order. */
    protected static void type(String... texts) {
        List<EditText> fields = new ArrayList<>();
        // Fields are collected in view-tree order, so texts[0] goes to the first field in the
        // layout. More texts than fields throws IndexOutOfBoundsException; fewer leaves the rest
        // unchanged.
        fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
    }

    private static void fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            fields(((ViewGroup) view).getChildAt(i), found);
    }

    /** Posts the payment screen's form to its page and hands it the page's alert, as its WebView would; the alert's answer. */
    protected static JsResult payPageAlert(WebActivityKSPay pay) throws IOException {
        // SmsState.groupName is used as the payment page address and SmsState.selectedName as its
        // form body; setDoOutput makes the request a POST of that body.
        HttpURLConnection c = (HttpURLConnection) new URL(SmsState.groupName).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(SmsState.selectedName.getBytes(StandardCharsets.UTF_8));
        // Takes the first alert('...') call in the reply; the captured text stops at the first
        // single quote.
        Matcher m = Pattern.compile("alert\\('([^']*)'\\)").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) throw new AssertionError("no alert");
        WebView web = pay.findViewById(R.id.webView1);
        // A JsResult with an empty receiver only records whether the client confirmed or
        // cancelled, which the caller reads with getResult.
        JsResult result = new JsResult(r -> { });
        // The alert goes to the screen's own WebChromeClient with the page address as its URL, as
        // a WebView would report it.
        shadowOf(web).getWebChromeClient().onJsAlert(web, SmsState.groupName, m.group(1), result);
        return result;
    }

    /** Runs a statement on the stand-in's database, its values as parameters. */
    protected static void sql(String statement, String... params) {
        try (Connection db = StubServer.connect(); PreparedStatement st = db.prepareStatement(statement)) {
            // Parameters bind by position from 1, all as strings.
            for (int i = 0; i < params.length; i++) st.setString(i + 1, params[i]);
            st.executeUpdate();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** The first row of the stand-in's answer, its columns joined by '|', or null. */
    protected static String row(String query) {
        // Only the first row is read; any further rows are ignored.
        try (Connection db = StubServer.connect(); ResultSet rs = db.createStatement().executeQuery(query)) {
            if (!rs.next()) return null;
            // A null column becomes the text null. Columns 0, 33000, kspay, 1 give
            // 0|33000|kspay|1, and an empty second column gives 5000|.
            StringBuilder b = new StringBuilder(String.valueOf(rs.getString(1)));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) b.append('|').append(rs.getString(i));
            return b.toString();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }
}
