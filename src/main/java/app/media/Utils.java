/*
 * Static helpers shared across the app, with no state of their own beyond one compiled pattern.
 * Server addresses come from the "server_url" preference, and HTTP upload and download write the
 * raw bytes straight through. Dates are written as fixed-width digit strings such as yyyyMMdd so
 * they compare and sort as text. Message length is counted in EUC-KR bytes to choose between SMS
 * and LMS. Recipient lines are parsed into MessageItem objects, with phone numbers cut down to
 * their digits. The rest covers app folders, bitmap sampling and small device and screen calls,
 * most of which reach a Context through SmsState.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * A Korean mobile number inside free text: 010-1234-5678, 010 1234 5678, 01012345678 or
     * +82 10-1234-5678.
     */
    private static final Pattern phonePattern =
            Pattern.compile("(?<!\\d)(\\+82[- ]?|0)1[016789][- .]?\\d{3,4}[- .]?\\d{4}(?!\\d)");

    // ---------------------------------------------------------------- server

    /**
     * The server's base URL without a trailing slash, from the "server_url" preference.
     */
    public static String getServerUrl() {
        // SmsState may have no app context yet; the URL is then "" and falls through to the
        // default below.
        Context context = SmsState.getAppContext();
        String url = context == null ? "" :
                PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        // A missing or empty preference gives the local default.
        if (url.isEmpty()) {
            url = "http://localhost:8088";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getSmsUrl() {
        return getServerUrl() + "/sms_img";
    }

    public static String getAdUrl() {
        return getServerUrl() + "/ad_img";
    }

    /**
     * The server address of an uploaded attachment.
     */
    public static String getSmsPath(String name) {
        // name is appended as given, without URL encoding.
        return getServerUrl() + "/sms_attach/" + name;
    }

    /**
     * Posts the file as multipart/form-data in one part named "file" under fileName. Throws when
     * the server does not answer 200.
     */
    public static void uploadFile(String url, String path, String fileName) throws IOException {
        // The boundary is "----" followed by the current milliseconds; it opens the single part
        // here and closes the body, with a trailing "--", after the file bytes.
        String boundary = "----" + currentMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // The part header gives the field name "file", the client file name and a generic binary
        // type, and ends with a blank line; the file's raw bytes follow directly.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(path);
        copyStream(in, out);
        in.close();
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        // getResponseCode sends the finished body and waits for the answer, so the output stream
        // has to be closed before it.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("upload failed: " + code);
        }
    }

    /**
     * Saves the body of a GET response to path and creates its folders; it returns false on any
     * answer other than 200 and on any exception.
     */
    public static boolean downloadFile(String url, String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return false;
            }
            new File(path).getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(path);
            copyStream(in, out);
            out.close();
            in.close();
            conn.disconnect();
            return true;
        } catch (Exception e) {
            // A failed download may have left part of the file behind; deleting it keeps a
            // truncated file from passing isValidFile, which only checks for a length above zero.
            deleteFile(path);
            return false;
        }
    }

    /**
     * Copies until read returns 0 or -1, in 8 KB chunks; neither stream is closed here, so each
     * caller closes its own.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    // ---------------------------------------------------------------- JSON

    /**
     * Reads a column value; a missing key, JSON null or a non-number gives SmsState.noValue.
     */
    public static int getJsonInt(JSONObject obj, String key) {
        // isNull is true both for a missing key and for a JSON null.
        if (obj.isNull(key)) {
            return SmsState.noValue;
        }
        try {
            // Going through a double lets "12.7" read as 12 (the cast truncates toward zero) and
            // "3.0" as 3; blank or non-numeric text throws and gives noValue.
            return (int) Double.parseDouble(obj.optString(key).trim());
        } catch (NumberFormatException e) {
            return SmsState.noValue;
        }
    }

    /**
     * A missing key or JSON null gives "".
     */
    public static String getJsonString(JSONObject obj, String key) {
        // optString turns a JSON number into text as well, so 5 gives "5".
        return obj.isNull(key) ? "" : obj.optString(key);
    }

    // ---------------------------------------------------------------- dates

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static String format(long time, String pattern) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * yyyyMMdd, the layout of baseDate (use_limit), so the texts sort in date order.
     */
    public static String formatDate(long time) {
        return format(time, "yyyyMMdd");
    }

    /**
     * yyyyMMdd, as DateValue.parseDate reads it back.
     */
    public static String formatDateKey(long time) {
        // Returns exactly the same string as formatDate.
        return formatDate(time);
    }

    /**
     * yyyyMMdd: the day prefix of send_date.
     */
    public static String getToday() {
        return format(currentMillis(), "yyyyMMdd");
    }

    /**
     * yyyyMMddHHmm, the layout of web_send.send_date (compared as text).
     */
    public static String getNowTimestampKey() {
        return format(currentMillis(), "yyyyMMddHHmm");
    }

    /**
     * yyyyMMddHH; callers cut yyyyMM or yyyyMMdd from it to compare with send_date.
     */
    public static String getTodayWithHour() {
        return format(currentMillis(), "yyyyMMddHH");
    }

    /**
     * yyyy-MM-dd, compared with datetime columns.
     */
    public static String getTodayDate() {
        return format(currentMillis(), "yyyy-MM-dd");
    }

    public static String getFirstDayOfMonth() {
        // The "01" is literal text in the pattern, so the day is always 01 whatever today is.
        return format(currentMillis(), "yyyy-MM-01");
    }

    private static long getPrevMonthMillis() {
        // The result is the first day of the previous month at the current time of day; from
        // January, Calendar moves back to December of the year before.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    public static String getPrevMonthFirstDay() {
        return format(getPrevMonthMillis(), "yyyy-MM-01");
    }

    /**
     * yyyyMM of the previous month.
     */
    public static String getPrevMonthKey() {
        return format(getPrevMonthMillis(), "yyyyMM");
    }

    public static long getTodayStartTime() {
        // Local midnight at the start of today, in the device's time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 0 for January, as Calendar.MONTH.
     */
    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * Reads yyyyMMdd (other characters such as dashes are skipped); 0 when it cannot be read.
     */
    public static long parseDate(String date) {
        // Non-digits are removed and the first eight digits are read; fewer than eight make
        // substring throw, and the result is 0. The parser is lenient by default, so a month of 13
        // rolls into the next year instead of failing.
        String digits = date.replaceAll("[^0-9]", "");
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(digits.substring(0, 8)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads yyyyMMddHHmm; 0 when it cannot be read.
     */
    public static long parseDateTime(String date) {
        try {
            // Nothing is stripped here, so the text must start with the twelve digits; parse stops
            // after the pattern and ignores any trailing text.
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * yyyyMMdd to yy.MM.dd.
     */
    public static String formatShortDate(String date) {
        // Text shorter than eight characters comes back unchanged; otherwise "12345678" gives
        // "34.56.78".
        if (date.length() < 8) {
            return date;
        }
        return date.substring(2, 4) + "." + date.substring(4, 6) + "." + date.substring(6, 8);
    }

    /**
     * A send_date key yyyyMMddHHmm to yyyy-MM-dd HH:mm.
     */
    public static String formatTimestamp(String key) {
        // Text shorter than twelve characters comes back unchanged.
        if (key.length() < 12) {
            return key;
        }
        return key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6, 8) + " "
                + key.substring(8, 10) + ":" + key.substring(10, 12);
    }

    public static String formatMessageTime(long time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    // ---------------------------------------------------------------- numbers and text

    /**
     * 1234567 gives "1,234,567".
     */
    public static String formatCount(int count) {
        // With Locale.US the grouping sign is always a comma; a negative count gives "-1,234".
        return String.format(Locale.US, "%,d", count);
    }

    /**
     * Like formatCount, but from 10,000 on in thousands: 12345 gives "12K".
     */
    public static String formatKilo(int count) {
        // Integer division truncates, so 19999 gives "19K"; 9999 still gives "9,999".
        if (count >= 10000) {
            return formatCount(count / 1000) + "K";
        }
        return formatCount(count);
    }

    /**
     * Reads a number shown by formatCount back; throws on a text that is no number.
     */
    public static int getIntValue(TextView view) {
        // Grouping commas are removed before parsing; empty text throws NumberFormatException.
        return Integer.parseInt(view.getText().toString().replace(",", "").trim());
    }

    public static boolean isDigits(String text) {
        // Null and "" give false; a sign, a space or a decimal point also fails the match.
        return text != null && text.matches("[0-9]+");
    }

    /**
     * The length in the gateway's KSC5601 (EUC-KR) bytes: a Korean character counts two.
     */
    public static int textLength(String text) {
        try {
            // Each Korean character is two bytes and each ASCII character one, so "가a" counts 3;
            // if the encoding is not available, the character count is used instead.
            return text.getBytes("EUC-KR").length;
        } catch (Exception e) {
            return text.length();
        }
    }

    /**
     * A text over the 90 bytes of an SMS goes as LMS.
     */
    public static boolean isLmsNeeded(String text) {
        // 45 Korean characters make exactly 90 bytes and stay SMS; 46 make 92 and go as LMS.
        return textLength(text) > 90;
    }

    /**
     * Drops the characters the gateway's KSC5601 (EUC-KR) cannot carry, such as emoji.
     */
    public static String removeUnsupportedChars(String text) {
        // Characters are checked one at a time; an emoji is a surrogate pair and neither half can
        // be encoded alone, so both halves are dropped.
        CharsetEncoder encoder = Charset.forName("EUC-KR").newEncoder();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (encoder.canEncode(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One line, at most 30 characters.
     */
    public static String shortenText(String text) {
        // Each run of CR and LF becomes one space; a longer line keeps 27 characters plus "...",
        // 30 in all.
        String line = text.replaceAll("[\\r\\n]+", " ").trim();
        return line.length() > 30 ? line.substring(0, 27) + "..." : line;
    }

    /**
     * Appends value to a comma-separated list, in single quotes when quoted.
     */
    public static String joinValues(String list, String value, boolean quoted) {
        // A single quote inside the value is doubled, so O'Neil becomes 'O''Neil'; an empty list
        // gives the item alone, with no leading comma.
        String item = quoted ? "'" + value.replace("'", "''") + "'" : value;
        return list.isEmpty() ? item : list + "," + item;
    }

    /**
     * Appends a quoted value to a list for an SQL "in (...)".
     */
    public static String appendQuery(String list, String value) {
        return joinValues(list, value, true);
    }

    // ---------------------------------------------------------------- phone numbers

    /**
     * Digits only; +82 10... becomes 010....
     */
    public static String normalizePhone(String number) {
        // Null passes through as null; encodePhoneChars and formatPhone handle it.
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        // The "+82" test runs on the original text, not on the digits: "+82 10-1234-5678" gives
        // "821012345678", then "0" + "1012345678". A number written "82..." without the plus keeps
        // its 82.
        if (number.trim().startsWith("+82") && digits.length() > 2) {
            digits = "0" + digits.substring(2);
        }
        return digits;
    }

    /**
     * A Korean mobile number in digits: 010, 011, 016, 017, 018 or 019 and 7 or 8 digits more.
     */
    public static boolean isValidPhone(String number) {
        // Ten or eleven digits in all, so "0101234567" and "01012345678" both pass.
        return number != null && number.matches("01[016789][0-9]{7,8}");
    }

    /**
     * 01012345678 gives 010-1234-5678, 0212345678 gives 02-1234-5678.
     */
    public static String formatPhone(String number) {
        String d = normalizePhone(number);
        if (d == null) {
            return "";
        }
        // A "02" prefix has a two-digit area part: 9 digits give "02-123-4567" and 10 give
        // "02-1234-5678".
        if (d.startsWith("02") && d.length() >= 9 && d.length() <= 10) {
            return d.substring(0, 2) + "-" + d.substring(2, d.length() - 4) + "-" + d.substring(d.length() - 4);
        }
        // Three-digit prefix, with a middle part of 3 or 4 digits depending on length:
        // "0311234567" gives "031-123-4567".
        if (d.length() == 10 || d.length() == 11) {
            return d.substring(0, 3) + "-" + d.substring(3, d.length() - 4) + "-" + d.substring(d.length() - 4);
        }
        // Eight digits split 4-4: "12345678" gives "1234-5678".
        if (d.length() == 8) {
            return d.substring(0, 4) + "-" + d.substring(4);
        }
        // Any other length returns the input exactly as passed in, not its digits.
        return number;
    }

    /**
     * A number as group files (and phone_auth) keep it: its digits only, so nothing in it can be
     * taken for the line end or SmsState.fieldSeparator.
     */
    public static String encodePhoneChars(String number) {
        // Unlike normalizePhone, null gives "" here, so the result can always be written into a
        // line.
        return number == null ? "" : normalizePhone(number);
    }

    /**
     * A name as a group file line can hold it: no line breaks and no SmsState.fieldSeparator.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // The separator is replaced first, then each run of line breaks; both become spaces and
        // the result is trimmed.
        return name.replace(SmsState.fieldSeparator, " ").replaceAll("[\\r\\n]+", " ").trim();
    }

    private static boolean isHeaderLine(String line) {
        // Both parsers skip lines starting with these prefixes.
        return line.startsWith("GNM") || line.startsWith("GID") || line.startsWith("MCN");
    }

    /**
     * Reads the "name:_number" lines of a file written by SmsState.writeGroupFile.
     */
    public static ArrayList<MessageItem> parseNamedNumbers(String text) {
        ArrayList<MessageItem> items = new ArrayList<MessageItem>();
        // Splitting on an optional CR before LF reads both LF and CRLF files.
        for (String line : text.split("\r?\n")) {
            int index = line.indexOf(SmsState.fieldSeparator);
            // A line without the separator is skipped, so blank lines drop out too.
            if (index < 0 || isHeaderLine(line)) {
                continue;
            }
            MessageItem item = new MessageItem();
            // The name is the text before the first separator and the number is the text after it;
            // both are trimmed, and the number is neither normalized nor checked.
            item.name = line.substring(0, index).trim();
            item.number = line.substring(index + SmsState.fieldSeparator.length()).trim();
            items.add(item);
        }
        return items;
    }

    /**
     * Reads any text with one recipient a line: a group file line "name:_number", or a line with
     * a mobile number anywhere in it (as "name 010-1234-5678" or "01012345678,name"), whose other
     * text is the name. Lines without a valid number are skipped.
     */
    public static ArrayList<MessageItem> parseEntries(String text) {
        ArrayList<MessageItem> items = new ArrayList<MessageItem>();
        for (String line : text.split("\r?\n")) {
            if (isHeaderLine(line)) {
                continue;
            }
            int index = line.indexOf(SmsState.fieldSeparator);
            // With a separator, the number is searched for only after it, so digits in the name
            // part are never taken as the number.
            String rest = index >= 0 ? line.substring(index + SmsState.fieldSeparator.length()) : line;
            // The pattern's lookarounds refuse a match inside a longer run of digits; it takes
            // "+82" or "0", then 1 and one of 0, 1, 6, 7, 8, 9, with an optional dash, space or
            // dot between the groups.
            Matcher matcher = phonePattern.matcher(rest);
            if (!matcher.find()) {
                continue;
            }
            MessageItem item = new MessageItem();
            item.number = normalizePhone(matcher.group());
            // The pattern also accepts a three-digit middle group: "010-123-4567" normalizes to
            // ten digits, which isValidPhone still passes.
            if (!isValidPhone(item.number)) {
                continue;
            }
            // Without a separator, the name is the text on both sides of the match:
            // "01012345678,name" gives " ,name", which the next line turns into "name".
            String name = index >= 0 ? line.substring(0, index) : rest.substring(0, matcher.start()) + " " + rest.substring(matcher.end());
            // Commas, semicolons and tabs become spaces so CSV-style leftovers do not stay in the
            // name.
            item.name = name.replaceAll("[,;\\t]", " ").trim();
            items.add(item);
        }
        return items;
    }

    // ---------------------------------------------------------------- files and paths

    private static Context getContext() {
        // The app context is preferred and the main context is the fallback; both can be null, and
        // callers check for that.
        return SmsState.getAppContext() != null ? SmsState.getAppContext() : SmsState.getMainContext();
    }

    /**
     * A folder under the app's external files folder, created when missing.
     */
    private static String getAppDir(String name) {
        Context context = getContext();
        // getExternalFilesDir gives null when shared storage is not available; the app's internal
        // files folder is used then, and with no context at all the external storage root is used.
        File base = context != null ? context.getExternalFilesDir(null) : null;
        if (base == null) {
            base = context != null ? context.getFilesDir() : Environment.getExternalStorageDirectory();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String getPublicDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The app's group files; "" gives the folder itself.
     */
    public static String getContactPath(String name) {
        // An empty name gives the folder path followed by "/".
        return getAppDir("contacts") + "/" + name;
    }

    /**
     * Group files put on the device's storage by the user.
     */
    public static String getExternalContactPath(String name) {
        // A shared "NHBContacts" folder at the storage root, created on each call when missing.
        return getPublicDir(Environment.getExternalStorageDirectory(), "NHBContacts") + "/" + name;
    }

    /**
     * Group files put in the DCIM folder.
     */
    public static String getDcimContactPath(String name) {
        return getPublicDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NHBContacts") + "/" + name;
    }

    /**
     * The server's name of a phrase image, "12.jpg", or of its thumbnail, "12_s.jpg".
     */
    public static String getImageFileName(int seq, boolean thumbnail) {
        // seq 12 gives "12.jpg", or "12_s.jpg" for the thumbnail.
        return seq + (thumbnail ? "_s" : "") + ".jpg";
    }

    /**
     * The local copy of a phrase image of a category and seq.
     */
    public static String getImagePath(String category, int seq, boolean thumbnail) {
        // The category prefix keeps the same seq from different categories apart locally, for
        // example "a_12.jpg" and "b_12.jpg".
        return getAppDir("images") + "/" + category + "_" + getImageFileName(seq, thumbnail);
    }

    /**
     * The local copy of an ad image: "12.jpg" for a negative index, "12_1.jpg" for index 1.
     */
    public static String getAdImagePath(int imageId, int index) {
        return getAppDir("ad") + "/" + imageId + (index < 0 ? "" : "_" + index) + ".jpg";
    }

    public static boolean isValidFile(String path) {
        // File.length is 0 for a file that does not exist, so both a missing file and an empty one
        // give false.
        return path != null && !path.isEmpty() && new File(path).length() > 0;
    }

    public static boolean deleteFile(String path) {
        // False for null, for "" and when the delete fails.
        return path != null && !path.isEmpty() && new File(path).delete();
    }

    /**
     * Deletes the files in the folder, and with removeDir the folder too.
     */
    public static void deleteFilesAt(String dir, boolean removeDir) {
        // listFiles gives null when the path is not a readable folder. Only direct entries are
        // deleted; File.delete leaves a non-empty subfolder in place, and then the folder itself
        // stays too.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (removeDir) {
            new File(dir).delete();
        }
    }

    /**
     * The whole file as text; "" when it cannot be read.
     */
    public static String readTextFile(String path, String charset) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            in.close();
            // The bytes are decoded with the named charset; an unknown name throws and gives "".
            return out.toString(charset);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The text of a picked file, read as UTF-8, or as EUC-KR when it is not UTF-8.
     */
    public static String readUriText(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            in.close();
            String text = out.toString("UTF-8");
            // The replacement character U+FFFD marks bytes that are not valid UTF-8; the whole
            // text is then decoded again as EUC-KR.
            return text.indexOf('\uFFFD') >= 0 ? out.toString("EUC-KR") : text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends the text to the file in the public Documents folder.
     */
    public static void appendToDocuments(String fileName, String contents) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            dir.mkdirs();
            // Append mode adds to an existing file or creates a new one; a failure is only printed
            // to the stack trace.
            OutputStream out = new FileOutputStream(new File(dir, fileName), true);
            out.write(contents.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * The power of two that brings the longer side down to under twice maxSize.
     */
    private static int getSampleSize(int width, int height, int maxSize) {
        int size = 1;
        // For 4000x3000 and maxSize 1024: 4000/2 = 2000 is at least 1024, so size becomes 2;
        // 4000/4 = 1000 is below 1024, so the loop stops at 2 and the decoded longer side is 2000.
        while (Math.max(width, height) / (size * 2) >= maxSize) {
            size *= 2;
        }
        return size;
    }

    private static Bitmap decodeFileSized(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size without decoding pixels; an unreadable file
        // leaves the size at -1, the sample size stays 1 and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A thumbnail (256 pixels) or a preview (1024 pixels) of the file; null when it cannot be read.
     */
    public static Bitmap loadBitmapSized(String path, boolean thumbnail) {
        return decodeFileSized(path, thumbnail ? 256 : 1024);
    }

    /**
     * The file sampled down to about the screen width.
     */
    public static Bitmap loadScaledBitmap(String path) {
        // An unset screen width of 0 or less falls back to 1024.
        return decodeFileSized(path, SmsState.screenWidth > 0 ? SmsState.screenWidth : 1024);
    }

    /**
     * The picked image with its longer side at most maxSize; null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            // The bounds pass reads through the stream, so the URI is opened again for the real
            // decode.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSize);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            // Sampling alone leaves up to twice maxSize; this scale brings the image down exactly:
            // 2000x1500 with maxSize 1024 gives 0.512 and 1024x768.
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            // An image already within maxSize is returned as decoded, never scaled up.
            if (scale >= 1) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            OutputStream out = new FileOutputStream(path);
            // Always JPEG at quality 90, whatever extension path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Saves the picked image as a JPEG of at most maxBytes with its longer side at most maxSize,
     * in the app's image folder; the path, or null when it cannot be done.
     */
    public static String compressImageToSize(Context context, Uri uri, long maxBytes, int maxSize) {
        Bitmap bitmap = decodeSampledBitmap(context, uri, maxSize);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        // Quality starts at 90 and drops by 10 while the output is too large, down to 10; that is
        // at most nine encodings.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // Still over maxBytes at quality 10: null, and no file is written.
        if (out.size() > maxBytes) {
            return null;
        }
        // The file is named after the current milliseconds, so two calls in the same millisecond
        // get the same path.
        String path = getAppDir("images") + "/" + currentMillis() + ".jpg";
        try {
            OutputStream file = new FileOutputStream(path);
            out.writeTo(file);
            file.close();
            return path;
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- device and screens

    /**
     * "SK", "KT" or "LG" by the SIM's operator code, else that code ("" when unknown).
     */
    public static String getCarrierName() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // getSimOperator gives the SIM's operator code as digits, or "" when there is no SIM.
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (op == null) {
            return "";
        }
        if (op.equals("45003") || op.equals("45005")) {
            return "SK";
        }
        if (op.equals("45002") || op.equals("45004") || op.equals("45008")) {
            return "KT";
        }
        if (op.equals("45006")) {
            return "LG";
        }
        // A code not matched above is returned as it is.
        return op;
    }

    public static boolean isWifiConnected() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False with no active network, with a connection still being set up, or on mobile data.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown under the same title that is sent as the subject.
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void openUrl(Context context, String url) {
        // startActivity throws ActivityNotFoundException when no app can open the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still has the window token that
            // hideSoftInputFromWindow needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Puts the text in place of the selection, or at the cursor.
     */
    public static void insertAtCursor(EditText edit, String text) {
        // The selection getters give -1 when the field has no cursor; clamping to 0 then inserts
        // at the start.
        int start = Math.max(edit.getSelectionStart(), 0);
        int end = Math.max(edit.getSelectionEnd(), 0);
        // A selection made backwards has its start after its end, so min and max put the range in
        // order before replacing.
        edit.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
