/*
 * Server SQL helper that deletes one sms_group row, binding the key as a parameter.
 */
package co.kr.prisavex.main;

public class SqlTask extends BaseActivity.ServerRequest {

    // removes a server group (kept under its raw key, MessageGroup.getRawKey)
    public void deleteSmsGroup(BaseActivity act, int code, String rawKey) {
        executeSql(act, code, "DELETE FROM sms_group WHERE group_key = ?", true, rawKey);
    }
}
