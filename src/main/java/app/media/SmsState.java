/*
 * Holds the app's shared state in static fields and offers static helpers that work on it: contact
 * groups loaded from and written to text files, bookkeeping for selected numbers, preference reads
 * and writes, and a daily reset. Group files go through loadGroupFile into addGroup, which keeps
 * the list ordered. writeAllGroups writes each group back in the GNM/GID/MCN layout that
 * loadGroupFile reads. The selection helpers share selectionState's pending and selected lists and
 * check numbers against rejectedNumbers. initServices must run before the database fields are
 * used, and releaseDb nulls them again; most preference helpers go through mainActivity.
 */
package app.media;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import app.info.AppInfo;
import app.msgdb.AppSettings;
import app.msgdb.AppSettings2;
import app.msgdb.Bookmark;
import app.msgdb.BatchReportItem;
import app.msgdb.GroupRecord;
import app.msgdb.MessageSender;
import app.msgdb.MsgDbHelper;
import app.msgdb.PhoneGroupEntry;
import app.msgdb.PhotoRef;
import app.msgdb.SmsMessage;
import app.msgdb.UserDbHelper;
import app.service.BackgroundService;

import co.kr.prisavex.main.ContactsList;
import co.kr.prisavex.main.DetailList;
import co.kr.prisavex.main.EnvSettings;
import co.kr.prisavex.main.MainActivity;
import co.kr.prisavex.main.MessageList;
import co.kr.prisavex.main.PhoneImport;
import co.kr.prisavex.main.PhraseCategorySelect;
import co.kr.prisavex.main.PhraseRegister;
import co.kr.prisavex.main.SMSActivity;
import co.kr.prisavex.main.SelectList1;
import co.kr.prisavex.main.SelectList2;
import co.kr.prisavex.main.SendState;
import co.kr.prisavex.main.SmsProgress;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
 * All members are static, so every screen and service reads and writes the same values; a change
 * here is seen everywhere at once.
 */
public class SmsState {
    /**
     * Index into groups used by setSelectedGroupChecked; it has to be a valid index at that call.
     */
    public static int selectedGroupIndex;
    public static int pageSize = 20;
    public static boolean isEditing;
    public static boolean isEnabled = true;
    public static boolean isVisible = true;
    public static boolean isLocked;
    public static boolean isActive = true;
    public static AppSettings2 accountInfo;
    public static String textDraft = "";
    public static String lastSender = "";
    public static String companyTitle = "";
    public static String companyUrl = "";
    public static String messageBody = "";
    public static String helpUrl = "";
    public static String messageSubject = "";
    public static boolean isCanceled;
    public static boolean isSendPaused;
    public static SmsProgress progressView;
    public static int sendListMode;
    public static AppSettings settings = new AppSettings();
    public static String selectedPhone = "";
    public static String selectedName = "";
    public static ArrayList<BatchReportItem> reportList;
    public static Context appContext;
    public static boolean isSending;
    public static boolean isReceiving;
    public static int errorCount;
    public static boolean isConnected;
    public static String groupName = "";
    public static String filterText = "";
    public static String searchText = "";
    public static String phraseText = "";
    public static String categoryName = "";
    public static String templateText = "";
    public static String address = "";
    public static String bodyText = "";
    public static String signature = "";
    public static String hintText = "";
    public static ArrayList<PhotoRef> phraseList = new ArrayList<>();
    public static String[] tabTitles = {"", "", ""};
    public static String currentCategory = "";
    public static int selectedRow = -1;
    public static boolean isAutoSend = true;
    public static String deviceId = "";
    public static MainActivity mainActivity;
    public static SMSActivity smsActivity;
    public static PhoneImport phoneImport;
    public static ArrayList<GroupRecord> groupList;
    public static Boolean isSecondaryMode = false;
    public static int sentBeforeRun = -1;
    /**
     * Only one of these two lists is live at a time, picked by isSecondaryMode in
     * getActiveContacts and resetContactLists; clearContactLists nulls both.
     */
    private static ArrayList<SmsMessage> primaryContacts;
    private static ArrayList<SmsMessage> secondaryContacts;
    public static String lastQuery = "";
    public static ArrayList<AppSettings2> accountList;
    public static boolean isLoading;
    public static int loadCount;
    public static SelectList1 selectList1View;
    public static SelectList2 selectList2View;
    public static PhraseCategorySelect categorySelectView;
    public static PhraseRegister phraseRegisterView;
    public static GroupRecord currentGroup;
    public static SmsMessage currentContact;
    public static int selectedUserSeq;
    public static String currentText = "";
    public static ClipboardManager clipboardManager;
    public static UserDbHelper dbHelper;
    public static String[] categoryNames = {"전도", "구원", "축복", "은혜", "소망", "사랑",
            "감사", "기도", "기쁨", "믿음", "평안", "격려", "순종", "지혜", "일반"};
    public static String lastGroupName = "";
    public static String lastPhone = "";
    public static ArrayList<String> phoneNumbers = new ArrayList<>();
    public static ArrayList<String> selectedPhones = new ArrayList<>();
    public static String pickedIndex = "";
    public static int pickedTab;
    public static String phraseCategory = "";
    public static String importPath = "";
    public static ArrayList<Attachment> messageList;
    public static Attachment currentMessage;
    public static MessageGroup selectedGroup;
    /**
     * Stands for a missing number: Utils.getJsonInt gives it for a missing, null or non-numeric value.
     */
    public static int noValue = -999999;
    public static int sendIndex;
    public static String searchKeyword = "";
    public static boolean isSearching;
    public static boolean isWaiting;
    public static boolean isStopped;
    public static ArrayList<SmsMessage> selectedContacts = new ArrayList<>();
    public static ArrayList<Bookmark> bookmarkList = new ArrayList<>();
    public static Bookmark currentBookmark;
    public static SmsMessage targetContact;
    public static boolean isUnspecifiedAdded;
    public static boolean isDirty;
    public static boolean isDeleting;
    public static boolean isMoving;
    public static final int yellowColor = Color.rgb(255, 255, 150);
    public static final int greenColor = Color.rgb(160, 255, 160);
    public static final int grayColor = Color.rgb(240, 240, 240);
    public static boolean isRetrying;
    public static SendState sendState;
    public static EnvSettings envSettings;
    public static boolean isSmsSettingOn;
    public static MessageSender smsSender;
    public static MsgDbHelper dbStore;
    public static MessageList messageListView;
    /**
     * Its pending list holds every number queued for sending, at most once each by number. Its
     * selected list gathers the queued items whose numbers are in rejectedNumbers.
     */
    public static UploadJob selectionState;
    public static boolean isSelecting;
    /**
     * Kept ordered by addGroup. loadGroupsFromDir replaces the list, while loadAllGroups appends
     * to it.
     */
    public static ArrayList<MessageGroup> groups = new ArrayList<>();
    public static ArrayList<MessageGroup> secondaryGroups;
    /**
     * Only the keys are consulted, through isRejectedNumber; the values are never read here.
     */
    public static Map<String, String> rejectedNumbers = new HashMap<>();
    public static ArrayList<Long> selectedIds;
    public static ArrayList<Long> excludedIds;
    /**
     * Separates name from number on each item line that writeGroupFile writes.
     */
    public static String fieldSeparator = ":_";
    public static MessageGroup activeGroup;
    public static MessageGroup pendingGroup;
    public static boolean isGroupsLoaded;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isLandscape;
    public static ContactsList contactsListView;
    public static DetailList detailListView;
    public static String statusMessage = "";
    public static int lastRequestCode = -1;
    public static int sendRetryCount;
    /**
     * Private so that every change goes through setProcState, which also logs it and stores it in
     * preferences.
     */
    private static int procState;
    public static int sendTotal;
    public static long startTime;
    public static boolean isNetworkReady;
    public static boolean isProcStateChanged;
    public static boolean isSmsReceived;
    public static boolean isMmsPending;
    public static int mmsCount;
    public static int smsCount;
    public static boolean isSmsFailed;
    public static boolean isMmsFailed;
    public static boolean isSubscribed;
    public static boolean isFirstRun;
    public static boolean isTimerRunning;
    public static UploadJob selectionStateBackup;
    public static boolean isBackupNeeded;
    public static boolean isAutoSaveEnabled = true;
    public static boolean isSendCountChanged;
    public static boolean isReportSent;
    public static boolean isLicensed;
    public static int lastAlarmHour = -1;
    public static boolean isTimeout;
    public static boolean isNotified;
    public static int smsSentToday;
    public static int mmsSentToday;
    public static int failedToday;
    public static Timer refreshTimer;
    public static boolean isStarting;
    /**
     * Written through setProcessing, and checkDayPassed sets it back to true at the start of a new
     * day.
     */
    private static boolean isProcessing = true;
    public static String cachedNumber = "";
    public static int lastCount;
    public static int batchSize = 7;
    public static int maxRecipients = 50;
    public static long unlimitedValue = 10000000000000L;
    public static int batchRecipientLimit = 200;
    public static String appVersion = "0.00";
    public static String ratioText = "0.0";
    public static boolean isRunning;
    public static ArrayList<PhoneGroupEntry> pendingList;
    public static String emptyJson = "{}";
    public static BatchReportItem statusInfo;
    public static int lastState = -1;
    public static long lastTime;
    public static int[] pointTiers = {0, 0, 0, 0, 10000, 30000, 50000, 100000};
    public static int[] tierCounts = {0, 0, 0, 0};
    public static int pendingSends;
    public static int sentCount;
    public static int totalCount;
    public static String lastMessage = "";
    public static boolean isWebSend;
    public static boolean isRefreshing;
    public static BackgroundService backgroundService;
    public static boolean isPaused;
    public static int minPoints;

    public static void readScreenSize(Display display) {
        Point size = new Point();
        // getSize fills the Point in place, so x and y are read only after this call.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public static int countCheckedInActiveGroup() {
        int count = 0;
        // Counts only the visible items of activeGroup, so hidden items that are checked are left
        // out; activeGroup must be non-null.
        for (MessageItem item : activeGroup.getVisibleItems()) {
            if (item.checked) {
                count++;
            }
        }
        return count;
    }

    public static int countCheckedInGroup(MessageGroup group) {
        int count = 0;
        for (MessageItem item : group.getVisibleItems()) {
            if (item.checked) {
                count++;
            }
        }
        return count;
    }

    public static Context getMainContext() {
        MainActivity activity = mainActivity;
        // Gives null when no MainActivity is registered, and many callers treat null as "skip".
        return activity != null ? activity : null;
    }

    public static int getSaveDay() {
        if (getMainContext() == null) {
            // -1 means no context. An unset value reads as 0. checkDayPassed acts only on a
            // positive value, so neither case triggers a reset.
            return -1;
        }
        return getMainContext().getSharedPreferences("Check_shared", 0).getInt("SaveDay", 0);
    }

    public static String buildHymnUrl(String query, String extra) {
        StringBuilder url = new StringBuilder();
        // The query is appended as given, with no escaping, and a newline is added at the end;
        // extra does not go into the result.
        url.append("https://service.example/xa.jsp?s=").append(query).append("\n");
        return url.toString();
    }

    public static String getDefaultPref(String key, String defaultValue) {
        MainActivity activity = mainActivity;
        // Without MainActivity this gives an empty string, not defaultValue.
        return activity != null ? PreferenceManager.getDefaultSharedPreferences(activity).getString(key, defaultValue) : "";
    }

    public static ArrayList<SmsMessage> getActiveContacts() {
        // The result may be null before resetContactLists has run or after clearContactLists.
        return isSecondaryMode ? secondaryContacts : primaryContacts;
    }

    public static String getMmsCenterUrl() {
        // Three known carrier names map to fixed MMS center addresses. Any other carrier reads key
        // "sc" from "Check_shared", with "NA" as default, and that path needs a main context.
        if (Utils.getCarrierName().equals("KT")) {
            return "http://mmsc.ktfwing.com:9082";
        }
        if (Utils.getCarrierName().equals("SK")) {
            return "http://omms.nate.com:9082/oma_mms";
        }
        return Utils.getCarrierName().equals("LG") ?
                "http://omammsc.uplus.co.kr:9084" : getMainContext().getSharedPreferences("Check_shared", 0).getString("sc", "NA");
    }

    public static int getPrefInt(String key, int defaultValue) {
        MainActivity activity = mainActivity;
        if (activity == null) {
            // Without MainActivity this gives 0, not defaultValue.
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, defaultValue);
    }

    public static void closeGroups() {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            // Resets the selection state of each group; the shared selectionState lists are left
            // untouched.
            it.next().resetSelection();
        }
    }

    public static void resetState() {
        isWaiting = false;
        isSearching = false;
        isStopped = false;
        isStarting = false;
        // setProcState(0) also marks the state changed and stores 0 under "ProcState" when a
        // context exists.
        setProcState(0);
        isMoving = false;
    }

    public static void resetContactLists() {
        // Only the list for the current mode is replaced by an empty one; the other keeps its
        // contents.
        if (isSecondaryMode) {
            secondaryContacts = new ArrayList<>();
        } else {
            primaryContacts = new ArrayList<>();
        }
    }

    public static boolean isPhraseCategoryEmpty() {
        return phraseCategory.equals("");
    }

    public static boolean isTestAccount() {
        // True for either of two fixed numbers or manageFlag 1. isSpecialAccount checks the same
        // numbers but with manageFlag 2.
        return accountInfo.phone.equals("01012345678") || accountInfo.phone.equals("01087654321") || accountInfo.manageFlag == 1;
    }

    public static boolean isRejectNotice(String name) {
        // Both fixed substrings must appear; this decides which groups addGroup puts at the front.
        return name.contains("수신") && name.contains("거부");
    }

    public static boolean isRejectedNumber(String number) {
        return rejectedNumbers.containsKey(number);
    }

    public static boolean isDefaultAccount() {
        // accountInfo must be set before this and the other account checks are called.
        return accountInfo.phone.equals(AppInfo.defaultSender);
    }

    public static int getNeedPoints() {
        return getPrefInt("NEED_POINTS", 0);
    }

    public static boolean isSpecialAccount() {
        return accountInfo.phone.equals("01012345678") || accountInfo.phone.equals("01087654321") || accountInfo.manageFlag == 2;
    }

    public static boolean isPastBaseDate() {
        // Compares the formatted current date with baseDate as strings, so the result is only
        // meaningful when both use the same sortable format; an empty baseDate always gives false.
        return !accountInfo.baseDate.isEmpty() && Utils.formatDate(Utils.currentMillis()).compareTo(accountInfo.baseDate) < 0;
    }

    public static void initServices() {
        // Creates the three services once, with smsSender and dbStore sharing the same dbHelper;
        // after releaseDb nulls dbHelper, the next call builds a new set.
        if (dbHelper == null) {
            dbHelper = new UserDbHelper(getMainContext());
            smsSender = new MessageSender(getMainContext(), dbHelper);
            dbStore = new MsgDbHelper(getMainContext(), dbHelper);
        }
    }

    public static MessageGroup loadGroupFile(String path, boolean userFile) {
        // Any exception while reading or parsing makes the whole load give null, so callers skip
        // that file.
        try {
            MessageGroup messageGroup = new MessageGroup();
            messageGroup.filePath = path;
            // This name is only the fallback when the file has no GNM line.
            messageGroup.setGroupName(new File(path).getName().replaceAll("\\.txt$", ""));
            String readTextFile = Utils.readTextFile(path, "UTF-8").trim();
            // An empty or blank file gives null, so no group is made.
            if (readTextFile.isEmpty()) {
                return null;
            }
            int indexOf = readTextFile.indexOf("GNM");
            if (indexOf >= 0) {
                // Takes the text after GNM up to the first newline in the whole file, which is
                // only the GNM line when GNM comes first, as writeGroupFile writes it. For example
                // "GNMFriends\nGID42\n..." gives name "Friends".
                messageGroup.setGroupName(readTextFile.substring(indexOf + 3, readTextFile.indexOf("\n")));
            }
            int indexOf2 = readTextFile.indexOf("GID");
            if (indexOf2 >= 0) {
                String substring = readTextFile.substring(indexOf2);
                // Cuts from just after GID to the next newline, so "GID42\n" gives 42; a value of
                // 0 becomes the current time, and a value that does not parse leaves time at its
                // default.
                String substring2 = substring.substring(3, substring.indexOf("\n"));
                try {
                    messageGroup.time = Long.parseLong(substring2);
                    if (messageGroup.time == 0L) {
                        messageGroup.time = Utils.currentMillis();
                    }
                } catch (Exception e) {
                }
            }
            // With userFile set, the text goes through parseEntries; otherwise through parseNamedNumbers.
            // loadGroupsFromDir passes false and loadAllGroups passes true.
            ArrayList<MessageItem> parseEntries = userFile ?
                    Utils.parseEntries(readTextFile) : Utils.parseNamedNumbers(readTextFile);
            Iterator<MessageItem> it = parseEntries.iterator();
            while (it.hasNext()) {
                MessageItem next = it.next();
                // Items are added with the third argument false; each parsed name and number pair
                // becomes one entry of the group.
                messageGroup.addNumber(next.name, next.number, false);
            }
            return messageGroup;
        } catch (Exception e2) {
            return null;
        }
    }

    public static boolean loadGroupsFromDir() {
        // Starts from an empty list, so groups already loaded are dropped before the directory is
        // read.
        groups = new ArrayList<>();
        try {
            // If listFiles gives null, for example because the directory is missing, the exception
            // is swallowed and the result is false. An exception partway through stops the
            // remaining files but keeps the groups already added.
            for (File file : new File(Utils.getContactPath("")).listFiles()) {
                MessageGroup loadGroupFile = loadGroupFile(Utils.getContactPath(file.getName()), false);
                if (loadGroupFile != null) {
                    addGroup(loadGroupFile);
                }
            }
        } catch (Exception e) {
        }
        return !groups.isEmpty();
    }

    public static boolean loadAllGroups() {
        try {
            // Adds to the existing groups without clearing them, so titles already present block
            // files with the same title.
            for (File file : new File(Utils.getExternalContactPath("")).listFiles()) {
                MessageGroup externalGroup = loadGroupFile(Utils.getExternalContactPath(file.getName()), true);
                if (externalGroup == null) {
                    continue;
                }
                // External files get fileOrigin 2 and DCIM files 1. External files are read
                // first, so on a duplicate title the external group is the one kept.
                externalGroup.fileOrigin = 2;
                if (!groupNameExists(externalGroup.getGroupTitle())) {
                    addGroup(externalGroup);
                }
            }
        } catch (Exception e) {
        }
        try {
            // Runs after the external directory, so a DCIM file whose title was already added from
            // external storage is skipped.
            for (File file2 : new File(Utils.getDcimContactPath("")).listFiles()) {
                MessageGroup dcimGroup = loadGroupFile(Utils.getDcimContactPath(file2.getName()), true);
                if (dcimGroup == null) {
                    continue;
                }
                dcimGroup.fileOrigin = 1;
                if (!groupNameExists(dcimGroup.getGroupTitle())) {
                    addGroup(dcimGroup);
                }
            }
        } catch (Exception e2) {
        }
        // True when the list holds any group at all, including groups that were there before this
        // call.
        return !groups.isEmpty();
    }

    public static void clearContactLists() {
        secondaryContacts = null;
        primaryContacts = null;
    }

    public static void saveCallCount(int i) {
        // getMainContext must be non-null here; unlike saveSaveDay there is no check.
        SharedPreferences.Editor edit = getMainContext().getSharedPreferences("Check_shared", 0).edit();
        edit.putInt("CallCount", i);
        edit.commit();
    }

    public static void markFirstUse(Context context) {
        // Uses the given context, so this works even before MainActivity is registered.
        SharedPreferences.Editor edit = context.getSharedPreferences("Check_shared", 0).edit();
        edit.putString("FirstUse", "0");
        edit.commit();
    }

    public static void putAppInt(String key, int i) {
        MainActivity activity = mainActivity;
        if (activity == null) {
            // Without MainActivity the value is silently not stored.
            return;
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putInt(key, i);
        edit.commit();
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void saveMakePhoneState(int i) {
        SharedPreferences.Editor edit = getMainContext().getSharedPreferences("Check_shared", 0).edit();
        edit.putInt("MakePhoneState", i);
        edit.commit();
    }

    public static void setGroupSelected(MessageGroup messageGroup, boolean checked) {
        // The group's own checked flag is set here; setGroupChecked below sets only its visible
        // items.
        messageGroup.checked = checked;
        if (checked) {
            selectedGroup = messageGroup;
        } else {
            selectedGroup = null;
        }
        // selectedGroup and the checked flag are set before the items are changed. Unchecking
        // clears selectedGroup whichever group it held.
        setGroupChecked(messageGroup, checked);
    }

    public static void setProcessing(boolean processing) {
        isProcessing = processing;
    }

    public static void addMessage(int kind, String createdDate, String title, String content, String imagePath, int id) {
        // messageList must already exist; this method never creates it.
        Attachment phrase = new Attachment();
        phrase.kind = kind;
        phrase.createdDate = createdDate;
        phrase.title = title;
        phrase.content = content;
        // The single string is handed to setImagePaths, which decides how it is split.
        phrase.setImagePaths(imagePath);
        phrase.seq = id;
        // seq takes the id argument.
        messageList.add(phrase);
    }

    public static void saveNeedPoints(int i) {
        putAppInt("NEED_POINTS", i);
    }

    public static void selectGroupPhones(MessageGroup messageGroup) {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            MessageGroup next = it.next();
            // A null argument means every group is scanned; otherwise groups are matched by their
            // time value, not by identity.
            if (messageGroup == null || messageGroup.time == next.time) {
                Iterator<MessageItem> it2 = next.getVisibleItems().iterator();
                while (it2.hasNext()) {
                    MessageItem item = it2.next();
                    // Only checked items with a number that passes Utils.isValidPhone and is not
                    // already pending are queued, so repeats across groups enter once.
                    if (item.checked && Utils.isValidPhone(item.number) && !isPhoneSelected(item.number)) {
                        if (isRejectedNumber(item.number)) {
                            item.excluded = true;
                            selectionState.selected.add(item);
                        }
                        // Rejected numbers are queued too; they are told apart only by excluded
                        // and by being in selected.
                        selectionState.pending.add(item);
                    }
                }
            }
        }
    }

    public static void saveSaveDay(int i) {
        if (getMainContext() == null) {
            return;
        }
        SharedPreferences.Editor edit = getMainContext().getSharedPreferences("Check_shared", 0).edit();
        edit.putInt("SaveDay", i);
        edit.commit();
    }

    // Inserts the group in display order: rejection groups first, then the unspecified group, then the others by name.
    public static void addGroup(MessageGroup messageGroup) {
        if (isRejectNotice(messageGroup.getGroupName())) {
            // Each new rejection group goes in at index 0, so the latest one added comes first.
            groups.add(0, messageGroup);
        } else if (messageGroup.getGroupName().equals("미지정")) {
            // The flag lets only one unspecified group in per run; a later one is dropped, even
            // after loadGroupsFromDir replaces the list.
            if (!isUnspecifiedAdded) {
                isUnspecifiedAdded = true;
                Iterator<MessageGroup> it = groups.iterator();
                // Counts the rejection groups so that the unspecified group lands right after
                // them.
                int i = 0;
                while (it.hasNext()) {
                    MessageGroup next = it.next();
                    if (isRejectNotice(next.getGroupName())) {
                        i += 1;
                    }
                }
                groups.add(i, messageGroup);
            }
        } else {
            int i2 = 0;
            while (true) {
                if (i2 >= groups.size()) {
                    break;
                }
                MessageGroup messageGroup2 = groups.get(i2);
                // Rejection and unspecified groups are always skipped, so ordinary groups never go
                // before them.
                if (messageGroup2.getGroupName().equals("미지정") || isRejectNotice(messageGroup2.getGroupName())) {
                    i2 += 1;
                } else if (messageGroup.isOld() && !messageGroup2.isOld()) {
                    i2 += 1;
                } else if (messageGroup.isOld() != messageGroup2.isOld()) {
                    if (!messageGroup.isOld() && messageGroup2.isOld()) {
                        groups.add(i2, messageGroup);
                        return;
                    }
                    i2 += 1;
                } else if (messageGroup.getGroupName().compareTo(messageGroup2.getGroupName()) <= 0) {
                    groups.add(i2, messageGroup);
                    return;
                } else {
                    i2 += 1;
                }
            }
            // Reached when no earlier place fits, so the group goes at the end.
            groups.add(messageGroup);
        }
    }

    public static void checkDayPassed() {
        int minute = Utils.getMinute();
        int dayOfMonth = Utils.getDayOfMonth();
        int saveDay = getSaveDay();
        // Fires once on a new day, and only from minute 5 of the hour. For example, with SaveDay
        // 14, a call on day 15 at minute 7 resets the counters and stores 15, so later calls that
        // day do nothing.
        if (saveDay > 0 && dayOfMonth != saveDay && minute >= 5) {
            logDebug("Const", "checkDayPassed called");
            setProcessing(true);
            saveCallCount(0);
            saveSaveDay(dayOfMonth);
            saveNeedPoints(0);
            // accountInfo must be set, or this throws after the preferences were already updated.
            accountInfo.dailyLimitReached = false;
            cleanOldData();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void copyToClipboard(String text) {
        if (clipboardManager == null) {
            // The clipboard service comes from mainActivity on first use, so that first call needs
            // MainActivity registered.
            clipboardManager = (ClipboardManager) mainActivity.getSystemService("clipboard");
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void updateRejectedFlag(String number) {
        // Looked up once, before the loop, so every matching item gets the same value.
        boolean rejected = isRejectedNumber(number);
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            // This covers all items, not only the visible ones. excluded is set to whether the
            // number is in rejectedNumbers, so it can also be cleared.
            ArrayList<MessageItem> items = it.next().getItems();
            int size = items.size();
            int i = 0;
            while (i < size) {
                MessageItem messageItem = items.get(i);
                if (messageItem.number.equals(number)) {
                    messageItem.excluded = rejected;
                }
                i += 1;
            }
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void resetSelectionState() {
        // Replacing the lists, rather than clearing them, leaves any list still held elsewhere
        // unchanged; selectionState itself must be non-null.
        selectionState.pending = new ArrayList<>();
        selectionState.selected = new ArrayList<>();
        selectionState.isDirty = false;
        searchKeyword = "";
        // Group selections are reset after the shared lists, so groups and lists agree afterwards.
        closeGroups();
    }

    public static void setProcState(int i) {
        // States 8 and 10 are never logged. Any other non-zero state is logged, and 0 is logged
        // only when leaving a state other than 0, 8 or 10.
        if (!(i == 8 || i == 10)) {
            if (i != 0) {
                logDebug("setProcState", new StringBuilder().append("state=").append(i).toString());
            } else if (!(procState == 8 || procState == 0 || procState == 10 || i != 0)) {
                logDebug("setProcState", new StringBuilder().append("state=").append(i).toString());
            }
        }
        procState = i;
        // Set on every call, even when the state does not change; readers have to clear it
        // themselves.
        isProcStateChanged = true;
        if (getMainContext() != null) {
            // The state is kept in memory always, but stored in "Check_shared" only when a main
            // context exists.
            SharedPreferences.Editor edit = getMainContext().getSharedPreferences("Check_shared", 0).edit();
            edit.putInt("ProcState", i);
            edit.commit();
        }
    }

    public static void releaseDb() {
        if (dbHelper != null) {
            // All three services are nulled together, so initServices, which checks only dbHelper,
            // rebuilds them as a set.
            dbHelper.closeAll();
            dbHelper = null;
            dbStore = null;
            smsSender = null;
        }
    }

    public static boolean writeGroupFile(MessageGroup messageGroup) {
        String filePath = messageGroup.getFilePath(true);
        logDebug("write group name=", messageGroup.getGroupName());
        // The old file is deleted first. A group with no items leaves no file at all, and true is
        // returned.
        Utils.deleteFile(filePath);
        if (messageGroup.getItems().size() == 0) {
            return true;
        }
        try (BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"))) {
            // The header lines come in the order loadGroupFile expects: GNM title, GID time, then
            // MCN with the item count.
            bufferedWriter.write("GNM" + messageGroup.getGroupTitle());
            bufferedWriter.newLine();
            bufferedWriter.write("GID" + messageGroup.time);
            bufferedWriter.newLine();
            ArrayList items = messageGroup.getItems();
            bufferedWriter.write("MCN" + items.size());
            bufferedWriter.newLine();
            if (items.size() == 0) {
                bufferedWriter.close();
                return true;
            }
            Iterator it = items.iterator();
            while (it.hasNext()) {
                MessageItem messageItem = (MessageItem) it.next();
                // Each item line is the name, then fieldSeparator, then the number passed through
                // Utils.encodePhoneChars.
                bufferedWriter.write(messageItem.name + fieldSeparator);
                bufferedWriter.write(Utils.encodePhoneChars(messageItem.number));
                bufferedWriter.newLine();
                logDebug("writeGroupToFile userPhone=", messageItem.number);
            }
            bufferedWriter.close();
            return true;
        } catch (Exception e) {
            // Any write error gives false, and a partly written file may stay on disk.
            return false;
        }
    }

    public static void deleteBackupDirs(boolean removeDirs) {
        // Both folders sit under the external storage root; removeDirs is handed on to
        // Utils.deleteFilesAt.
        Utils.deleteFilesAt(Environment.getExternalStorageDirectory() + "/NHBOriginal", removeDirs);
        Utils.deleteFilesAt(Environment.getExternalStorageDirectory() + "/NHBReduced", removeDirs);
    }

    public static boolean writeAllGroups() {
        // Every file in the contact directory is deleted before writing, so groups removed from
        // the list lose their files.
        deleteGroupFiles();
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            MessageGroup next = it.next();
            logDebug("group name=", next.getGroupName());
            if (!writeGroupFile(next)) {
                // Stops at the first group that fails, so the groups after it are left unwritten,
                // since their files were already deleted.
                return false;
            }
        }
        return true;
    }

    public static void deleteGroupFiles() {
        try {
            // A missing directory makes listFiles give null, and the exception is swallowed.
            for (File file : new File(Utils.getContactPath("")).listFiles()) {
                Utils.deleteFile(Utils.getContactPath(file.getName()));
            }
        } catch (Exception e) {
        }
    }

    public static void cleanOldData() {
        // 432000000 ms is 5 days (5 × 86400000), so reserved entries from before the start of the
        // day five days ago are deleted.
        long todayStartTime = Utils.getTodayStartTime() - 432000000L;
        if (dbStore != null) {
            dbStore.deleteReservedBefore(todayStartTime);
            Utils.getYear();
            Utils.getMonth();
        }
        // Runs even when dbStore is null; false is handed on as removeDirs.
        deleteBackupDirs(false);
    }

    public static boolean isPhoneSelected(String number) {
        // A linear scan of pending by number, so each check costs one pass over the queue.
        Iterator it = selectionState.pending.iterator();
        while (it.hasNext()) {
            if (((MessageItem) it.next()).number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    public static boolean groupNameExists(String title) {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            MessageGroup next = it.next();
            String groupTitle = next.getGroupTitle();
            // Logs every title it compares. The match is exact, with no trimming, unlike
            // findGroupByName.
            logDebug("existGroupName", groupTitle);
            if (groupTitle.equals(title)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUploadedGroup(boolean secondary) {
        // With secondary set this checks secondaryGroups; otherwise groups. A group counts when its
        // uploaded flag is set.
        Iterator it = (secondary ? secondaryGroups : groups).iterator();
        while (it.hasNext()) {
            if (((MessageGroup) it.next()).uploaded) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasGroupToUpload() {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            if (it.next().needsUpload) {
                return true;
            }
        }
        return false;
    }

    public static MessageGroup findGroupByName(String title) {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            MessageGroup next = it.next();
            // Only the group's title is trimmed, so a group titled " A " matches "A" but not " A
            // ".
            if (title.equals(next.getGroupTitle().trim())) {
                return next;
            }
        }
        return null;
    }

    public static String getPhoneSuffix() {
        int index = AppInfo.getSuffixIndex();
        // Index 0 gives no suffix; for example index 2 gives "_2".
        return index == 0 ? "" : "_" + index;
    }

    public static void putAppString(String key, String str) {
        // Unlike putAppInt, this has no null check, so mainActivity must be set.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
        edit.putString(key, str);
        edit.commit();
    }

    public static void setSelectedGroupChecked(boolean checked) {
        MessageGroup messageGroup = groups.get(selectedGroupIndex);
        messageGroup.checked = checked;
        // Touches only the visible items and does not update selectionState, unlike
        // setGroupChecked.
        Iterator it = messageGroup.getVisibleItems().iterator();
        while (it.hasNext()) {
            ((MessageItem) it.next()).checked = checked;
        }
    }

    public static String getClipboardText() {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) mainActivity.getSystemService("clipboard");
        }
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        if (primaryClip == null) {
            return "";
        }
        // Only the first clip item is read; a missing clip or non-text content gives an empty
        // string, and text is trimmed.
        ClipData.Item itemAt = primaryClip.getItemAt(0);
        if (itemAt.getText() == null) {
            return "";
        }
        return itemAt.getText().toString().trim();
    }

    public static void refreshGroupNames() {
        Iterator<MessageGroup> it = groups.iterator();
        while (it.hasNext()) {
            MessageGroup next = it.next();
            next.resetSelection();
            // The filter is applied again only when a search keyword is set; otherwise the reset
            // alone stands.
            if (!searchKeyword.equals("")) {
                next.applyFilter();
            }
        }
    }

    public static void setContactChecked(int position, boolean checked) {
        ((MessageItem) activeGroup.getVisibleItems().get(position)).checked = checked;
    }

    public static void setGroupChecked(MessageGroup messageGroup, boolean checked) {
        // Marked dirty even when no item changes, for example for a group with no visible items.
        selectionState.isDirty = true;
        Iterator<MessageItem> it = messageGroup.getVisibleItems().iterator();
        while (it.hasNext()) {
            MessageItem next = it.next();
            next.checked = checked;
            if (checked) {
                // Each number enters pending at most once. Numbers found in rejectedNumbers are also
                // flagged excluded and added to selected.
                if (!isPhoneSelected(next.number)) {
                    if (isRejectedNumber(next.number)) {
                        next.excluded = true;
                        selectionState.selected.add(next);
                    }
                    selectionState.pending.add(next);
                }
            } else {
                int size = selectionState.pending.size();
                // Goes backwards so that removing an entry does not shift the ones not yet
                // checked. Every pending entry with this number is removed, while selected is left
                // unchanged.
                int i = size - 1;
                while (i >= 0) {
                    MessageItem messageItem = selectionState.pending.get(i);
                    if (next.number.equals(messageItem.number)) {
                        selectionState.pending.remove(messageItem);
                    }
                    i--;
                }
            }
        }
    }

    public static int getLimit(boolean z) {
        // true gives sendIntervalMs and false gives sendEndMinute.
        return !z ? accountInfo.sendEndMinute : accountInfo.sendIntervalMs;
    }
}
