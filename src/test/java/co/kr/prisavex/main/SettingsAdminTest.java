/*
 * Exercises the settings screen, EnvSettings. A normal account sees six rows and can leave the
 * service. A managing account (manage_flag 2) sees thirteen rows, including statistics rows filled
 * one after another from seeded tables and rows that open the admin lists. The tests seed those
 * tables with SQL that uses the database's date functions, so the counts are taken relative to the
 * current day and month. UserManage is then driven through search, save, settling of failed sends
 * and a payment cancel. rowText and clickRow build each row from the adapter, and clickRow idles
 * the main looper so that whatever the click starts is ready to inspect.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the settings screen (points, help, terms, leaving) and, for managing accounts, statistics and admin screens. */
public class SettingsAdminTest extends AppTestBase {
    /**
     * The current time as a yyyyMMddHHmm string, the form the send_date and SEND_DATE columns
     * hold.
     */
    static final String NOW = "DATE_FORMAT(NOW(), '%Y%m%d%H%i')";
    /**
     * The first day of the previous month, which puts a row into the previous month's statistics.
     */
    static final String PREV_MONTH = "DATE_FORMAT(NOW() - INTERVAL 1 MONTH, '%Y-%m-01')";
    /**
     * Midnight today minus 12 hours, which is noon of the previous day.
     */
    static final String YESTERDAY = "(CURDATE() - INTERVAL 12 HOUR)";

    @Test
    public void normalAccountSeesSixRowsAndLeaves() throws Exception {
        startApp();
        // Built with startApp and setup rather than openCompose, so it can be paused and resumed
        // after the account leaves.
        ActivityController<SMSActivity> sms = Robolectric.buildActivity(SMSActivity.class).setup();
        sms.get().btn_setting_pressed(null);
        EnvSettings env = next(sms.get(), EnvSettings.class);
        assertEquals(6, env.listView.getAdapter().getCount());
        assertEquals("○ 포인트: 무료 1000 / 유료 5000", rowText(env, 0));

        clickRow(env, 3); // the terms page
        Intent terms = shadowOf(env).getNextStartedActivity();
        assertEquals("https://app.example/person2.html", terms.getStringExtra("url"));

        // Leaving asks twice, and only the second yes acts.
        clickRow(env, 5);
        answer(DialogInterface.BUTTON_POSITIVE); // "leave?"
        assertFalse(env.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE); // "really?"
        waitFor(env::isFinishing);
        // Leaving sets leave_flag and zeroes both the free and the paid points.
        assertEquals("1 0 0", row("SELECT concat(leave_flag, ' ', point, ' ', pay_point) FROM sms_user WHERE phone = '" + PHONE + "'"));
        // On resume, the compose screen finds the account gone and finishes.
        sms.pause().resume();
        assertTrue(sms.get().isFinishing());
    }

    @Test
    public void managerSeesStatisticsAndAdminLists() throws Exception {
        sql("UPDATE sms_user SET manage_flag = 2");
        // User 2 registered last month and has left, and user 3 registered now.
        sql("INSERT INTO sms_user (user_seq, phone, point, pay_point, reg_dt, login_dt, leave_flag) VALUES"
                + " (2, '01022223333', 300, 700, " + PREV_MONTH + ", NOW(), 1), (3, '01033334444', 0, 0, NOW(), NOW(), 0)");
        sql("UPDATE sms_user SET callback2 = '0212345678' WHERE user_seq = 3");
        sql("INSERT INTO web_send_detail (message_id, dest_phone, succ_flag) VALUES ('3_a', '01099998888', 1)");
        sql("INSERT INTO pay_info (merchant_uid, user_seq, paid_amount, apply_stat, req_dt) VALUES ('nhb01_a', 2, 33000, 1, " + PREV_MONTH + "),"
                + " ('nhb01_b', 3, 88000, 1, NOW()), ('nhb01_c', 3, 165000, 9, NOW()), ('nhb02_d', 3, 1000, 1, NOW())");
        sql("INSERT INTO web_send (message_id, user_seq, SCHEDULE_TYPE, phone, send_dt, send_date, send_cnt, success_cnt, type, message, ppoint_used) VALUES"
                + " ('3_a', 3, 0, '01033334444', NOW(), " + NOW + ", 1, 1, 0, 'hello', 20),"
                + " ('3_p', 3, 0, '01033334444', " + PREV_MONTH + ", DATE_FORMAT(" + PREV_MONTH + ", '%Y%m%d1200'), 2, 2, 1, 'old', 80),"
                + " ('3_y', 3, 0, '01033334444', " + YESTERDAY + ", DATE_FORMAT(NOW() + INTERVAL 2 DAY, '%Y%m%d%H%i'), 1, 0, 2, 'mms', 100),"
                + " ('1_b', 1, 0, '01055551234', NOW(), " + NOW + ", 5, 5, 3, 'phone', 25),"
                + " ('3_r', 3, 1, '01033334444', NOW(), DATE_FORMAT(NOW() + INTERVAL 1 DAY, '%Y%m%d%H%i'), 2, 0, 0, 'later', 40)");
        // A queued SMS row for the reserved send 3_r, which the cancel below must remove.
        sql("INSERT INTO SDK_SMS_SEND (SEND_DATE, DEST_INFO, RESERVED1) VALUES ('29991231000000', '^01099998888', '3_r')");
        SMSActivity sms = openCompose();
        sms.btn_setting_pressed(null);
        EnvSettings env = next(sms, EnvSettings.class);
        assertEquals(13, env.listView.getAdapter().getCount());
        // Rows 6 to 9 are filled by chained requests, so waiting for row 9 waits for all of them.
        waitFor(() -> rowText(env, 9).contains("금일 단5")); // the last count of the chain
        assertEquals("○ 회원: 전체 3 / 이번 달 2 / 오늘 2", rowText(env, 6));
        // The payment sums leave out nhb01_c (apply_stat 9) and nhb02_d.
        assertEquals("○ 결제: 지난 달 33,000 / 이번 달 88,000 / 오늘 88,000", rowText(env, 7));
        // The figures match success_cnt per type, so 3_y and 3_r, with no successes, add nothing.
        assertEquals("○ 웹발송: 전월 단0 장2 M0 / 금월 단1 장0 M0 / 금일 단1 장0 M0", rowText(env, 8));
        assertEquals("○ 폰발송: 전월 단0 장0 M0 / 금월 단5 장0 M0 / 금일 단5 장0 M0", rowText(env, 9));

        clickRow(env, 6);
        UserList users = next(env, UserList.class);
        waitFor(() -> text(users, R.id.tv_title).equals("회원 목록(3)"));
        clickRow(env, 12);
        LeaveList left = next(env, LeaveList.class);
        waitFor(() -> text(left, R.id.tv_title).equals("탈퇴회원 목록(1)"));
        // Only user 2 has left_flag set, so it is the single entry.
        assertEquals("01022223333", left.items.get(0).phone);
        clickRow(env, 11);
        ChangeNumList changed = next(env, ChangeNumList.class);
        waitFor(() -> text(changed, R.id.tv_title).equals("발신번호 변경 목록(1)"));
        clickRow(env, 7);
        PayList pays = next(env, PayList.class);
        waitFor(() -> text(pays, R.id.tv_title).equals("결제 목록(3)"));

        clickRow(env, 8);
        WebSendList sends = next(env, WebSendList.class);
        waitFor(() -> sends.listView.getAdapter().getCount() == 4); // today's three sends and the header
        // Adapter position 0 is the header, so the send at contacts index k is drawn at position
        // k+1.
        int position = 1;
        while (!SmsState.getActiveContacts().get(position - 1).messageId.equals("3_r")) position++;
        View reserved = sends.listView.getAdapter().getView(position, null, sends.listView);
        TextView reserveView = reserved.findViewById(R.id.tv_reserve);
        // Only a reserved send not yet sent shows the touch-to-cancel label.
        assertTrue(reserveView.getText().toString().endsWith("[취소시 터치]"));
        reserveView.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The cancel sets SCHEDULE_TYPE to 2.
        waitFor(() -> row("SELECT SCHEDULE_TYPE FROM web_send WHERE message_id = '3_r'").equals("2"));
        assertEquals("4040 0", row("SELECT concat(pay_point, ' ', (SELECT count(*) FROM SDK_SMS_SEND)) FROM sms_user WHERE user_seq = 3")); // paid: plan 2 (3000) and 1000; the cancel gives back 40

        sends.prev_pressed(null); // 3_y and 3_r come only from the second query (by send_dt): both answers are in
        waitFor(() -> sends.listView.getAdapter().getCount() == 2 && SmsState.getActiveContacts().get(0).messageId.equals("3_y"));
        sends.search_pressed(null); // by a recipient's number, the 8 digits after 010
        // The search field takes the eight digits after the 010 prefix.
        sends.searchEdit.setText("99998888");
        sends.search_pressed1(null);
        waitFor(() -> sends.listView.getAdapter().getCount() == 2 && SmsState.getActiveContacts().get(0).messageId.equals("3_a"));
    }

    @Test
    public void userManageFindsSavesSettlesAndRejects() throws Exception {
        // RESERVED1 starts with the sender's user_seq, so 1_x belongs to user 1 and 12_z to
        // another user.
        sql("INSERT INTO SDK_SMS_REPORT (RESERVED1, FAIL_COUNT, SEND_DATE) VALUES ('1_x', 1, " + NOW + "), ('12_z', 1, " + NOW + ")");
        sql("UPDATE sms_user SET callback3 = '0212345678'");
        sql("INSERT INTO SDK_MMS_REPORT (RESERVED1, FAIL_COUNT, CONTENT_COUNT, SEND_DATE) VALUES ('1_y', 1, 0, " + NOW + ")");
        sql("INSERT INTO pay_info (merchant_uid, user_seq, paid_amount, apply_stat) VALUES ('nhb01_e', 1, 33000, 1), ('nhb01_f', 5, 88000, 1)");
        startApp();
        // Static SmsState is reset so that an unchanged currentText shows no search ran.
        SmsState.selectedUserSeq = 0;
        SmsState.currentText = "";
        UserManage um = Robolectric.buildActivity(UserManage.class).setup().get();
        um.preNoEdit.setText("020");
        um.postNo1Edit.setText("5555");
        um.postNo2Edit.setText("1234");
        um.search_pressed(null); // not a mobile number: nothing is asked
        assertTrue(um.preNoEdit.hasFocus());
        assertEquals("", SmsState.currentText);

        um.preNoEdit.setText("010");
        um.search_pressed(null);
        // The send statistics are written last, so any text there means the search answered.
        waitFor(() -> um.sendStatsView.length() > 0);
        assertEquals("1,000", um.pointEdit.getText().toString());
        assertEquals("6,000", um.payPointEdit.getText().toString()); // 5000 and the paid first plan's 1000

        // The field holds a comma-formatted number, and 2,500 is stored as 2500.
        um.pointEdit.setText("2,500");
        // Cleared so that the next waitFor sees only the answer to this press.
        um.sendStatsView.setText("");
        um.ok_pressed(null);
        waitFor(() -> um.sendStatsView.length() > 0);
        assertEquals("UPDATE SUCCESS!", ShadowToast.getTextOfLatestToast());
        // callback3 is kept as loaded, not cleared by the save.
        assertEquals("2500 0212345678", row("SELECT concat(point, ' ', callback3) FROM sms_user WHERE user_seq = 1"));

        um.sendStatsView.setText(""); // one failed SMS (20) and one failed LMS (40) are given back; user 12's stays
        um.adjust_pressed(null);
        waitFor(() -> um.sendStatsView.length() > 0);
        // 6060 is the 6,000 shown plus 20 and 40. RESERVED2 marks 1,0 for 1_x and 12_z in
        // REPORT_SEQ order, and 1 for the MMS row.
        assertEquals("6060 1,0 1", row("SELECT concat(pay_point, ' ', (SELECT GROUP_CONCAT(RESERVED2 ORDER BY REPORT_SEQ) FROM SDK_SMS_REPORT),"
                + " ' ', (SELECT RESERVED2 FROM SDK_MMS_REPORT)) FROM sms_user WHERE user_seq = 1"));

        um.pay_list_pressed(null); // only this user's payments
        PayList pays = next(um, PayList.class);
        waitFor(() -> text(pays, R.id.tv_title).equals("결제 목록(1)"));
        // This list has no header, so position 0 is the payment itself.
        pays.listView.performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);    // cancel this payment
        WebActivityKSPay cancel = next(pays, WebActivityKSPay.class);
        payPageAlert(cancel);    // the stand-in's cancel page answers: not cancelled
        waitFor(cancel::isFinishing);
        // Since the cancel failed, apply_stat stays 1.
        assertEquals("1", row("SELECT apply_stat FROM pay_info WHERE merchant_uid = 'nhb01_e'"));

        um.postNo2Edit.setText("0000"); // a number with no account: OK changes no other account
        um.search_pressed(null);
        waitFor(() -> um.sendStatsView.length() > 0);
        um.pointEdit.setText("9");
        um.ok_pressed(null);
        // No screen change marks the end of this save, so a fixed pause precedes the check.
        Thread.sleep(1000);
        assertEquals("2500", row("SELECT point FROM sms_user WHERE user_seq = 1"));
    }

    static String rowText(EnvSettings env, int position) {
        // A fresh row view each call, so the text reflects the adapter's data at that moment.
        View row = env.listView.getAdapter().getView(position, null, env.listView);
        return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
    }

    static void clickRow(EnvSettings env, int position) {
        env.listView.getAdapter().getView(position, null, env.listView).findViewById(R.id.ll_button).performClick();
        // Runs the looper's pending work so the activity or dialog started by the click exists
        // before next or answer looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
