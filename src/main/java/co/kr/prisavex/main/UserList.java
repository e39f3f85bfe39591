/*
 * Supplies the member query that ChangeNumList sends; subclasses such as LeaveList change only the
 * title and the WHERE clause.
 */
package co.kr.prisavex.main;

import app.media.SmsState;

import app.msgdb.AppSettings2;

import java.util.ArrayList;

// 회원 목록: ChangeNumList 의 화면에 회원 전체 (getWhere 로 좁힌다); 날짜는 ChangeNumList 가 읽는 FORMAT 숫자로 받는다
public class UserList extends ChangeNumList {

	@Override
	protected String getTitleText() {
		return "회원 목록";
	}

	protected String getWhere() {
		return "";
	}

	@Override
	protected void requestNumberList() {
		// items is replaced before the request. The query returns at most 1000 members, highest
		// user_seq first, and is answered with code 1.
		items = new ArrayList<AppSettings2>();
		String sql = "SELECT p.phone, FORMAT (p.reg_dt, 'yyyyMMddhhmm') as reg_day, FORMAT (p.login_dt, 'yyyyMMddhhmm') as login_day, "
				+ "p.pay_point, p.point, p.memo FROM sms_user" + SmsState.getPhoneSuffix() + " p" + getWhere()
				+ " ORDER BY p.user_seq desc LIMIT 0,1000";
		new ServerRequest().executeSelect(this, 1, sql, false);
	}
}
