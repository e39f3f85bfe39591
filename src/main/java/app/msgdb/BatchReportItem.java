/*
 * A plain value object for one recipient row; the getters work out the display name and the
 * message kind from the stored fields.
 */
package app.msgdb;

import app.media.Utils;

/**
 * One recipient row of a send batch (a MsgInfo row). status is the row's sentTime: 0 while unsent,
 * 2 when sending failed, otherwise the time it was sent.
 */
public class BatchReportItem {
    public long id;
    public String phones;
    public String label;
    public String messageBody;
    public String imagePaths;
    public long status;

    public BatchReportItem(long id, String phones, String label, String messageBody, String imagePaths, long status) {
        this.id = id;
        this.phones = phones;
        this.label = label;
        this.messageBody = messageBody;
        this.imagePaths = imagePaths;
        this.status = status;
    }

    public String getName() {
        return label;
    }

    public boolean hasImages() {
        // imagePaths must not be null; "" means the row has no image.
        return !imagePaths.isEmpty();
    }

    public boolean isMms() {
        // Any image makes the row MMS whatever the text length, so callers check this before
        // isLms.
        return hasImages();
    }

    public boolean isLms() {
        // LMS when the body is over 90 EUC-KR bytes, as counted by Utils.textLength.
        return Utils.isLmsNeeded(messageBody);
    }
}
