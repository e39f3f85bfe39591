/*
 * Holds one set of public settings and counters, each starting at a fixed default, plus helpers
 * that compare baseDate with the current time through Utils. Callers read and write the fields
 * directly; only smsAllowFlag is filled from stored preferences, at construction.
 */
package app.msgdb;

import app.media.SmsState;
import app.media.Utils;

public class AppSettings2 {
	public boolean dailyLimitReached = false;
    public boolean loaded = false;
	public String phone = "";
	public String phone080 = "";
	public int phone080Use = 0;
	public String callback2 = "";
	public String callback3 = "";
	public int userSeq = 0;
	public int manageFlag = 0;
	public int failCount = 0;
	public String lastSendDay = "";
	public String recentNumbers = "";
	public String sendGroupFilter = "";
	public int sendStartHour = 0;
	public int sendEndMinute = 8 * 60;
	public String baseDate = "19800101";
	public int sentToday = 0;
	/**
	 * Read from the preference store once per new instance, with 0 passed as the default.
	 */
	public int smsAllowFlag = SmsState.getPrefInt("sms_allow_flag", 0);
	public int dailyCount = 0;
	public int sendIntervalMs = 5000;
	public int batchSize = 20;
	public int maxLength = 40;
	public int maxRecipients = 100;
	public int retryCount = 5;
	public int retryDelay = 10;
	public boolean authenticated = false;
	public int pendingCount = 0;
	public String memo = "";
	public String regDay = "";
	public String loginDay = "";
	public boolean checked = false;
	public int unlimitedFlag = 0;

	@Override
	public String toString() { // the deposit account ChargeActivity shows, the one copy_pressed copies
		return "12345678901";
	}

	public long getBaseDateMillis() {
		return Utils.parseDate(baseDate);
	}

	/**
	 * The comparison is strict: a baseDate whose millis equal the current millis returns false.
	 */
	public boolean isBaseDateBeforeToday() {
		long baseMillis = getBaseDateMillis();
		long todayMillis = Utils.currentMillis();
		if (baseMillis < todayMillis) {
			return true;
		}
		return false;
	}
}
