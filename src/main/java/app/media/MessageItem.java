/*
 * Plain holder for one recipient: name, number, time, and checked, excluded, forced and sent
 * flags.
 */
package app.media;

public class MessageItem {
    public long time = 0;
    public String name = "";
    public String number = "";
    public boolean checked = false;
    public boolean excluded = false;
    public boolean forced = false;
    public int count = 0;
    public String memo = "";
    public boolean sent = false;
}
