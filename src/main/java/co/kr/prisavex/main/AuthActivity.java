/*
 * Runs an identity check for the signed-in account. A bundled HTML page in a WebView reports its
 * outcome through the JsBridge object registered as "Android", and a success hands the returned
 * imp_uid to a worker thread. That thread posts imp_key and imp_secret to the server for an access
 * token, fetches the certification record with that token, and passes the record back to the main
 * thread. The record's phone is compared with SmsState.accountInfo.phone, and then either the
 * user's details or a failure code from authStatus is written to sms_user through ServerRequest.
 * The server's reply arrives in onResult, which picks the dialog that ends the activity with a
 * result.
 */
package co.kr.prisavex.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.kr.prisavex.plssend.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.media.SmsState;
import app.media.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity {

    private WebView webView;
    /**
     * Shared by the JavaScript bridge, the worker thread and the main thread. It must be set
     * before saveAuthFlag runs, because that method reads it into the SQL, and showAuthFailure
     * reads it later to pick the dialog. Success (1) is never stored here, since saveUserInfo
     * writes auth_flag = 1 directly.
     */
    private int authStatus = 0; // 0:None, 2:Failed, 3:No name, 4:Different phone

    // 결과 다이얼로그
    private void showDifferentPhoneDialog() {
        String _title = "확인";
        String _msg = getResources().getString(R.string.phone_different);
        AlertDialog.Builder bldr = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        bldr.setTitle(_title);
        bldr.setMessage(_msg);
        bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The dialog cannot be cancelled, so OK is the only way out, and this path always ends the
        // activity with RESULT_CANCELED.
        AlertDialog alert = bldr.setCancelable(false).create();
        alert.show();
    }

    /**
     * Back presses and outside taps cannot dismiss this dialog, so pressing OK is what returns
     * RESULT_OK on success or RESULT_CANCELED otherwise and closes the activity.
     */
    private void showAuthDialog(final boolean success) {
        String _title = "확인";
        String _msg = getResources().getString(success ? R.string.auth_success : R.string.auth_fail);
        AlertDialog.Builder bldr = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        bldr.setTitle(_title);
        bldr.setMessage(_msg);
        bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(success ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        AlertDialog alert = bldr.setCancelable(false).create();
        alert.show();
    }

    // JsBridge 클래스
    public class JsBridge {
        /**
         * Called by script in the loaded page as Android.processAuthResult. Only the exact status
         * "success" starts the server check; any other value, including null, records failure code
         * 2 at once and ignores imp_uid.
         */
        @JavascriptInterface
        public void processAuthResult(String status, String imp_uid) {
            if ("success".equals(status)) {
                startCertification(imp_uid);
            } else {
                authStatus = 2; // 인증 실패 상태 명확히 설정
                saveAuthFlag();
            }
        }
    }

    // 인증 요청 시작 (별도 스레드)
    private void startCertification(final String imp_uid) {
        // The network calls in requestCertification block, so they run on a new thread, and their
        // result returns to the main thread through a Handler.
        new Thread(() -> requestCertification(imp_uid)).start();
    }

    /**
     * The codes match the request numbers this class passes to ServerRequest.executeSql: 1 from
     * saveUserInfo and 2 from saveAuthFlag. A finished save of user data therefore shows success,
     * and a finished save of a failure code shows a failure dialog. Other codes are ignored.
     */
    @Override
    public void onResult(int code, String data) {
        if (code == 1) { // 인증 성공
            showAuthSuccess(data);
        } else if (code == 2) { // 인증 실패
            showAuthFailure(data);
        }
    }

    private void showAuthFailure(String data) {
        // Status 4 gets its own dialog, while statuses 2 and 3 both fall through to the generic
        // failure message.
        if (authStatus == 4) { // DB에 다른 번호가 등록된 경우
            showDifferentPhoneDialog();
        } else {
            showAuthDialog(false); // 일반적인 인증 실패
        }
    }

    private void showAuthSuccess(String data) {
        showAuthDialog(true);
    }

    // 인증 정보 처리 (메인 스레드)
    private void handleUserInfo(JSONObject responseData, String imp_uid) {
        // A JSON null name gives null without an exception. A missing name key, or any missing
        // gender, birthday, phone or carrier key, throws and lands in the catch, so both cases end
        // as status 3. When name is non-null, every getString has succeeded, so phone is non-null
        // for the comparison below.
        String name = null, gender = null, birthday = null, phone = null, carrier = null;
        try {
            name = responseData.isNull("name") ? null : responseData.getString("name");
            gender = responseData.getString("gender");
            birthday = responseData.getString("birthday");
            phone = responseData.getString("phone");
            carrier = responseData.getString("carrier");
        } catch (JSONException e) {
            name = null;    // 이름 등 정보가 빠진 응답은 이름 없음(3)으로 처리
        }

        if (name == null) {
            authStatus = 3;
        } else {
            // Only an exact string match with the logged-in account's phone saves the details. For
            // example, a phone that differs only in formatting still gives status 4. On a match
            // the save reports back through onResult code 1, so no failure flag is written on this
            // path.
            if (phone.equals(SmsState.accountInfo.phone)) {
                saveUserInfo(imp_uid, name, gender, birthday, phone, carrier);
                return;
            } else {
                authStatus = 4;
            }
        }
        saveAuthFlag();
    }

    // HTTP 유틸리티 메소드
    private String httpPost(String urlString, String jsonBody) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // Closing the output stream ends the UTF-8 request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(jsonBody.getBytes("UTF-8"));
        }

        // getInputStream throws IOException for an HTTP error status, which requestCertification
        // turns into failure code 2. readLine drops line breaks, so the returned text is the
        // response lines joined together.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            return response.toString();
        } finally {
            // The connection is released whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    private String httpGet(String urlString, String accessToken) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // The token from the getToken call is sent as a Bearer Authorization header, and no body
        // is written for this request.
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }

    // 인증 정보 요청 및 처리
    private void requestCertification(String imp_uid) {
        try {
            // Both values come from default shared preferences, with fixed fallbacks when a key is
            // absent.
            String apiKey = PreferenceManager.getDefaultSharedPreferences(this).getString("imp_key", "YOUR_IMP_KEY");
            String apiSecret = PreferenceManager.getDefaultSharedPreferences(this).getString("imp_secret", "YOUR_IMP_SECRET");

            // 1. 액세스 토큰 발급
            JSONObject tokenRequest = new JSONObject();
            tokenRequest.put("imp_key", apiKey);
            tokenRequest.put("imp_secret", apiSecret);

            String tokenResponse = httpPost(Utils.getServerUrl() + "/users/getToken", tokenRequest.toString());
            JSONObject tokenJson = new JSONObject(tokenResponse);
            // The token sits under response.access_token; a reply without it throws JSONException
            // and is handled as a failure below.
            String accessToken = tokenJson.getJSONObject("response").getString("access_token");

            // 2. 인증 결과 조회
            String certUrl = Utils.getServerUrl() + "/certifications/" + imp_uid;
            // imp_uid is appended to the path exactly as the page supplied it.
            String certResponse = httpGet(certUrl, accessToken);
            JSONObject certJson = new JSONObject(certResponse);
            JSONObject responseData = certJson.getJSONObject("response");

            // 3. UI 업데이트는 메인 스레드에서
            new Handler(Looper.getMainLooper()).post(() -> handleUserInfo(responseData, imp_uid));

        } catch (Exception e) {
            // Any failure in either request or in parsing, including a missing response object,
            // sets status 2 and writes it. That write reports through onResult code 2, so the user
            // sees the generic failure dialog.
            e.printStackTrace();
            authStatus = 2; // 토큰이나 인증 조회 실패
            saveAuthFlag();
        }
    }

    private void saveAuthFlag() {
        // Writes only the current authStatus into auth_flag for the logged-in user's row; request
        // number 2 routes the server's reply to the failure branch of onResult.
        new ServerRequest().executeSql(this, 2,
                "update sms_user set " +
                        " auth_flag = " + authStatus +
                        " where user_seq = " + SmsState.accountInfo.userSeq, false);
    }

    // SQL 문자열 값의 작은따옴표를 이스케이프
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. a'b
        // becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    // 데이터베이스에 사용자 정보 저장
    private void saveUserInfo(String imp_uid, String name, String gender, String birthday, String phone, String carrier) {
        // One update marks the account as verified (auth_flag = 1) and stores the certification id
        // and personal details. The phone passes through Utils.encodePhoneChars before escaping,
        // and auth_dt takes the database's current time.
        new ServerRequest().executeSql(this, 1,
                "update sms_user set " +
                        " auth_flag = 1," +
                        "impuid = '" + escapeSql(imp_uid) + "'," +
                        "name = '" + escapeSql(name) + "'," +
                        "gender = '" + escapeSql(gender) + "'," +
                        "birthday = '" + escapeSql(birthday) + "'," +
                        "phone_auth = '" + escapeSql(Utils.encodePhoneChars(phone)) + "'," +
                        "carrier = '" + escapeSql(carrier) + "'," +
                        "auth_dt = now()" +
                        " where user_seq = " + SmsState.accountInfo.userSeq, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        webView = findViewById(R.id.activity_auth_webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the bundled page to run and to reach the bridge.
        webSettings.setJavaScriptEnabled(true);

        // Registering the bridge before loadUrl makes Android.processAuthResult available from the
        // page's first script.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/authhtml.html");
    }
}
