/*
 * Drives point charging and the identity check end to end. The charge test opens ChargeActivity
 * from the compose screen and pays twice through WebActivityKSPay using the pay helper: first
 * unpaid, then after StubServer.payNextPaid. After each payment it checks pay_info, sms_user and
 * the shown points. The identity test reaches AuthActivity from the web-send path, feeds results
 * to its JavaScript bridge through certify, and reads the auth_flag each one leaves in sms_user. A
 * further test checks how WebActivityPay routes an intent link.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** Job 8: charging points through the billing stand-in, and the identity check through the identity stand-in. */
public class ChargeAndAuthTest extends AppTestBase {

    @Test
    public void chargeFirstPlanUnpaidShowsFailureThenPaidAddsPlanPointsAndMonth() throws Exception {
        SMSActivity sms = openCompose();
        click(sms, R.id.btn_charge);
        ChargeActivity charge = next(sms, ChargeActivity.class);
        // The plan prices load from the server, so the test waits until the first plan shows its
        // amount before reading the other texts.
        waitFor(() -> "33,000원".equals(text(charge, R.id.tv_1)));
        assertTrue(text(charge, R.id.tv_charge_point), text(charge, R.id.tv_charge_point).contains("1개월 1000 / 3개월 3000"));
        assertEquals("무통장 입금 계좌\n12345678901", text(charge, R.id.tv_account_help));
        click(charge, R.id.rb_1);

        WebActivityKSPay pay = pay(charge);
        assertEquals("포인트 충전", text(pay, R.id.tv_title));
        assertTrue(SmsState.groupName, SmsState.groupName.startsWith(StubServer.start() + "/pay/"));
        // The order row exists with apply_stat 0 even though the payment failed;
        // ChargeActivity.orderId is the merchant_uid it was stored under.
        assertEquals("0|33000|kspay|1", row("SELECT apply_stat, paid_amount, pay_method, user_seq FROM pay_info WHERE merchant_uid = '" + ChargeActivity.orderId + "'"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertTrue(dialogText(), dialogText().contains("결제 실패 : payment not completed"));
        assertTrue(!charge.isFinishing());
        assertEquals("5000|", row("SELECT pay_point, use_limit FROM sms_user"));           // points and use_limit as they were

        // Only the next payment is reported as paid, so this second attempt succeeds where the
        // first failed.
        StubServer.payNextPaid();
        pay = pay(charge);
        assertEquals("1|33000|kspay|1", row("SELECT apply_stat, paid_amount, pay_method, user_seq FROM pay_info WHERE merchant_uid = '" + ChargeActivity.orderId + "'"));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(charge.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
        LocalDate limit = LocalDate.now().plusMonths(1);
        // The first plan adds 1000 to the 5000 paid points, giving 6000, and sets use_limit one
        // month from today in yyyyMMdd form.
        assertEquals("6000|" + limit.format(DateTimeFormatter.BASIC_ISO_DATE), row("SELECT pay_point, use_limit FROM sms_user"));
        returnTo(charge, sms);
        waitFor(() -> text(sms, R.id.tv_points).startsWith("유료P:6000"));
        // The compose screen shows the limit one day earlier, in yy.MM.dd form: a limit falling on
        // day 15 is shown as day 14.
        assertEquals("유료P:6000 무료P:1000 사용기한:" + limit.minusDays(1).format(DateTimeFormatter.ofPattern("yy.MM.dd")), text(sms, R.id.tv_points));
    }

    /** The other payment screen: an app link that names only a package opens its store page. */
    @Test
    public void payScreenSendsAnAppLinkWithoutDataToTheStore() {
        // Cleared so the screen does not start with an address set by an earlier test in this JVM.
        SmsState.groupName = "";
        WebActivityPay pay = Robolectric.buildActivity(WebActivityPay.class).setup().get();
        WebView web = pay.findViewById(R.id.webView1);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // true means the app handles the link itself instead of the WebView loading it; with no
        // data part, the started intent is the store page for the named package.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;package=com.example.card;end"));
        assertEquals("market://details?id=com.example.card", shadowOf(pay).getNextStartedActivity().getDataString());
    }

    @Test
    public void identityCheckSetsAuthFlagByPhone() throws Exception {
        startApp();
        SmsState.putAppInt("WebAgree", 1);
        SMSActivity sms = openCompose();
        waitFor(() -> text(sms, R.id.tv_points).contains("유료P"));
        press(sms, "웹 발송");
        assertEquals(sms.getString(R.string.ask_auth), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);     // yes opens the identity check
        // This first AuthActivity intent is taken off the queue but not used; choosing the web
        // radio button asks again and starts a second one.
        next(sms, AuthActivity.class);
        click(sms, R.id.rb_web);
        answer(DialogInterface.BUTTON_POSITIVE);     // identity check needed
        AuthActivity auth = next(sms, AuthActivity.class);
        certify(auth, "success", "imp_stub_1");    // the stand-in's certification for the account's phone
        // The flag values the test expects: 1 after a matching certification, 3 when the name is
        // missing, 2 when the service answers 404 or the page reports failure, and 4 when the
        // phone differs from PHONE.
        assertEquals("1", row("SELECT auth_flag FROM sms_user"));
        assertEquals(auth.getString(R.string.auth_success), dialogText());
        StubServer.addCertification("imp_noname", null, PHONE);
        // Each later certification runs on a fresh AuthActivity not recorded in built; certify
        // checks its page and bridge just as for the first.
        certify(newAuth(), "success", "imp_noname");     // a certification without a name
        assertEquals("3", row("SELECT auth_flag FROM sms_user"));
        assertEquals(auth.getString(R.string.auth_fail), dialogText());
        certify(newAuth(), "success", "imp_unknown");    // the identity service answers 404
        assertEquals("2", row("SELECT auth_flag FROM sms_user"));

        StubServer.addCertification("imp_other", "김철수", "01099998888");
        certify(newAuth(), "success", "imp_other");
        assertEquals("4", row("SELECT auth_flag FROM sms_user"));
        assertEquals(auth.getString(R.string.phone_different), dialogText());

        AuthActivity failed = newAuth();
        certify(failed, "fail", "");
        assertEquals("2", row("SELECT auth_flag FROM sms_user"));
        assertEquals(auth.getString(R.string.auth_fail), dialogText());
        // Confirming the failure dialog finishes the screen with RESULT_CANCELED.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
    }

    private static AuthActivity newAuth() {
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /** Hands the page's result to the screen's bridge, as authhtml.html's script does, and waits for the answer dialog. */
    private static void certify(AuthActivity auth, String status, String impUid) {
        WebView web = auth.findViewById(R.id.activity_auth_webView);
        // The screen must have loaded its local page before the bridge is called.
        assertEquals("file:///android_asset/authhtml.html", shadowOf(web).getLastLoadedUrl());
        // The dialog shown before the call is kept, so the wait ends only when a new dialog
        // instance appears; the answer comes from the server on another thread.
        Dialog before = ShadowDialog.getLatestDialog();
        ((AuthActivity.JsBridge) shadowOf(web).getJavascriptInterface("Android")).processAuthResult(status, impUid);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
    }

    /** Asks to pay, opens the payment screen, gives it another page's alert and then the stand-in page's alert as the WebView would, and hands its result back. */
    private static WebActivityKSPay pay(ChargeActivity charge) throws IOException {
        // Confirming the payment question is what starts WebActivityKSPay.
        click(charge, R.id.btn_ok);
        answer(DialogInterface.BUTTON_POSITIVE);
        WebActivityKSPay pay = next(charge, WebActivityKSPay.class);
        WebView web = pay.findViewById(R.id.webView1);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        shadowOf(web).getWebChromeClient().onJsAlert(web, "https://ad.example/", "O|T0|00000000|paid", new JsResult(r -> { }));  // no payment result
        assertTrue(payPageAlert(pay).getResult());      // answered: the page's script goes on
        // The payment screen finishes itself once its result is known, off the main thread, so the
        // test waits before handing its result back to charge.
        waitFor(pay::isFinishing);
        returnTo(pay, charge);
        return pay;
    }
}
