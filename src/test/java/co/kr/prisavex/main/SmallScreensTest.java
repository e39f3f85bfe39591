/*
 * Runs each small screen as its caller starts it: wifi help, web consent, funeral notice input,
 * image send confirmation, line-by-line text, and the two number pickers. Screens started by
 * compose are taken with next, and their result is handed back by calling onActivityResult
 * directly with the request code compose expects. Screens that read static SmsState fields get
 * those fields set before Robolectric builds them, and the tests then check the preferences and
 * SmsState fields each screen writes back. pick clicks a column in a picker row built straight
 * from the list's adapter.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.media.SmsState;
import app.msgdb.SmsMessage;

import co.kr.prisavex.plssend.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job: the small screens, each run as its caller starts it. */
public class SmallScreensTest extends AppTestBase {

    @Test
    public void wifiHelpShowsUntilItsBoxIsChecked() {
        // Compose opens wifi help each time until its preference is set, and OK without the box
        // only closes it.
        WifiActivity wifi = next(openCompose(), WifiActivity.class);
        wifi.ok_pressed(null);
        assertTrue(wifi.isFinishing());
        wifi = next(openCompose(), WifiActivity.class);
        click(wifi, R.id.check_box);
        wifi.ok_pressed(null);
        assertEquals(1, SmsState.getPrefInt("NOT_VIEW_WIFI_HELP", 0));
        // With NOT_VIEW_WIFI_HELP at 1, compose starts nothing.
        assertNull(started(openCompose()));
    }

    @Test
    public void webAgreeBoxDecidesConsentAndResult() {
        SMSActivity sms = openCompose();
        next(sms, WifiActivity.class);
        click(sms, R.id.rb_web);
        WebAgree agree = next(sms, WebAgree.class);
        // OK without the consent box cancels, and the default of 9 proves that 0 was actually
        // written.
        agree.ok_pressed(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agree).getResultCode());
        assertEquals(0, SmsState.getPrefInt("WebAgree", 9));

        click(sms, R.id.rb_web);
        agree = next(sms, WebAgree.class);
        click(agree, R.id.check_box1);
        agree.ok_pressed(null);
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
        assertEquals(1, SmsState.getPrefInt("WebAgree", 0));
        // Request code 111 is web consent's answer, and compose then asks for authentication.
        sms.onActivityResult(111, Activity.RESULT_OK, null);
        assertEquals(sms.getString(R.string.auth_need), dialogText());
    }

    @Test
    public void funeralNoticeFillsTheMessage() {
        SMSActivity sms = openCompose();
        next(sms, WifiActivity.class);
        sms.btn_funeral_message_pressed(null);
        FuneralInput input = next(sms, FuneralInput.class);
        input.ok_pressed(null);
        // Without a name, OK leaves the input open.
        assertFalse("a notice needs the name", input.isFinishing());
        ((EditText) input.findViewById(R.id.et_name)).setText("홍길동");
        ((EditText) input.findViewById(R.id.et_place)).setText("서울병원 1호실");
        input.ok_pressed(null);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // Request code 999 is the notice's answer. Compose then builds its text from the name and
        // place, and sets the title.
        sms.onActivityResult(999, Activity.RESULT_OK, null);
        assertEquals("[부고]\n고(故) 홍길동님께서 별세하셨기에 삼가 알려드립니다.\n\n빈소: 서울병원 1호실", text(sms, R.id.et_content));
        assertEquals("부고", text(sms, R.id.et_title));
    }

    @Test
    public void imageConfirmGoesOnToTheWebSendOnlyWhenConfirmed() throws Exception {
        SMSActivity sms = openCompose();
        next(sms, WifiActivity.class);
        SmsState.selectionState.setFileList(jpeg().getPath());
        // One selected image in web mode makes send go through the confirmation screen.
        SmsState.isWebSend = true;   // web mode, as rb_web_pressed sets it
        ((EditText) sms.findViewById(R.id.et_content)).setText("안내 사진입니다");

        sms.send_pressed(null);
        ImageActivity confirm = next(sms, ImageActivity.class);
        assertEquals("사진 1장을 포함하여 웹으로 발송합니다.", text(confirm, R.id.tv_message));
        // With one image, the second preview is hidden.
        assertEquals(View.GONE, confirm.findViewById(R.id.iv_img2).getVisibility());
        confirm.prev_pressed(null);
        sms.onActivityResult(SMSActivity.IMAGE_SEND_CODE, shadowOf(confirm).getResultCode(), null);
        // prev returns a result that leaves the send unrequested.
        assertFalse(sms.sendRequested);

        sms.send_pressed(null);
        confirm = next(sms, ImageActivity.class);
        confirm.ok_pressed(null);
        sms.onActivityResult(SMSActivity.IMAGE_SEND_CODE, shadowOf(confirm).getResultCode(), null);
        assertTrue(sms.sendRequested);
        waitFor(() -> !sms.sendRequested);   // the points came back and the web send went on
        assertEquals(sms.getString(R.string.ask_auth), dialogText());
    }

    @Test
    public void textScreenShowsTheMessageLineByLine() {
        // TextActivity takes its text from currentContact.phone and its title from currentText
        // plus a suffix.
        SmsState.currentContact = new SmsMessage();
        SmsState.currentContact.phone = "내일 모임\n\n장소: 본관\n";
        SmsState.currentText = "모임";
        TextActivity screen = Robolectric.buildActivity(TextActivity.class).setup().get();
        assertEquals("모임 메시지", text(screen, R.id.tv_title));
        ListView list = screen.findViewById(R.id.lv_list);
        // The text has three lines: the blank middle line counts, but the trailing newline adds
        // none, so row 2 is the place line.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("장소: 본관", String.valueOf(((TextView) row.findViewById(R.id.tv_sentence)).getText()));
    }

    /** Clicks the given column of a picker row. */
    private static void pick(Activity picker, int row, int column) {
        ListView list = picker.findViewById(android.R.id.list);
        // Column 0 clicks tv_str1, and any other column clicks tv_str2.
        list.getAdapter().getView(row, null, list).findViewById(column == 0 ? R.id.tv_str1 : R.id.tv_str2).performClick();
    }

    @Test
    public void selectList1PicksAnEntry() {
        // Two entries per row, so row 1 holds entry 3 in column 0 and an empty cell in column 1.
        SmsState.phoneNumbers = new java.util.ArrayList<>(Arrays.asList("01011112222", "01033334444", "01055556666"));
        SelectList1 picker = Robolectric.buildActivity(SelectList1.class).setup().get();
        pick(picker, 1, 1);   // the empty cell after the last entry
        assertEquals("0", SmsState.pickedIndex);
        assertFalse(picker.isFinishing());
        pick(picker, 1, 0);
        // Row 1 column 0 is the third entry, and pickedIndex records it counted from 1, as "3".
        assertEquals("3", SmsState.pickedIndex);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void selectList2PicksFromItsSecondTab() {
        SmsState.phoneNumbers = new java.util.ArrayList<>(Arrays.asList("01011112222", "01033334444", "01055556666"));
        SmsState.selectedPhones = new java.util.ArrayList<>(Arrays.asList("01077778888", "01099990000"));
        ActivityController<SelectList2> screen = Robolectric.buildActivity(SelectList2.class).setup();
        SelectList2 picker = screen.get();
        // The screen registers itself in SmsState while it lives.
        assertSame(picker, SmsState.selectList2View);
        ListView list = picker.findViewById(android.R.id.list);
        picker.findViewById(R.id.tv_title2).performClick();
        assertEquals(1, list.getCount());   // the list is told of the other tab's size at the switch, not at its next layout
        // The second tab lists selectedPhones, so column 1 of row 0 is its second entry, recorded
        // as "2" with tab 1.
        pick(picker, 0, 1);
        assertEquals("2", SmsState.pickedIndex);
        assertEquals(1, SmsState.pickedTab);
        assertTrue(picker.isFinishing());
        screen.pause().stop().destroy();
        // Destroying the screen clears the SmsState reference.
        assertNull(SmsState.selectList2View);
    }
}
