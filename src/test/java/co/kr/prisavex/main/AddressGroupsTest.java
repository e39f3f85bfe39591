/*
 * Robolectric tests for the address-book screens. ContactsList, DetailList and PhoneImport are
 * driven through their button handlers, and dialogs are answered through AppTestBase helpers.
 * Results are checked in SmsState, in the group files on disk and in the stub server's sms_group
 * table. PhoneContacts replaces the phone's contacts provider with a fixed table, so every name
 * and number asserted below traces back to ROWS. The static helpers lay out a ListView before
 * reading its children, because a list has no child views until it is measured and laid out.
 */
package co.kr.prisavex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.media.MessageGroup;
import app.media.MessageItem;
import app.media.SmsState;
import app.media.Utils;

import co.kr.prisavex.plssend.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

/** Job 5: address-book groups built from the phone's contacts, picked, saved, edited, deleted. */
public class AddressGroupsTest extends AppTestBase {

    /** The phone's contact store: three contacts, 가족 (1, 2) and 교회 (3). */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row starts with the URI path it answers, followed by column=value pairs. The /data
         * rows link contacts to groups through data1, putting contacts 1 and 2 in group 1 (가족) and
         * contact 3 in group 2 (교회).
         */
        static final String[][] ROWS = {
                {"/groups", "_id=1", "title=가족"}, {"/groups", "_id=2", "title=교회"},
                {"/data", "contact_id=1", "data1=1"}, {"/data", "contact_id=2", "data1=1"}, {"/data", "contact_id=3", "data1=2"},
                {"/data/phones", "contact_id=1", "display_name=김철수", "data1=010-1111-2222"},
                {"/data/phones", "contact_id=2", "display_name=이영희", "data1=010-3333-4444"},
                {"/data/phones", "contact_id=3", "display_name=박민수", "data1=+82 10-5555-6666"}};

        /**
         * Selection, arguments and sort order are ignored: every row of the requested path is
         * returned. Each projected column is filled from its matching pair and left null
         * otherwise. For /data/phones projected as contact_id, data1, the first row becomes 1,
         * 010-1111-2222.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                if (!row[0].equals(uri.getPath())) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    for (int j = 1; j < row.length; j++)
                        if (row[j].startsWith(projection[i] + "=")) values[i] = row[j].substring(projection[i].length() + 1);
                cursor.addRow(values);
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phoneContacts() {
        // Registering under the contacts authority sends the app's contact queries to
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // SmsState is static, so the search keyword and rejected numbers are reset to keep one
        // test's state out of the next.
        SmsState.searchKeyword = "";
        SmsState.rejectedNumbers.clear();
    }

    @Test
    public void addressBookGroupsFromPhoneToServer() throws Exception {
        SMSActivity sms = openCompose();
        sms.btn_phone_contacts_pressed(null);
        ContactsList contacts = next(sms, ContactsList.class);
        // Answering yes builds groups from the contacts. The wait expects three groups (가족, 교회 and
        // 수신거부) and no search still running.
        answer(DialogInterface.BUTTON_POSITIVE); // build groups from the phone's contacts
        waitFor(() -> SmsState.groups.size() == 3 && !SmsState.isSearching);
        // The count reads selected/total members: 가족 holds contacts 1 and 2, and 교회 only contact
        // 3.
        assertEquals("0/2", count(row(contacts, "가족")));
        assertEquals("0/1", count(row(contacts, "교회")));
        contacts.save_pressed(null);
        answer(DialogInterface.BUTTON_POSITIVE); // no name, nothing picked: a group without a file

        row(contacts, "가족").findViewById(R.id.check_group).performClick();
        // Checking the group selects both members, so the count becomes 2/2. After OK, the
        // selection holds their numbers with the dashes removed.
        assertEquals("2/2", count(row(contacts, "가족")));
        click(contacts, R.id.tv_ok);
        returnTo(contacts, sms);
        assertEquals(List.of("01011112222", "01033334444"), numbers(SmsState.selectionState.pending));
        assertEquals("받는 사람 2명", ((TextView) sms.findViewById(R.id.tv_select_count)).getText().toString());
        sms.addMyPhone(); // the account's own number stays out of a saved group

        sms.save_address_pressed(null);
        type("친구들");
        answer(DialogInterface.BUTTON_POSITIVE);
        MessageGroup saved = SmsState.findGroupByName("친구들");
        File file = new File(saved.getFilePath(true));
        assertTrue(file.exists());
        waitFor(() -> serverGroup(saved.getRawKey()) != null);
        // The server row lists name, phone count and file name joined by |. The count stays 2
        // although the account's own number was added to the selection.
        assertEquals("친구들|2|" + file.getName(), serverGroup(saved.getRawKey()));
        assertTrue(new File(StubServer.dir("sms_attach"), file.getName()).exists());
        // Both needsUpload and uploaded are false once the upload has finished.
        assertFalse(saved.needsUpload || saved.uploaded);
    }

    @Test
    public void contactsListSharesFiltersSavesDeletesAndAsksBeforeDroppingSelection() throws Exception {
        ContactsList contacts = builtContacts();
        row(contacts, "가족").findViewById(R.id.check_group).performClick();
        contacts.file_share_pressed(null);
        // The share goes out as a chooser: its target intent sits in EXTRA_INTENT and carries the
        // file URI in EXTRA_STREAM.
        Intent share = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(SmsState.findGroupByName("가족").getFilePath(true));
        assertTrue(file.exists() && shared.toString().endsWith("/contacts/" + file.getName()));

        contacts.reloadFromPhone(true);   // the reload button's yes; a search typed while it runs keeps its guard
        // Polls for up to 5 seconds (500 times 10 ms) until the reload has started, so the search
        // below is typed while it runs.
        for (int i = 0; i < 500 && !SmsState.isSearching; i++) Thread.sleep(10);
        contacts.searchEdit.setText("영");
        // Typing during the reload leaves isSearching set until the reload ends.
        assertTrue(SmsState.isSearching);
        waitFor(() -> !SmsState.isSearching);
        contacts.searchEdit.setText("영희");
        // Filtering on 영희 keeps only 이영희 in 가족 and leaves 교회, whose one member is 박민수, at 0/0.
        assertEquals("0/1", count(row(contacts, "가족")));
        assertEquals("0/0", count(row(contacts, "교회")));
        contacts.searchEdit.setText("");
        assertEquals("0/2", count(row(contacts, "가족")));   // cleared, the whole group shows again
        row(contacts, "가족").findViewById(R.id.check_group).performClick();
        assertTrue(SmsState.selectionState.isDirty);

        contacts.save_pressed(null);
        type("모임");
        answer(DialogInterface.BUTTON_POSITIVE);
        MessageGroup saved = SmsState.findGroupByName("모임");
        waitFor(() -> serverGroup(saved.getRawKey()) != null);
        // Saving the selection as a group clears isDirty.
        assertFalse(SmsState.selectionState.isDirty);
        String fileName = new File(saved.getFilePath(true)).getName();

        // A server group's row carries the (서버) suffix. Deleting it removes the sms_group row, the
        // uploaded attachment and the local file.
        row(contacts, "모임(서버)").findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !SmsState.groups.contains(saved));
        assertEquals(null, serverGroup(saved.getRawKey()));
        assertFalse(new File(StubServer.dir("sms_attach"), fileName).exists());
        assertFalse(new File(saved.getFilePath(true)).exists());
        MessageGroup local = SmsState.findGroupByName("교회");
        row(contacts, "교회").findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // a phone group goes at once, with its file
        assertFalse(SmsState.groups.contains(local) || new File(local.getFilePath(true)).exists());

        row(contacts, "가족").findViewById(R.id.check_group).performClick(); // off and on again
        row(contacts, "가족").findViewById(R.id.check_group).performClick();
        // Turning the group off and on again must not duplicate its members, so the selection
        // still holds 2.
        assertEquals(2, SmsState.selectionState.pending.size());
        contacts.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE); // leave without keeping the selection
        assertTrue(contacts.isFinishing());
        // Confirming the leave dialog finishes the screen and empties the selection.
        assertEquals(0, SmsState.selectionState.pending.size());
    }

    @Test
    public void detailListAddsDeletesEditsSelectsRangeAndKeepsRejectNumbers() throws Exception {
        ContactsList contacts = builtContacts();
        DetailList detail = detail(contacts, "가족");
        detail.add_pressed(null);
        type("최수진", "010-7777-8888");
        answer(DialogInterface.BUTTON_POSITIVE);
        detail.add_pressed(null);
        type("틀린번호", "02-123-4567");
        answer(DialogInterface.BUTTON_POSITIVE);
        MessageGroup group = SmsState.activeGroup;
        // Only the two phone members plus 01077778888 are in the group; 02-123-4567 was not added.
        assertEquals(List.of("01011112222", "01033334444", "01077778888"), numbers(group.getItems()));

        item(detail, 0, R.id.check_user).performClick();
        detail.delete_pressed(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("01033334444", "01077778888"), numbers(group.getItems()));
        EditText name = (EditText) item(detail, 0, R.id.text_user);
        name.requestFocus();
        name.setText("영희");
        EditText phone = (EditText) item(detail, 0, R.id.text_phone);
        phone.requestFocus();
        phone.setText("010-3333-99");
        // A partial number is not applied while typing. The stored number stays 01033334444 until
        // the full 010-3333-9999 is entered.
        assertEquals("01033334444", group.getItems().get(0).number); // incomplete while typing
        phone.setText("010-3333-9999");
        assertEquals("영희:01033339999", group.getItems().get(0).name + ":" + group.getItems().get(0).number);

        item(detail, 0, R.id.check_user).performClick();
        detail.startEdit.setText("1");
        detail.endEdit.setText("2");
        detail.select_pressed(null); // the range toggles: row 1 off, row 2 on
        assertEquals(List.of("01077778888"), numbers(SmsState.selectionState.pending));
        assertTrue(SmsState.selectionState.isDirty);
        returnTo(detail, contacts);
        waitFor(() -> serverGroup(group.getRawKey()) != null);    // uploaded and registered
        MessageGroup read = SmsState.loadGroupFile(group.getFilePath(true), false);
        // The file read back keeps the group's time and carries the name 가족_서버.
        assertEquals("가족_서버" + group.time, read.getGroupName() + read.time);
        assertEquals("영희:최수진", read.getItems().get(0).name + ":" + read.getItems().get(1).name);
        assertEquals(numbers(group.getItems()), numbers(read.getItems()));
        // Reading the file with either flag value gives the same numbers as the group in memory.
        assertEquals(numbers(group.getItems()), numbers(SmsState.loadGroupFile(group.getFilePath(true), true).getItems()));

        detail = detail(contacts, "수신거부");
        detail.add_pressed(null);
        type("", "010-5555-6666");
        answer(DialogInterface.BUTTON_POSITIVE);
        MessageGroup reject = SmsState.activeGroup;
        // Adding a number to the reject group marks the matching member of 교회 (+82 10-5555-6666,
        // stored as 01055556666) as excluded and writes the reject file.
        assertTrue(SmsState.findGroupByName("교회").getItems().get(0).excluded);
        assertTrue(SmsState.isRejectedNumber("01055556666") && new File(reject.getFilePath(true)).exists());
        item(detail, 0, R.id.check_user).performClick();
        detail.delete_pressed(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Removing the only rejected number unlists it and deletes the reject group's file.
        assertFalse(SmsState.isRejectedNumber("01055556666") || new File(reject.getFilePath(true)).exists());
        detail.add_pressed(null); // added again, it is kept in the group's file
        type("", "010-5555-6666");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("01055556666"), numbers(SmsState.loadGroupFile(reject.getFilePath(true), false).getItems()));
    }

    @Test
    public void importsPhoneGroupsAndRecipientFiles() throws Exception {
        SMSActivity sms = openCompose();
        sms.btn_phone_contacts_pressed(null);
        ContactsList contacts = next(sms, ContactsList.class);
        answer(DialogInterface.BUTTON_NEGATIVE); // no groups from the whole address book
        contacts.import_pressed(null);
        PhoneImport phoneImport = next(contacts, PhoneImport.class);
        // PhoneImport lists the two phone groups in order, so position 1 is 교회.
        assertEquals(2, phoneImport.listView.getCount());
        phoneImport.listView.setItemChecked(1, true);
        phoneImport.import_pressed(null);
        MessageGroup imported = SmsState.findGroupByName("교회");
        // The imported member keeps the contact's name, and its +82 number is converted to
        // 01055556666.
        assertEquals(List.of("01055556666"), numbers(imported.getItems()));
        assertEquals("박민수", imported.getItems().get(0).name);
        assertTrue(new File(imported.getFilePath(true)).exists() && phoneImport.isFinishing());

        sms.btn_import_pressed(null);
        Intent picker = shadowOf(sms).getNextStartedActivity();
        File file = new File(app.getCacheDir(), "list.txt");
        // The picked text file is written in EUC-KR. It holds a header line, a name-then-number
        // line, a number,name line and a line with no number, which yields no recipient.
        java.nio.file.Files.write(file.toPath(), "GNM목록\n홍길동 010-1234-5678\n01098765432,김영수\n전화 없음\n".getBytes("EUC-KR"));
        shadowOf(sms).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        List<MessageItem> pending = SmsState.selectionState.pending;
        // Both layouts are accepted and dashes are removed; the expected list puts the file's
        // second recipient first.
        assertEquals(List.of("01098765432", "01012345678"), numbers(pending));
        assertEquals("김영수:홍길동", pending.get(0).name + ":" + pending.get(1).name);
    }

    @Test
    public void startLoadsEveryGroupFilePastEmptyOnes() throws Exception {
        String[][] dirs = {{Utils.getContactPath(""), "앱"}, {Utils.getExternalContactPath(""), "외부"}, {Utils.getDcimContactPath(""), "사진"}};
        for (String[] dir : dirs) {
            // Nine empty files sit beside the one valid group file in each directory. startApp
            // must still find every group, so an empty file must not stop the loading.
            for (int i = 0; i < 9; i++) new File(dir[0], i + ".txt").createNewFile();   // empty: no group
            java.nio.file.Files.write(new File(dir[0], "g.txt").toPath(), ("GNM" + dir[1] + "\nGID1\nMCN1\n김철수:_01011112222\n").getBytes("UTF-8"));
        }
        startApp();
        for (String[] dir : dirs) assertTrue(dir[1], SmsState.findGroupByName(dir[1]) != null);
    }

    /**
     * Opens a group's detail screen by clicking the row's select_group view and returns the
     * DetailList that was started.
     */
    static DetailList detail(ContactsList contacts, String name) {
        row(contacts, name).findViewById(R.id.select_group).performClick();
        return next(contacts, DetailList.class);
    }

    static View item(DetailList detail, int index, int id) {
        ListView list = detail.listView;
        // Measuring and laying out at 1000 by 3000 creates the row views, so a child index equals
        // the list position while the first row is at the top.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(index).findViewById(id);
    }

    /** The contacts screen opened from the compose screen, with the groups built from the phone. */
    ContactsList builtContacts() {
        SMSActivity sms = openCompose();
        sms.btn_phone_contacts_pressed(null);
        ContactsList contacts = next(sms, ContactsList.class);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> SmsState.groups.size() == 3 && !SmsState.isSearching);
        return contacts;
    }

    static List<String> numbers(List<MessageItem> items) {
        List<String> numbers = new ArrayList<>();
        for (MessageItem item : items) numbers.add(item.number);
        return numbers;
    }

    static String serverGroup(String key) {
        // The key is pasted into the SQL text. The result is the row joined by |, or null when no
        // row matches, which the waitFor calls rely on.
        return row("SELECT group_name, phone_cnt, file_name FROM sms_group WHERE group_key = '" + key + "'");
    }

    static View row(ContactsList contacts, String name) {
        ListView list = contacts.listView;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // Returns the first row whose title starts with the name, so a title with a suffix such as
        // (서버) still matches its bare name. With no match the test fails.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString().startsWith(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    static String count(View row) {
        // text2 holds the selected/total count shown for a group.
        return ((TextView) row.findViewById(R.id.text2)).getText().toString();
    }
}
