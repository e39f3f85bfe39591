/*
 * Holds one record of category, seq, title, content, show flag and user seq, plus a
 * comma-separated string of image paths. append grows that string, and hasValues and getValue read
 * it back.
 */
package app.media;

public class Attachment {
    public String createdDate;
    public int kind;
    public String category = "";
    public int seq = -1;
    public String title = "";
    public String content = "";
    public String showYn = "N";
    public int userSeq = 0;
    public String imagePaths = "";
    public boolean changed = false;
    public Attachment() {
    }

    public Attachment(String category, int seq, String title, String content, String showYn, int userSeq) {
        this.category = category;
        this.seq = seq;
        this.title = title;
        this.content = content;
        this.showYn = showYn;
        this.userSeq = userSeq;
    }

    /**
     * A comma is added only when the string already has an entry, so no leading comma appears. A
     * file name that contains a comma would later split into two entries.
     */
    public void append(String file) {
        if (this.imagePaths.isEmpty()) {
            this.imagePaths = file;
        } else {
            this.imagePaths = this.imagePaths + "," + file;
        }
    }

    public boolean hasValues() {
        return !this.imagePaths.isEmpty();
    }

    /**
     * Splits on every call. An index past the end gives an empty string, but a negative index
     * throws; for "a,b", index 2 returns "". On an empty string, split yields one empty entry, so
     * index 0 also returns "".
     */
    public String getValue(int index) {
        String[] list = this.imagePaths.split(",");

        if (index >= list.length) {
            return "";
        }

        return list[index];
    }

    public String getDisplayValue() {
        // With no category the image paths are shown. Otherwise the path is built from category
        // and seq.
        if (this.category.equals("")) {
            return this.imagePaths;
        }
        return Utils.getImagePath(this.category, this.seq, false);
    }

    public void setImagePaths(String value) {
        this.imagePaths = value;
    }

}
