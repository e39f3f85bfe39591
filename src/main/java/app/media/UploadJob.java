/*
 * Holds one send job: the pending recipients, a selected subset that is subtracted from counts and
 * prices, and a comma-separated list of attached files. prepareSend sets a new start time and
 * clears sent flags. After that, takeNextBatch hands out recipients batch by batch, while
 * countUnsent and hasUnsentItems report what remains. Price, cost and message type come from the
 * pending-minus-selected count, the attached files and the query text, using rates from the shared
 * account info.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

public class UploadJob {
    public final int maxFiles = 3;
    public String sessionKey = "";
    public String fileList = "";
    private String names = "";
    public ArrayList<String> paths = new ArrayList<String>();
    public ArrayList<MessageItem> pending = new ArrayList<MessageItem>();
    public boolean finished = false;
    public ArrayList<MessageItem> selected = new ArrayList<MessageItem>();
    public List<byte[]> dataChunks = new ArrayList<byte[]>();
    public int takenCount = 0;
    private String tempName = "";
    public int pageIndex = 0;
    public int netCount = 0;
    public int retryCount = 0;
    public int errorCount = 0;
    private long startTime = 0;
    public long deadline;
    public String previewText = "";
    public long lastUpdate = 0;
    public int limitCount = 0;
    public boolean isDirty;
    private int mode = 0;
    public List<Integer> selectedIds = new ArrayList<Integer>();
    public boolean isUploading;
    private int cursor = 0;
    public String query = "";
    public int retries = 0;
    public int maxCount = 0;
    public int batchSize = 20;
    public int successCount = 0;
    public int skipped = 0;
    public boolean paused = false;
    public int totalSize = 0;
    public String title = "";
    public String uniqueId = String.valueOf(Utils.currentMillis());
    public int imageCount = 0;
    public boolean ready = false;
    public boolean forceStop = false;

    private boolean needsLms() {
        return Utils.isLmsNeeded(this.query);
    }

    private boolean hasAnyFiles() {
        return this.hasFiles();
    }

    public void setFileList(String value) {
        this.fileList = value;
    }

    /**
     * A value of 0 fills startTime from the clock only while it is still unset. Other non-positive
     * values are ignored, and a positive value overwrites. For example, a startTime of 500 stays
     * 500 when given 0.
     */
    public void setStartTime(long value) {
        if (this.startTime == 0 && value == 0) {
            this.startTime = Utils.currentMillis();
        } else if (value <= 0) {
            return;
        } else {
            this.startTime = value;
        }
    }

    /**
     * getFileCount and getFileAt split this string on commas, so a path that contains a comma
     * would count as two files.
     */
    public void appendFile(String path) {
        if (this.fileList.isEmpty()) {
            this.fileList = path;
        } else {
            this.fileList = this.fileList + "," + path;
        }
    }

    /**
     * Each listed file is deleted through Utils.deleteFile before both fileList and paths are
     * cleared.
     */
    public void clearFiles() {
        int count = this.getFileCount();

        for (int i = 0; i < count; i++) {
            Utils.deleteFile(this.getFileAt(i));
        }

        this.fileList = "";
        this.paths = new ArrayList<String>();
    }

    public boolean hasFiles() {
        return this.fileList.length() > 0;
    }

    public boolean canSend() {
        if (SmsState.smsActivity.isMmsMode()) {
            return this.pending.size() > 1;
        }
        return this.pending.size() > 0;
    }

    public boolean hasUnsentItems() {
        for (MessageItem item : this.pending) {
            if (!item.excluded && !item.sent) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty list is handled first because splitting "" would give one empty entry; "a,b" gives
     * 2.
     */
    public int getFileCount() {
        if (this.fileList.isEmpty()) {
            return 0;
        }

        return this.fileList.split(",").length;
    }

    /**
     * The name argument, not an entry of fileList, goes to getSmsPath. The list only decides
     * whether the result is empty.
     */
    public String getAttachUrl(String name) {
        if (this.fileList.equals("")) {
            return "";
        }

        return Utils.getSmsPath(name);
    }

    /**
     * Builds names the same way as createFileName but never records them in paths. The clock part
     * changes on each call, so two calls with one index can differ.
     */
    public String getFileName(int index) {
        if (this.fileList.equals("")) {
            return "";
        }

        if (this.getStartTime() == 0) {
            this.setStartTime(0);
        }

        return Utils.formatDateKey(this.startTime) + "_" + Utils.currentMillis() + "_" + SmsState.accountInfo.userSeq + "_" + (index + 1) + ".jpg";
    }

    public String joinSavedFiles() {
        String list = "";

        for (int i = 0; i < this.paths.size(); i++) {
            if (!list.isEmpty()) {
                list = list + ",";
            }

            list = list + this.paths.get(i);
        }

        return list;
    }

    public String getNames() {
        return this.names;
    }

    /**
     * Returns 0 once the shared base date has passed. Otherwise it multiplies pending minus
     * selected by one account rate, picked by whether files are attached. For example, 10 pending,
     * 2 selected and a rate of 30 give 240.
     */
    public int getTotalPrice() {
        if (SmsState.isPastBaseDate()) {
            return 0;
        }

        if (this.hasFiles()) {
            return (this.pending.size() - this.selected.size()) * SmsState.accountInfo.retryDelay;
        }

        return (this.pending.size() - this.selected.size()) * SmsState.accountInfo.retryCount;
    }

    /**
     * The per-recipient rate goes to attached files first, then to an LMS need or any %a%, %A%,
     * %b% or %B% marker in query, and otherwise to the base rate.
     */
    public int getTotalCost() {
        int totalPrice;

        if (this.getFileCount() > 0) {
            totalPrice = SmsState.accountInfo.maxRecipients;
        } else if (Utils.isLmsNeeded(this.query) || this.query.contains("%a%") ||
                this.query.contains("%A%") || this.query.contains("%b%") || this.query.contains("%B%")) {
            totalPrice = SmsState.accountInfo.maxLength;
        } else {
            totalPrice = SmsState.accountInfo.batchSize;
        }

        return (this.pending.size() - this.selected.size()) * totalPrice;
    }

    /**
     * Numbers are joined through Utils.joinValues, and the matching names go comma-joined into
     * names. names is reset on every call, so getNames reflects only the latest batch. An empty
     * result means nothing was left to take.
     */
    public String takeNextBatch() {
        int count = 0;
        String list = "";
        this.names = "";

        for (MessageItem item : this.pending) {
            // Each call takes at most batchRecipientLimit items and marks them sent, so repeated calls
            // walk the list. resetSent starts it over, while takenCount keeps accumulating.
            if (!item.excluded && !item.sent && count < SmsState.batchRecipientLimit) {
                count++;
                this.takenCount++;
                item.sent = true;
                list = Utils.joinValues(list, item.number, false);
                this.names = count > 1 ? this.names + "," + item.name : item.name;
            }
        }

        return list;
    }

    public String getFileAt(int index) {
        String[] files = this.fileList.split(",");

        if (index >= files.length) {
            return "";
        }

        return files[index];
    }

    public String getFileList() {
        return this.fileList;
    }

    /**
     * An unset start time of 0 is filled from the clock on read, so later reads return that same
     * value.
     */
    public long getStartTime() {
        if (this.startTime == 0) {
            this.setStartTime(0);
        }

        return this.startTime;
    }

    /**
     * The stored netCount goes stale whenever pending or selected changes, until this runs again.
     */
    public int updateNetCount() {
        this.netCount = this.pending.size() - this.selected.size();
        return this.netCount;
    }

    public String createFileName(int order) {
        if (this.getStartTime() == 0) {
            this.setStartTime(0);
        }

        // The name joins the formatted start date, the current millis, the account userSeq and a
        // 1-based order, so order 0 ends in "_1.jpg".
        String name = Utils.formatDateKey(this.startTime) + "_" + Utils.currentMillis() + "_" + SmsState.accountInfo.userSeq + "_" + (order + 1) + ".jpg";

        // Call with orders 0, 1, 2 and so on in turn, so a name's index in paths matches its
        // order.
        if (this.paths.size() <= order) {
            this.paths.add(name);
        }

        return name;
    }

    public int countUnsent() {
        int count = 0;

        for (MessageItem item : this.pending) {
            // Items that takeNextBatch has marked sent are not counted.
            if (!item.excluded && !item.sent) {
                count++;
            }
        }

        return count;
    }

    // 웹 발송(paused)이면 0~2, 아니면 3~5 (첨부 파일 > LMS > 기본 순)
    public int getMsgType() {
        if (this.paused) {
            if (this.hasAnyFiles()) {
                return 2;
            }
            return this.needsLms() ? 1 : 0;
        } else {
            if (this.hasAnyFiles()) {
                return 5;
            }
            return this.needsLms() ? 4 : 3;
        }
    }

    /**
     * Built once from userSeq and the clock, then reused until sessionKey is emptied.
     */
    public String getSessionKey() {
        if (this.sessionKey.isEmpty()) {
            this.sessionKey = SmsState.accountInfo.userSeq + "_" + Utils.currentMillis();
        }

        return this.sessionKey;
    }

    public void resetSent() {
        for (MessageItem item : this.pending) {
            item.sent = false;
        }
    }

    public void prepareSend() {
        // A new send takes its batches from the start of pending again, under a new start time.
        this.startTime = Utils.currentMillis();
        this.finished = false;
        this.takenCount = 0;
        this.resetSent();
        // Runs last, so netCount matches the lists at send time.
        this.updateNetCount();
    }

    /**
     * A start time of 0 is never reserved; only a time later than now is.
     */
    public boolean isReserved() {
        return this.startTime > Utils.currentMillis();
    }

    /**
     * The item is fetched before removal so the index still points at it. It is then taken out of
     * selected as the same object and removed from pending by position.
     */
    public void removeAt(int index) {
        MessageItem existing = this.pending.get(index);
        this.selected.remove(existing);
        this.pending.remove(index);
    }
}
