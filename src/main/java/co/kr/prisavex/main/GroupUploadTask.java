/*
 * Work runs through ServerRequest.run, so uploads happen on a worker thread. onResult gets "OK",
 * or "" when any upload throws. A throw stops the loop, leaving later groups still marked
 * needsUpload.
 */
package co.kr.prisavex.main;

import app.media.MessageGroup;
import app.media.SmsState;
import app.media.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Uploads the files of the groups marked needsUpload (written, not yet on the server) and marks them
 * uploaded, to be registered by saveToServer. A group with no file (no items) is left out.
 */
public class GroupUploadTask extends BaseActivity.ServerRequest {

    public void startUpload(BaseActivity act, int code, boolean showProgress) {
        upload(act, code, showProgress, SmsState.groups);
    }

    void upload(BaseActivity act, int code, boolean showProgress, final ArrayList<MessageGroup> groups) {
        run(act, code, showProgress, new Callable<String>() {
            public String call() throws Exception {
                for (MessageGroup group : groups) {
                    if (group.needsUpload && new File(group.getFilePath(true)).exists()) {
                        File file = new File(group.getFilePath(true));
                        Utils.uploadFile(Utils.getServerUrl() + "/upload_sms_attach.jsp", file.getPath(), file.getName());
                        // Both flags change only after uploadFile returns, so a group whose upload
                        // throws stays marked for the next run.
                        group.needsUpload = false;
                        group.uploaded = true;
                    }
                }
                return "OK";
            }
        });
    }
}
