/*
 * Runs on the UI thread after UploadTask finishes: result 0 marks the send pending so the next
 * tick sends it, and any other result shows a toast that the attachments could not be uploaded, so
 * nothing is sent.
 */
package co.kr.prisavex.main;

import android.widget.Toast;

class UploadDoneCallback implements Runnable {

    final UploadTask task;
    
    UploadDoneCallback(UploadTask task) {
        this.task = task;
    }
    public void run() {
        if (this.task.result[0] == 0)
        {
            this.task.sendState.setSendPending();
        }
        else
        {
            Toast.makeText(this.task.sendState, "첨부 파일을 올리지 못해 발송하지 못했습니다.", Toast.LENGTH_LONG).show();
        }
    }
}
