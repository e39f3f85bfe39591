/*
 * Plain holder for one recipient's name, phone, sequence number and sent and done flags.
 */
package app.msgdb;

public class Recipient {
    public String name = "";
    public String phone = "";
    public boolean sent = false;
    public boolean done = false;
    public int seq = 0;
}
