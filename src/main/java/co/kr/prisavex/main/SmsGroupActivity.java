/*
 * Screen base that saves groups to the server through saveToServer and asks the server to delete
 * uploaded group files.
 */
package co.kr.prisavex.main;

import app.media.MessageGroup;
import app.media.SmsState;

import java.io.File;

public class SmsGroupActivity extends BaseActivity {

    public void insertGroups(int code, boolean secondary) {
        saveToServer(code, secondary);
    }

    /**
     * Removes from the server the uploaded files of the groups marked ready for deletion.
     */
    public void deleteSelectedGroups(int code) {
        String body = "";
        for (MessageGroup group : SmsState.groups) {
            // Each ready flag is cleared as its name is collected: two ready groups with files
            // a.txt and b.txt give name=a.txt&name=b.txt.
            if (group.ready) {
                group.ready = false;
                body += (body.isEmpty() ? "" : "&") + "name="
                        + ServerRequest.encode(new File(group.getFilePath(true)).getName());
            }
        }
        new ServerRequest().send(this, code, "/delete_sms_attach.jsp", body, true);
    }
}
