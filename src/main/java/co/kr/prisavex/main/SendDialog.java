/*
 * Chooses which group list the inherited upload sends: SmsState.groups, unless secondary is set
 * before start.
 */
package co.kr.prisavex.main;

import app.media.SmsState;

/**
 * The group upload of PhoneState: a managed user's group lives in SmsState.secondaryGroups.
 */
public class SendDialog extends GroupUploadTask {

    public boolean secondary = false;

    public void start(BaseActivity act, int code, boolean showProgress) {
        upload(act, code, showProgress, secondary ? SmsState.secondaryGroups : SmsState.groups);
    }
}
