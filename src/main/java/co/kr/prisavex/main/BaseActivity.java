/*
 * Base for screens that show a blocking progress dialog and talk to the server. ServerRequest
 * packs an SQL statement or a file action into a form body and posts it on a new thread. It brings
 * the answer back to the calling activity's onResult on the main thread, wrapping the call in the
 * progress dialog when asked. saveToServer uses it to register uploaded groups.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.media.MessageGroup;
import app.media.SmsState;
import app.media.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class BaseActivity extends AppCompatActivity {

    /**
     * One dialog per activity, reused across calls; it stays bound to the activity passed on its
     * first showing until hideProgress clears it.
     */
    private ProgressDialog progress = null;

    // answer of a ServerRequest, called on the UI thread
    protected void onResult(int code, String json) {
    }

    public void showProgressFrom(Activity act, String text) {
        if (progress == null) {
            progress = new ProgressDialog(act);
            // Not cancelable, so only hideProgress closes it.
            progress.setCancelable(false);
        }
        progress.setMessage(text);
        progress.show();
    }

    public void showProgress(String text) {
        showProgressFrom(this, text);
    }

    // may be called from a worker thread
    public void setProgressText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Checked inside the posted Runnable, since hideProgress may run between posting
                // and running.
                if (progress != null) {
                    progress.setMessage(text);
                }
            }
        });
    }

    public void hideProgress() {
        if (progress != null) {
            // dismiss can throw once the activity's window is gone. The field is cleared either
            // way, so the next showing builds a fresh dialog.
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progress = null;
        }
    }

    /**
     * Registers the uploaded groups (so marked by the upload) on the server under their raw key,
     * from SmsState.secondaryGroups (a managed user's group) or SmsState.groups.
     */
    public void saveToServer(int code, boolean secondary) {
        String sql = "";
        ArrayList<String> params = new ArrayList<String>();
        for (MessageGroup group : secondary ? SmsState.secondaryGroups : SmsState.groups) {
            if (!group.uploaded) {
                continue;
            }
            // The flag is cleared before the request is sent, whatever the server answers. Each
            // group adds one row of placeholders in column order: two groups give "(?, ?, ?, ?, ?,
            // now()),(?, ?, ?, ?, ?, now())" with ten params.
            group.uploaded = false;
            sql += (sql.isEmpty() ? "" : ",") + "(?, ?, ?, ?, ?, now())";
            params.add(group.getRawKey());
            params.add("" + group.getSourceId());
            params.add(group.getGroupName());
            params.add("" + group.getItems().size());
            // Only the file's base name goes to the server.
            params.add(new File(group.getFilePath(true)).getName());
        }
        sql = "REPLACE INTO sms_group (group_key, user_seq, group_name, phone_cnt, file_name, reg_dt) VALUES " + sql;
        new ServerRequest().executeSql(this, code, sql, true, params.toArray(new String[0]));
    }

    /**
     * Talks to the server at Utils.getServerUrl() off the UI thread and hands the answer to
     * act.onResult(code, body) on the UI thread ("" on an I/O failure).
     */
    public static class ServerRequest {

        public void executeSelect(BaseActivity act, int code, String sql, boolean showProgress, String... params) {
            request(act, code, "select", sql, showProgress, params);
        }

        // several SELECTs joined by ';' answer {"data1":[..],"data2":[..],..}
        public void executeMultiSelect(BaseActivity act, int code, String sql, boolean showProgress, String... params) {
            request(act, code, "multi", sql, showProgress, params);
        }

        // one or several update statements joined by ';'
        public void executeSql(BaseActivity act, int code, String sql, boolean showProgress, String... params) {
            request(act, code, "update", sql, showProgress, params);
        }

        // removes a phrase's image and thumbnail from the server
        public void deleteImage(BaseActivity act, int code, int seq) {
            // Sends both of the phrase's file names, one for each flag of getImageFileName, as
            // repeated name fields, with no progress dialog.
            send(act, code, "/delete_sms_img.jsp", "name=" + encode(Utils.getImageFileName(seq, true))
                    + "&name=" + encode(Utils.getImageFileName(seq, false)), false);
        }

        void request(BaseActivity act, int code, String mode, String sql, boolean showProgress, String... params) {
            // Every SQL mode goes to the same path; only mode tells the server how to run sql.
            send(act, code, "/sql", form(mode, sql, params), showProgress);
        }

        void send(BaseActivity act, int code, final String path, final String body, boolean showProgress) {
            run(act, code, showProgress, new Callable<String>() {
                public String call() throws Exception {
                    return post(path, body);
                }
            });
        }

        void run(final BaseActivity act, final int code, final boolean showProgress, final Callable<String> work) {
            if (showProgress) {
                // Shown on the calling thread before the worker starts, so request methods with
                // showProgress must be called on the UI thread.
                act.showProgress("");
            }
            new Thread(new Runnable() {
                public void run() {
                    String answer;
                    try {
                        answer = work.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure yields "", so onResult must treat an empty body as a failed
                        // call.
                        answer = "";
                    }
                    final String body = answer;
                    // Posting to the main looper puts hideProgress and then onResult on the UI
                    // thread, so the dialog is closed before the answer is handled.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (showProgress) {
                                act.hideProgress();
                            }
                            act.onResult(code, body);
                        }
                    });
                }
            }).start();
        }

        static String form(String mode, String sql, String... params) {
            // Parameters repeat the p field in order: form("select", "SELECT 1", "a b") gives
            // mode=select&sql=SELECT+1&p=a+b.
            String body = "mode=" + mode + "&sql=" + encode(sql);
            for (String p : params) {
                body += "&p=" + encode(p);
            }
            return body;
        }

        static String encode(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                // UTF-8 is always available, so the case that lands here is a null value, on which
                // URLEncoder throws; it is sent as empty.
                return "";
            }
        }

        // posts a form to the server and returns the answer's text, also for an error status
        static String post(String path, String body) throws Exception {
            HttpURLConnection con = (HttpURLConnection) new URL(Utils.getServerUrl() + path).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Statuses from 400 up read the error stream, which may be null; the loop then reads
            // nothing and "" is returned.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            con.disconnect();
            // Decoded as UTF-8 whatever charset the response declares.
            return text.toString("UTF-8");
        }
    }
}
