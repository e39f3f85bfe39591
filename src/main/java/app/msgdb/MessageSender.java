/*
 * Keeps the phrase table and a snapshot of the device's contact groups. Phrases reach
 * SmsState.messageList through loadMessages. They are written either at once or, for sends,
 * buffered in pendingPhrases until savePendingPhrases. Reading contacts runs three ContentResolver
 * queries (groups, memberships, phone numbers), joins them in memory and replaces PhoneGroup1 and
 * PhoneUser1 in one transaction. makePhoneContacts, loadPhoneGroups and addNumbers all read that
 * cache, so they rely on readPhoneContacts having filled it.
 */
package app.msgdb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import app.media.Attachment;
import app.media.MessageGroup;
import app.media.SmsState;
import app.media.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The phone's own phrases (the phrase table) and the groups made from the phone's contacts.
 * PhoneGroup1 caches the phone's groups (GroupOrg is the phone's group row id, GroupId the group
 * they make here: groups of one title become one), PhoneUser1 caches each number of each group.
 */
public class MessageSender {
    /**
     * GroupId of the contacts in no group of the phone; they make the group "미지정".
     */
    private static final long NO_GROUP = -1;
    private final Context context;
    private final SQLiteDatabase db;
    /**
     * Held only in memory on this instance; nothing reaches the phrase table until
     * savePendingPhrases runs.
     */
    private final ArrayList<ContentValues> pendingPhrases = new ArrayList<>();

    public MessageSender(Context context, UserDbHelper helper) {
        this.context = context;
        db = helper.getWritableDatabase();
    }

    /**
     * Adds every phrase to SmsState.messageList, newest first: kind, the creation day,
     * title, content, the image path and the row id as seq.
     */
    public void loadMessages() {
        // The getters below follow this select list: 0 _id, 1 created_date, 2 kind, 3 title, 4
        // content, 5 imagePath. _id DESC puts the last inserted row first.
        Cursor c = db.rawQuery("SELECT _id, created_date, kind, title, content, imagePath FROM phrase ORDER BY _id DESC", null);
        while (c.moveToNext()) {
            SmsState.addMessage(c.getInt(2), c.getString(1), c.getString(3), c.getString(4), c.getString(5), c.getInt(0));
        }
        c.close();
    }

    public void insert(int kind, long time, String title, String content, String imagePath) {
        db.insert("phrase", null, phraseValues(kind, time, title, content, imagePath));
    }

    public void update(Attachment phrase) {
        ContentValues values = new ContentValues();
        values.put("title", phrase.title);
        values.put("content", phrase.content);
        values.put("imagePath", phrase.imagePaths);
        // Only title, content and imagePath change; kind and created_date keep their values. seq
        // must be the row's _id, as loadMessages sets it.
        db.update("phrase", values, "_id = ?", new String[] {String.valueOf(phrase.seq)});
    }

    public void remove(int id) {
        db.delete("phrase", "_id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * Keeps the phrase of a send until savePendingPhrases saves it.
     */
    public void addPendingPhrase(int kind, long time, String title, String content, String imagePath) {
        pendingPhrases.add(phraseValues(kind, time, title, content, imagePath));
    }

    public void savePendingPhrases() {
        // Each insert stands alone, with no transaction. The list is cleared only after the loop,
        // so a second call with nothing added inserts nothing.
        for (ContentValues values : pendingPhrases) {
            db.insert("phrase", null, values);
        }
        pendingPhrases.clear();
    }

    private ContentValues phraseValues(int kind, long time, String title, String content, String imagePath) {
        ContentValues values = new ContentValues();
        // Only the day is kept, formatted in the default time zone; the time of day is dropped.
        values.put("created_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
        values.put("kind", kind);
        values.put("title", title);
        values.put("content", content);
        values.put("imagePath", imagePath);
        return values;
    }

    /**
     * Writes one group file for each group of the phone's contacts. With full, or when nothing is
     * cached yet, the contacts are read from the phone again and the files of the groups made
     * before are removed first.
     */
    public void makePhoneContacts(boolean full) {
        // Old files must go before readPhoneContacts replaces the cache. writeGroups(false) walks
        // the groups still cached, so a group removed from the phone since the last read would
        // otherwise keep its file.
        if (full) {
            writeGroups(false);
        }
        // An empty cache forces a read even without full, so the first call on a fresh database
        // always reads the phone.
        if (full || DatabaseUtils.queryNumEntries(db, "PhoneGroup1") == 0) {
            readPhoneContacts();
        }
        // The group folder is made before any file is written; mkdirs does nothing when it already
        // exists.
        new File(Utils.getContactPath("")).mkdirs();
        writeGroups(true);
    }

    /**
     * Without numbers, writeGroupFile only deletes the group's file.
     */
    private void writeGroups(boolean withNumbers) {
        // Same-titled phone groups share one GroupId, so GROUP BY GroupId yields one row per group
        // made here. All its rows carry the same GroupName, so any row's name serves. The NO_GROUP
        // group, when present, comes out with GroupId -1.
        Cursor c = db.rawQuery("SELECT GroupId, GroupName FROM PhoneGroup1 GROUP BY GroupId", null);
        while (c.moveToNext()) {
            MessageGroup group = new MessageGroup();
            group.setGroupName(c.getString(1));
            // The group's time field carries the GroupId, -1 for NO_GROUP.
            group.time = c.getLong(0);
            if (withNumbers) {
                addNumbers(group, c.getLong(0));
            }
            SmsState.writeGroupFile(group);
        }
        c.close();
    }

    /**
     * Reads the phone's contacts again and lists their groups in SmsState.pendingList, by name.
     */
    public void loadPhoneGroups() {
        // Always rereads the phone, unlike makePhoneContacts without full, so the list reflects
        // contacts changed since the last read.
        readPhoneContacts();
        SmsState.pendingList = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT GroupId, GroupName FROM PhoneGroup1 GROUP BY GroupId ORDER BY GroupName", null);
        while (c.moveToNext()) {
            PhoneGroupEntry entry = new PhoneGroupEntry();
            entry.groupId = c.getInt(0);
            entry.groupName = c.getString(1);
            SmsState.pendingList.add(entry);
        }
        c.close();
    }

    public void addNumbers(MessageGroup group, long groupId) {
        // Members of every phone group merged under this GroupId come back together, sorted by
        // name; a contact with several numbers gives one row per number.
        Cursor u = db.rawQuery("SELECT UserName, UserPhone FROM PhoneUser1 WHERE GroupId = ? ORDER BY UserName",
                new String[] {String.valueOf(groupId)});
        while (u.moveToNext()) {
            group.addNumber(u.getString(0), u.getString(1), false);
        }
        u.close();
    }

    private void readPhoneContacts() {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentValues> groupRows = new ArrayList<>();
        ArrayList<ContentValues> userRows = new ArrayList<>();
        HashMap<Long, Long> groupIds = new HashMap<>();
        HashMap<String, Long> titleIds = new HashMap<>();
        // Deleted groups are left out here. Memberships below are kept only for ids found in
        // groupIds, so a contact that belongs only to deleted groups ends in NO_GROUP.
        Cursor c = resolver.query(Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE},
                Groups.DELETED + " = 0", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long org = c.getLong(0);
                // A null title becomes "", so all untitled groups merge into one group with an
                // empty name.
                String title = c.getString(1) == null ? "" : c.getString(1);
                // The first row seen with a title decides the GroupId for every group of that
                // title: groups 5 and 9 with the same title both map to 5 when 5 comes first. The
                // query gives no sort order, so which id wins follows the provider's order.
                Long id = titleIds.get(title);
                if (id == null) {
                    id = org;
                    titleIds.put(title, id);
                }
                // groupIds maps each phone group row id (GroupOrg) to its merged GroupId. Every
                // phone group still gets its own PhoneGroup1 row.
                groupIds.put(org, id);
                groupRows.add(groupValues(id, org, title));
            }
            c.close();
        }
        HashMap<Long, ArrayList<Long>> memberships = new HashMap<>();
        // One Data row per contact per group membership; the map built from it lists, per contact
        // id, the phone group row ids that contact belongs to.
        c = resolver.query(Data.CONTENT_URI, new String[] {GroupMembership.CONTACT_ID, GroupMembership.GROUP_ROW_ID},
                Data.MIMETYPE + " = ?", new String[] {GroupMembership.CONTENT_ITEM_TYPE}, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (groupIds.containsKey(c.getLong(1))) {
                    if (!memberships.containsKey(c.getLong(0))) {
                        memberships.put(c.getLong(0), new ArrayList<Long>());
                    }
                    memberships.get(c.getLong(0)).add(c.getLong(1));
                }
            }
            c.close();
        }
        boolean hasNoGroup = false;
        // Phone.CONTENT_URI gives one row per phone number, so a contact with two numbers in two
        // groups adds four PhoneUser1 rows.
        c = resolver.query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                null, null, Phone.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(1) == null ? "" : c.getString(1);
                ArrayList<Long> orgs = memberships.get(c.getLong(0));
                // A contact with no kept membership goes to NO_GROUP with GroupOrg and GroupId
                // both -1. hasNoGroup adds that group's PhoneGroup1 row only when at least one
                // such number exists.
                if (orgs == null) {
                    hasNoGroup = true;
                    userRows.add(userValues(NO_GROUP, NO_GROUP, name, c.getString(2)));
                } else {
                    for (Long org : orgs) {
                        userRows.add(userValues(org, groupIds.get(org), name, c.getString(2)));
                    }
                }
            }
            c.close();
        }
        if (hasNoGroup) {
            groupRows.add(groupValues(NO_GROUP, NO_GROUP, "미지정"));
        }
        // All provider reads finish before the transaction starts, and both deletes and all
        // inserts commit together. If anything throws, endTransaction without
        // setTransactionSuccessful rolls back and the previous cache stays.
        db.beginTransaction();
        try {
            db.delete("PhoneGroup1", null, null);
            db.delete("PhoneUser1", null, null);
            for (ContentValues values : groupRows) {
                db.insert("PhoneGroup1", null, values);
            }
            for (ContentValues values : userRows) {
                db.insert("PhoneUser1", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The argument order is id then org, the reverse of userValues.
     */
    private ContentValues groupValues(long id, long org, String name) {
        ContentValues values = new ContentValues();
        values.put("GroupId", id);
        values.put("GroupOrg", org);
        values.put("GroupName", name);
        return values;
    }

    private ContentValues userValues(long org, long id, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put("GroupOrg", org);
        values.put("GroupId", id);
        values.put("UserName", name);
        values.put("UserPhone", phone);
        return values;
    }
}
