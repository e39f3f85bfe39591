/*
 * Drives the saved-phrase screens the way a user would. The compose screen starts MessageList,
 * MessageList starts PhraseRegister to add, edit or delete a phrase, and choosing a row sends its
 * title, content and image back to compose. Until a category is picked, the list shows my own
 * phrases, checked through SmsState.messageList. After pickCategory, phrases are rows of the
 * server's phrase table, read back with row, seq and serverPhrases. Server work finishes later, so
 * each step that changes the table waits with waitFor before the next gesture. Each helper plays
 * one gesture on the screen that next has just handed over.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

import stubs.StubServer;

/** Job 8: saved phrases, my own (the phone's phrase table) and a category's (the server's), with images. */
public class SavedPhrasesTest extends AppTestBase {

    @Test
    public void savedPhrasesRegisterChooseModifyDelete() throws Exception {
        java.nio.file.Files.write(new File(StubServer.dir("sms_img"), seq("감사 인사") + ".jpg").toPath(), png());
        SMSActivity sms = openCompose();
        // Handlers are called directly with a null view, just as a click would call them.
        sms.btn_saved_message_pressed(null);
        MessageList list = next(sms, MessageList.class);

        // No category has been picked yet, so this registers into my own list, and the new phrase
        // becomes row 0.
        PhraseRegister reg = register(list, "감사 인사", "늘 감사합니다");
        back(reg, list);
        assertEquals("감사 인사", rowTitle(list, 0));
        // Choosing a row finishes the list, and returnTo hands its result to compose, which fills
        // the title and content fields.
        choose(list, 0);
        assertTrue(list.isFinishing());
        returnTo(list, sms);
        assertEquals("감사 인사", ((TextView) sms.findViewById(R.id.et_title)).getText().toString());
        assertEquals("늘 감사합니다", ((TextView) sms.findViewById(R.id.et_content)).getText().toString());

        // The first edit changes nothing but the image, and modify still stores it in the row's
        // imagePaths.
        sms.btn_saved_message_pressed(null); // my phrase keeps an image picked alone
        list = next(sms, MessageList.class);
        list.editItem(0);
        reg = next(list, PhraseRegister.class);
        pickImage(reg);
        reg.modify_pressed(null);
        back(reg, list);
        // my_pressed reloads my list, so messageList.get(0) reflects the saved edit.
        list.my_pressed(null);
        assertTrue(new File(SmsState.messageList.get(0).imagePaths).length() > 0);
        list.editItem(0);
        reg = next(list, PhraseRegister.class);
        pickImage(reg); // with new text, a new image replaces the old one
        ((EditText) reg.findViewById(R.id.et_str2)).setText("늘 고맙습니다");
        reg.modify_pressed(null);
        // Changing the text asks for confirmation, and the positive button lets the save go on.
        answer(DialogInterface.BUTTON_POSITIVE);
        back(reg, list);
        list.my_pressed(null);
        choose(list, 0);
        returnTo(list, sms);
        assertEquals("이미지 1개", ((TextView) sms.findViewById(R.id.tv_img_cnt)).getText().toString());
        // The chosen phrase's image becomes the selection's file, and compose reports one image.
        assertTrue(new File(SmsState.selectionState.fileList).length() > 0);

        sms.btn_saved_message_pressed(null);
        list = next(sms, MessageList.class);
        // Switching to a category loads its server rows asynchronously, and only the prepared
        // phrase is there at first.
        pickCategory(list, "감사");
        waitFor(() -> SmsState.messageList.size() == 1);
        // Registering inside a category writes to the server table, and the editor raises its
        // finished field once that is done.
        PhraseRegister adding = register(list, "새 소식", "주일에 뵙겠습니다");
        waitFor(() -> adding.finished);
        assertEquals(1, serverPhrases("새 소식"));
        back(adding, list);
        // Going back reloads the category, and the newest phrase is listed first.
        waitFor(() -> SmsState.messageList.size() == 2);
        assertEquals("새 소식", rowTitle(list, 0));

        list.editItem(0);
        reg = next(list, PhraseRegister.class);
        // For an account without manage_flag, the approve/reject block stays invisible (compare
        // testAccountHidesAndApprovesServerPhrase).
        assertEquals(android.view.View.INVISIBLE, reg.findViewById(R.id.ll_approve).getVisibility());
        ((EditText) reg.findViewById(R.id.et_str2)).setText("주일 오후에 뵙겠습니다 \\(^o^)/");
        reg.modify_pressed(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The backslash and symbols must reach the server exactly as typed.
        waitFor(() -> "주일 오후에 뵙겠습니다 \\(^o^)/".equals(row("SELECT content FROM phrase WHERE title = '새 소식'")));
        reg.onBackPressed();
        // Once the edit is saved, back closes the editor at once, with no discard question.
        assertTrue("asked to discard saved changes", reg.isFinishing());
        choose(list, 0); // no image on the server: the text still comes
        waitFor(list::isFinishing);
        returnTo(list, sms);
        assertEquals("주일 오후에 뵙겠습니다 \\(^o^)/", ((TextView) sms.findViewById(R.id.et_content)).getText().toString());
        sms.btn_saved_message_pressed(null);
        list = next(sms, MessageList.class);
        pickCategory(list, "감사");
        // Reopening the list for the same category brings the edited row back as row 0.
        waitFor(() -> SmsState.messageList.size() == 2);

        list.editItem(0);
        reg = next(list, PhraseRegister.class);
        assertEquals("주일 오후에 뵙겠습니다 \\(^o^)/", ((EditText) reg.findViewById(R.id.et_str2)).getText().toString());
        reg.delete_pressed(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        PhraseRegister deleting = reg;
        // Deleting is confirmed first, and the editor finishes only after the server row is gone.
        waitFor(deleting::isFinishing);
        assertEquals(0, serverPhrases("새 소식"));
        // reg is already finishing, so back skips onBackPressed and only delivers the result to
        // the list.
        back(reg, list);
        waitFor(() -> SmsState.messageList.size() == 1);
        assertEquals("감사 인사", rowTitle(list, 0));
        choose(list, 0); // the category's phrase brings its image from the server
        waitFor(list::isFinishing);
        returnTo(list, sms);
        // Compared with a fresh png() call, so this relies on png() returning the same bytes every
        // time.
        assertEquals(png().length, new File(SmsState.selectionState.fileList).length());
    }

    @Test
    public void emptyTitleOrContentRegistersNothingAndTextIsKeptAsTyped() throws Exception {
        SMSActivity sms = openCompose();
        sms.btn_saved_message_pressed(null);
        MessageList list = next(sms, MessageList.class);
        register(list, "제목만", "");
        register(list, "", "내용만");
        register(list, "인사", "It's 'ok'");
        list.my_pressed(null);
        // Of the three attempts, only the complete phrase reached my list.
        assertEquals(1, SmsState.messageList.size());
        assertEquals("It's 'ok'", SmsState.messageList.get(0).content);

        pickCategory(list, "일반");
        register(list, "제목만", "");
        register(list, "", "내용만");
        register(list, "경로", "C:\\new");
        waitFor(() -> "C:\\new".equals(row("SELECT content FROM phrase WHERE title = '경로'")));
        // Nothing marks a rejected registration, so a fixed pause gives any stray insert time to
        // land before counting.
        Thread.sleep(500);
        // serverPhrases("") counts rows whose title is empty.
        assertEquals(0, serverPhrases("제목만") + serverPhrases(""));
    }

    @Test
    public void newServerPhraseWithImageIsUploadedAndReportedAsRegistered() throws Exception {
        SMSActivity sms = openCompose();
        sms.btn_saved_message_pressed(null);
        MessageList list = next(sms, MessageList.class);
        pickCategory(list, "기도");
        list.register_pressed(null);
        PhraseRegister reg = next(list, PhraseRegister.class);
        pickImage(reg);
        ((EditText) reg.findViewById(R.id.et_str1)).setText("기도 제목");
        ((EditText) reg.findViewById(R.id.et_str2)).setText("함께 기도합니다");
        reg.register_pressed(null);
        EditText title = reg.findViewById(R.id.et_str1);
        // Waiting for either outcome lets the next assertion tell which path register took.
        waitFor(() -> reg.isFinishing() || title.getText().length() == 0);
        assertFalse("a new phrase was reported as modified", reg.isFinishing());
        assertTrue(new File(StubServer.dir("sms_img"), seq("기도 제목") + ".jpg").length() > 0);
        // The upload produces two files named by the new row's seq: the image and an _s variant.
        assertTrue(new File(StubServer.dir("sms_img"), seq("기도 제목") + "_s.jpg").length() > 0);
        // the screen stays for the next phrase: one without an image gets none
        title.setText("둘째");
        ((EditText) reg.findViewById(R.id.et_str2)).setText("내용");
        reg.register_pressed(null);
        waitFor(() -> title.getText().length() == 0);
        // The cleared screen keeps no earlier image, so the second phrase uploads none.
        assertFalse(new File(StubServer.dir("sms_img"), seq("둘째") + ".jpg").exists());
    }

    @Test
    public void testAccountHidesAndApprovesServerPhrase() throws Exception {
        sql("UPDATE sms_user SET manage_flag = 1");
        SMSActivity sms = openCompose();
        sms.btn_saved_message_pressed(null);
        MessageList list = next(sms, MessageList.class);
        pickCategory(list, "감사");
        waitFor(() -> SmsState.messageList.size() == 1);
        list.editItem(0);
        PhraseRegister reg = next(list, PhraseRegister.class);
        RadioButton approve = reg.findViewById(R.id.rb_approve), reject = reg.findViewById(R.id.rb_reject);
        assertTrue(approve.isChecked());
        reject.performClick();
        waitFor(() -> "N".equals(row("SELECT showYn FROM phrase WHERE title = '감사 인사'")));
        // Rejecting also finishes the editor, so approving afterwards still acts on the radio left
        // in reg.
        waitFor(() -> reg.finished);
        approve.performClick();
        waitFor(() -> "Y".equals(row("SELECT showYn FROM phrase WHERE title = '감사 인사'")));
    }

    /**
     * Returns the editor without going back, so callers decide when its result reaches the list.
     */
    private static PhraseRegister register(MessageList list, String title, String content) {
        list.register_pressed(null);
        PhraseRegister reg = next(list, PhraseRegister.class);
        ((EditText) reg.findViewById(R.id.et_str1)).setText(title);
        ((EditText) reg.findViewById(R.id.et_str2)).setText(content);
        reg.register_pressed(null);
        return reg;
    }

    /**
     * Makes the content resolver serve png() bytes for a media Uri. It then answers the picker
     * that image_pressed started with RESULT_OK and that Uri as the data.
     */
    private void pickImage(PhraseRegister reg) {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png()));
        reg.image_pressed(null);
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Builds a fresh row view from the adapter and clicks its ll_message area, which is what
     * choosing a row means.
     */
    private static void choose(MessageList list, int i) {
        list.listView.getAdapter().getView(i, null, list.listView).findViewById(R.id.ll_message).performClick();
    }

    private static void pickCategory(MessageList list, String name) {
        list.qt_pressed(null);
        PhraseCategorySelect select = next(list, PhraseCategorySelect.class);
        // categoryNames are shown three to a row, so index 4 sits in row 1 under tv_str2. A name
        // not in the array gives -1, and cells[-1] throws.
        int i = java.util.Arrays.asList(SmsState.categoryNames).indexOf(name);
        int[] cells = {R.id.tv_str1, R.id.tv_str2, R.id.tv_str3};
        ListView rows = select.findViewById(android.R.id.list);
        rows.getAdapter().getView(i / 3, null, rows).findViewById(cells[i % 3]).performClick();
        back(select, list);
    }

    /** The user leaves `from` with its back button; its result goes to `to`. */
    private static void back(Activity from, Activity to) {
        // A screen that already closed itself is not pressed again, and its result is delivered
        // either way.
        if (!from.isFinishing()) from.onBackPressed();
        returnTo(from, to);
    }

    private static String rowTitle(MessageList list, int i) {
        // Reads the title of a freshly built row view, so it reflects the adapter's data right
        // now.
        return ((TextView) list.listView.getAdapter().getView(i, null, list.listView).findViewById(R.id.tv_title)).getText().toString();
    }

    private static int serverPhrases(String title) {
        // Counts server rows with this exact title, returning 0 once a phrase is deleted.
        return Integer.parseInt(row("SELECT count(*) FROM phrase WHERE title = '" + title + "'"));
    }

    private static String seq(String title) {
        // The seq string names the phrase's image files in the server's sms_img folder.
        return row("SELECT seq FROM phrase WHERE title = '" + title + "'");
    }

    private static byte[] png() {
        // A 40×30 bitmap compressed as PNG at quality 100 serves as every image the tests pick or
        // upload.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
