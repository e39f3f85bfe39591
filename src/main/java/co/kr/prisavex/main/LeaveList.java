/*
 * Narrows the member list to withdrawn members by supplying its own title and WHERE clause.
 */
package co.kr.prisavex.main;

// 탈퇴회원 목록: leave_flag 가 1 인 회원
public class LeaveList extends UserList {

	@Override
	protected String getTitleText() {
		return "탈퇴회원 목록";
	}

	@Override
	protected String getWhere() {
		return " WHERE p.leave_flag = 1";
	}
}
