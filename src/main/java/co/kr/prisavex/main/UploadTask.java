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
            String[] how     = null;

            UploadJob upload = SmsState.selectionState;

            // each attachment
            for (int idx = 0; idx < upload.getFileCount(); idx++)
            {
                how = upload.paths.get(idx).split(",");
                fileName = upload.createFileName(idx);
                Utils.uploadFile(targetURL, how[1], fileName);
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
