package app.msgdb;

import app.media.SmsState;
import app.media.Utils;

public class AppSettings2 {
	public boolean dailyLimitReached = false;
    public boolean cancelEnabled = false;
	public String senderName = "";
	public String senderPhone = "";
	public int sendMinute = 0;
	public String callbackNumber = "";
	public String signature = "";
	public int dailyLimit = 0;
	public int totalSent = 0;
	public int failCount = 0;
	public String lastSendDay = "";
	public String recentNumbers = "";
	public String sendGroupFilter = "";
	public int sendStartHour = 0;
	/**
	 * 8 * 60 = 480 minutes.
	 */
	public int sendEndMinute = 8 * 60;
	public String baseDate = "19800101";
	public int sentToday = 0;
	/**
	 * Read once when the object is built. Later preference changes are not seen by this instance.
	 */
	public int smsAllowFlag = SmsState.getPrefInt("sms_allow_flag", 0);
	public int dailyCount = 0;
	public int sendIntervalMs = 5000;
	public int batchSize = 20;
	public int maxLength = 40;
	public int maxRecipients = 100;
	public int retryCount = 5;
	public int retryDelay = 10;
	public boolean debugMode = false;
	public int pendingCount = 0;
	public String lastError = "";
	public String lastMessage = "";
	public String lastPhone = "";
	public boolean wifiOnly = false;
	public int unlimitedFlag = 0;

	@Override
	public String toString() { // the deposit account ChargeActivity shows, the one copy_pressed copies
		return "12345678901";
	}

	public long getBaseDateMillis() {
		return Utils.parseDate(baseDate);
	}

	/**
	 * The comparison is strict, so equal millis return false.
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
