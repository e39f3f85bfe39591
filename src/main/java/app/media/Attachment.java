package app.media;

public class Attachment {
    public String caption;
    public int order;
    public String source = "";
    public int seq = -1;
    public String title = "";
    public String content = "";
    public String kind = "N";
    public int count = 0;
    public String joined = "";
    public boolean multi = false;
    public Attachment() {
    }

    public Attachment(String source, int seq, String title, String content, String kind, int count) {
        this.source = source;
        this.seq = seq;
        this.title = title;
        this.content = content;
        this.kind = kind;
        this.count = count;
    }

    /**
     * Values are comma-joined, so a file name containing a comma is read back by getValue as two
     * values.
     */
    public void append(String file) {
        if (this.joined.isEmpty()) {
            this.joined = file;
        } else {
            this.joined = this.joined + "," + file;
        }
    }

    public boolean hasValues() {
        return !this.joined.isEmpty();
    }

    /**
     * An index past the end gives "". For "a,b", index 2 returns "". A negative index throws.
     */
    public String getValue(int index) {
        String[] list = this.joined.split(",");

        if (index >= list.length) {
            return "";
        }

        return list[index];
    }

    public String getDisplayValue() {
        // With no source the joined values are shown. Otherwise the path is built from source and
        // seq.
        if (this.source.equals("")) {
            return this.joined;
        }
        return Utils.getImagePath(this.source, this.seq, false);
    }

    public void setJoined(String value) {
        this.joined = value;
    }

}
