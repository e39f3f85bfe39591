/*
 * Uploads each attachment of the current SmsState upload job to the server's upload_sms_attach.jsp
 * on a background thread, naming each file with createFileName. Any exception stops the loop and
 * stores 99 in the shared result array, and full success stores 0. UploadDoneCallback is then
 * posted to the UI thread to act on that code.
 */
package co.kr.prisavex.main;

import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

class UploadTask implements Runnable {

    final SendState sendState;
    final int[] result;
    
    UploadTask(SendState sendState, int[] result) {
        this.sendState = sendState;
        this.result = result;
    }
    public void run() {
        try
        {
            String targetURL = Utils.getServerUrl() + "/upload_sms_attach.jsp";
            String fileName  = "";

            UploadJob upload = SmsState.selectionState;

            // each attachment
            for (int idx = 0; idx < upload.getFileCount(); idx++)
            {
                fileName = upload.createFileName(idx);
                Utils.uploadFile(targetURL, upload.getFileAt(idx), fileName);
            }

            this.result[0] = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.result[0] = 99; // error
        }

        this.sendState.runOnUiThread(new UploadDoneCallback(this));
    }
}
