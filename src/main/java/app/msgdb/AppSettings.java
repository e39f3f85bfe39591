/*
 * A mutable holder for one text value that starts as an empty string and is read and replaced
 * through its getter and setter.
 */
package app.msgdb;

/**
 * Holds the funeral notice text that FuneralInput composes and SMSActivity puts into the message.
 */
public class AppSettings {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
