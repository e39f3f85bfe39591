/*
 * Collects message recipients from name and number pairs, using seenNumbers so each normalized
 * number enters once. It serves either the full list or a filtered one, depending on the search
 * keyword shared in SmsState. Its keys and default file path come from a source id (the target
 * contact or the account's userSeq) joined to time. applyFilter appends without clearing, so
 * resetSelection, which empties filteredItems, has to run before each new filter or matches pile
 * up twice.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessageGroup {
    public String filePath = "";
    public Set<String> seenNumbers = new HashSet<String>();
    // Where a loaded file lies: 0 the app's group folder, 1 the DCIM folder, 2 the device's storage.
    public int fileOrigin = 0;
    public int selectedIndex = -1;
    public boolean hidden = false;
    public boolean locked = false;
    public boolean checked = false;
    private ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    private ArrayList<MessageItem> filteredItems = new ArrayList<MessageItem>();
    public long time;
    public boolean sent = false;
    private String groupName;
    public boolean needsUpload = false;
    public boolean uploaded = false;
    public boolean ready = false;
    public boolean useAltSource = false;

    /**
     * The number is normalized first and kept only if the result is non-null, at least 7
     * characters long and passes isValidPhone. A 6-character result, for example, is dropped with
     * no signal. The new item takes the group's time.
     */
    public void addNumber(String name, String number, boolean alt) {
        String phone = Utils.normalizePhone(number);
        if ((phone != null) && (phone.length() >= 7) && Utils.isValidPhone(phone)) {
            if (this.seenNumbers.contains(phone)) {
                return;
            }
            this.seenNumbers.add(phone);
            MessageItem item = new MessageItem();
            item.name = Utils.sanitizeFileName(name);
            item.number = phone;
            item.time = this.time;
            // An item is forced only when alt is set and the group is not locked.
            if (!this.locked && alt) {
                item.forced = true;
            }
            // In a reject group the number is written into SmsState.rejectedNumbers before the
            // rejected check below runs.
            if (isRejectGroup()) {
                SmsState.rejectedNumbers.put(item.number, "");
            }
            if (SmsState.isRejectedNumber(item.number)) {
                item.excluded = true;
            }
            this.getItems().add(item);
        }
    }

    public boolean hasCheckedItem() {
        for (MessageItem item : this.items) {
            if (item.checked) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<MessageItem> getItems() {
        return this.items;
    }

    /**
     * With an empty keyword the full list is returned, so filteredItems is read only while a
     * search is active.
     */
    public ArrayList<MessageItem> getVisibleItems() {
        if (SmsState.searchKeyword.equals("")) {
            return this.items;
        }
        return this.filteredItems;
    }

    public String getFilePath(boolean forceRefresh) {
        // The loaded file's path is used only when fileOrigin is positive and no refresh is asked for.
        if (this.fileOrigin > 0 && !forceRefresh) {
            return this.filePath;
        }
        return Utils.getContactPath(this.getRawKey());
    }

    public String getGroupName() {
        return this.groupName;
    }

    /**
     * The same key as getRawKey passed through getContactPath, which equals getFilePath's result
     * when a refresh is forced.
     */
    public String getStorageKey() {
        return Utils.getContactPath(this.getSourceId() + "_" + this.time);
    }

    public String getRawKey() {
        return this.getSourceId() + "_" + this.time;
    }

    public String getGroupTitle() {
        return this.groupName;
    }

    /**
     * useAltSource switches every key built from this id between the target contact and the
     * account.
     */
    public int getSourceId() {
        if (this.useAltSource) {
            return SmsState.targetContact.id;
        }
        return SmsState.accountInfo.userSeq;
    }

    public void resetSelection() {
        this.checked = false;
        this.filteredItems = new ArrayList<MessageItem>();
        for (MessageItem items : this.items) {
            items.checked = false;
        }
    }

    /**
     * The bound is included: a time equal to SmsState.unlimitedValue counts as old.
     */
    public boolean isOld() {
        return this.time <= SmsState.unlimitedValue;
    }

    public boolean isRejectGroup() {
        return (this.groupName.contains("수신") && this.groupName.contains("거부"));
    }

    /**
     * Matches by substring on either name or number, so an empty keyword would match every item.
     */
    public void applyFilter() {
        for (MessageItem item : this.items) {
            if (item.name.contains(SmsState.searchKeyword) || item.number.contains(SmsState.searchKeyword)) {
                this.filteredItems.add(item);
            }
        }
    }

    public void setGroupName(String value) {
        this.groupName = value;
    }
}
