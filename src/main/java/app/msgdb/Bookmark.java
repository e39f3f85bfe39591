/*
 * Collects the rows of one batch and derives its counters from them: add tallies each row as it is
 * loaded, and successCount and pendingCount read the tallies back.
 */
package app.msgdb;

import java.util.ArrayList;

/**
 * One send batch: the MsgInfo rows that share a reserveTime (createdAt, also the batch key id)
 * and a send kind. For a web batch the success and fail counts come from the server's report
 * (reportSucc, failCount); for a phone batch from the rows' status.
 */
public class Bookmark {
    public long id;
    public long createdAt;
    public boolean isWeb;
    public String title;
    public String text;
    public String content;
    public String imagePaths;
    public ArrayList<BatchReportItem> items = new ArrayList<>();
    public int remaining = 0;
    public int failCount = 0;
    public int reportSucc = 0;
    public int retryCount = 0;
    public boolean needsQuery;
    public boolean started = false;

    public Bookmark(long createdAt, boolean isWeb, String title, String text, String imagePaths) {
        // id and createdAt always hold the same value.
        this.id = createdAt;
        this.createdAt = createdAt;
        this.isWeb = isWeb;
        this.title = title;
        this.text = text;
        // With an empty title, content is the text alone and has no leading newline.
        this.content = title.isEmpty() ? text : title + "\n" + text;
        this.imagePaths = imagePaths;
        // needsQuery starts true only for a web batch, whose counts come from the server.
        this.needsQuery = isWeb;
    }

    public void add(BatchReportItem item) {
        items.add(item);
        // remaining counts every row added, while failCount counts only rows with status 2.
        remaining++;
        if (item.status == 2) {
            failCount++;
        }
    }

    public int successCount() {
        if (isWeb) {
            return reportSucc;
        }
        int count = 0;
        for (BatchReportItem item : items) {
            // A status above 2 is a send time, so the row counts as sent.
            if (item.status > 2) {
                count++;
            }
        }
        return count;
    }

    public int pendingCount() {
        // 10 rows with 6 sent and 1 failed give 3 pending; for a web batch the 6 comes from
        // reportSucc.
        return items.size() - successCount() - failCount;
    }
}
