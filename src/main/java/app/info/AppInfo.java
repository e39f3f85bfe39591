/*
 * Static values that set this build's identity: the default sender number, the text and store link
 * used when sharing the app, and three getters that return fixed constants read elsewhere as build
 * switches.
 */
package app.info;

/**
 * Fixed facts of this build of the app. getSuffixIndex picks the table and database suffix
 * (0 gives none), getAppCode goes into the merchant_uid prefix "nhb<code>_" of payments, and
 * getAppType 0 is the full app (web sending, title line) while above 0 is the phone-only one.
 */
public class AppInfo {
    public static String defaultSender = "01000000000";
    public static String shareMessage = "단체 문자를 폰과 웹으로 쉽게 보내는 앱을 소개합니다.";
    public static String shareLink = "market://details?id=co.kr.prisavex.plssend";

    public static int getSuffixIndex() {
        return 0;
    }

    public static String getAppCode() {
        return "01";
    }

    public static int getAppType() {
        return 0;
    }
}
