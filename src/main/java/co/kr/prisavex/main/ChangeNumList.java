/*
 * Shows up to 1000 sms_user rows whose callback2 or callback3 is set, newest first, in a list
 * whose row 0 is a header with column titles and select-all. refreshView drives loading: when
 * items is null it requests the rows with request number 1, and onResult passes the reply to
 * parseResponse. parseResponse fills items and calls refreshView again to update the count and
 * redraw. Tapping a checkbox or the phone text toggles selection, and tapping elsewhere on a row
 * opens UserManage for that phone. set_pressed turns the checked rows into SMS recipients and
 * opens SMSActivity.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import java.util.ArrayList;

import app.media.MessageItem;
import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import app.msgdb.AppSettings2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumList extends BaseActivity {
	/**
	 * Holds one row's views. Every view carries the holder as its tag, so a click listener can
	 * read the position the row currently shows.
	 */
	public static class ViewHolder {
		LinearLayout rowLayout;
		TextView[] textViews = {null, null, null, null};
		CheckBox checkBox;
		TextView memoView;
		int position;
	}
	/**
	 * Request code for starting SMSActivity; onActivityResult only calls super, so nothing here
	 * acts on the result.
	 */
	final int requestCode = 11;
	public class ChangeNumAdapter extends BaseAdapter {
		private Context context;

		public ChangeNumAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null list means nothing is loaded, so there are no rows, not even the header.
			// Otherwise one extra row sits at position 0, so item i appears at position i + 1.
			if (items == null) return 0;
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Positions are shifted by one because of the header row.
			return items.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Listeners are attached only when a row view is first inflated. They read
			// holder.position at click time instead of capturing it, so the same listener still
			// works after the view is recycled for another row.
			if (convertView == null) {
				SmsState.logDebug("UserList", "convertView = null");
				convertView = LayoutInflater.from(context).inflate(R.layout.change_num_list_item, null);
				holder = new ViewHolder();
				holder.position = position;
				holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_user);
				holder.rowLayout.setTag(holder);

				holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_user);
				holder.checkBox.setTag(holder);
				holder.textViews[0] = (TextView) convertView.findViewById(R.id.tv_1);
				holder.textViews[0].setTag(holder);
				holder.textViews[1] = (TextView) convertView.findViewById(R.id.tv_2);
				holder.textViews[1].setTag(holder);
				holder.textViews[2] = (TextView) convertView.findViewById(R.id.tv_3);
				holder.textViews[2].setTag(holder);
				holder.textViews[3] = (TextView) convertView.findViewById(R.id.tv_4);
				holder.textViews[3].setTag(holder);
				
				holder.memoView = (TextView) convertView.findViewById(R.id.tv_memo);
				holder.memoView.setTag(holder);
				
				convertView.setTag(holder);

				holder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder) v.getTag();
							toggleCheck(holder.position);
						}
					});

				holder.textViews[0].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder) v.getTag();
							toggleCheck(holder.position);
						}
					});

				holder.rowLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder) v.getTag();
							openUserDetail(holder.position);
						}
					});
			} else {
				holder = (ViewHolder) convertView.getTag();
				SmsState.logDebug("DetailList", "convertView != null");
			}


			// Must be updated on every bind, recycled or not, or a click on a reused view would
			// act on the row it showed before.
			holder.position = position;

			if (position == 0) {
				// The header checkbox mirrors allChecked, which changes only through a tap on the
				// header, not when single rows are toggled.
				holder.checkBox.setChecked(allChecked);
				holder.textViews[0].setText("전체선택");
				holder.textViews[1].setText("가입일시");
				holder.textViews[2].setText("최종로긴");
				holder.textViews[3].setText("유료P/무료P");
				holder.memoView.setVisibility(View.GONE);
			} else {
				AppSettings2 item = items.get(position - 1);
				holder.checkBox.setChecked(item.checked);
				// Shows the formatted phone without its first four characters.
				holder.textViews[0].setText(Utils.formatPhone(item.phone).substring(4));
				holder.textViews[1].setText(item.regDay);
				holder.textViews[2].setText(item.loginDay);
				// Login time gets one color when it equals the registration time and another when
				// it differs.
				if (item.regDay.equals(item.loginDay)) {
					holder.textViews[2].setTextColor(getResources().getColor(R.color.colorBlack3));
				} else {
					holder.textViews[2].setTextColor(getResources().getColor(R.color.blue5));
				}
				// The fourth column stacks pay_point (dailyCount) above point (sendStartHour),
				// matching the header's two-part title.
				holder.textViews[3].setText(item.dailyCount + "\n" + item.sendStartHour);
				// The memo line appears, shortened by Utils.shortenText, only when a memo exists.
				// Hiding it otherwise matters because a recycled view keeps the visibility from
				// its previous row.
				if (!item.memo.isEmpty()) {
					holder.memoView.setVisibility(View.VISIBLE);
					holder.memoView.setText(Utils.shortenText(item.memo));
					holder.memoView.setTextColor(getResources().getColor(R.color.colorBlack3));
				} else {
					holder.memoView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	ListView listView;
	TextView titleView;
	TextView receiverView;

	public ArrayList<AppSettings2> items = null;
	/**
	 * Select-all state shown by the header row.
	 */
	private boolean allChecked = false;

	protected void requestNumberList() {
		// items becomes an empty list before the request is sent. refreshView therefore does not
		// ask again while the reply is pending, and parseResponse has a list to append to.
		items = new ArrayList<AppSettings2>();
		String sql = "SELECT p.phone, " +
				"FORMAT (p.reg_dt, 'yyyyMMddhhmm') as reg_day, " +
				"FORMAT (p.login_dt, 'yyyyMMddhhmm') as login_day, " +
				"p.pay_point, " +
				"p.point, p.memo  " +
				"FROM sms_user p WHERE " +
				"  p.callback2 <> '' OR p.callback3 <> '' ";

		// Newest users come first, capped at 1000 rows; the reply arrives in onResult with request
		// number 1.
		sql += " ORDER BY p.user_seq desc LIMIT 0,1000";
		new ServerRequest().executeSelect(this, 1,sql,false);
	}

	private void openSmsScreen() {
		Intent intent = new Intent(this, co.kr.prisavex.main.SMSActivity.class);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, requestCode);
	}

	private void openUserManage() {
			Intent intent = new Intent(this, UserManage.class);
			startActivity(intent);
	}

	protected String getTitleText() {
		return "발신번호 변경 목록";
	}

	private void refreshView(boolean reset) {
		// Clearing items first also makes hasCheckedItem false, so the receiver view is hidden
		// during a reload.
		if (reset) items = null;
		// receiverView is visible only while at least one row is checked.
		receiverView.setVisibility(hasCheckedItem() ? View.VISIBLE : View.INVISIBLE);

		if (items == null) {
			requestNumberList();
			return;
		}
		// The title shows the loaded row count; for example, 25 rows give the title text followed
		// by (25).
		titleView.setText(getTitleText() + "(" + items.size() + ")");
		// invalidateViews rebinds the visible rows from items without a new adapter.
		listView.invalidateViews();
	}

	private void parseResponse(String response) {
		try {
			JSONObject respObj = new JSONObject(response);
			JSONArray data = respObj.getJSONArray("data");
			if (data.length()>0) {
				for (int i = 0; i < data.length(); i++) {
					AppSettings2 item = new AppSettings2();
					JSONObject obj = data.getJSONObject(i);
					item.phone = Utils.getJsonString(obj, "phone");
					item.dailyCount = Utils.getJsonInt(obj, "pay_point");
					// Dates arrive as yyyyMMddhhmm text. Commas are stripped first, then
					// characters 4-5, 6-7, 8-9 and 10-11 become month-day hour:minute, so the text
					// displays as MM-dd hh:mm without the year.
					String tempDate = Utils.getJsonString(obj, "reg_day").replaceAll(",", "");
					item.regDay = tempDate.substring(4,6) + "-" + tempDate.substring(6,8) + " " + tempDate.substring(8,10) + ":" + tempDate.substring(10,12);
					tempDate = Utils.getJsonString(obj, "login_day").replaceAll(",", "");
					item.loginDay = tempDate.substring(4,6) + "-" + tempDate.substring(6,8) + " " + tempDate.substring(8,10) + ":" + tempDate.substring(10,12);
					item.dailyCount = Utils.getJsonInt(obj, "pay_point");
					item.sendStartHour = Utils.getJsonInt(obj, "point");
					item.memo = Utils.getJsonString(obj, "memo");

					items.add(item);
				}
			}
		} catch (JSONException e) {
			// On bad JSON a toast appears, any rows parsed before the error stay in items, and the
			// list is still refreshed below.
			e.printStackTrace();
			Toast.makeText(this, "목록을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
		// Runs in both cases and shows the count and rows, which are empty if the reply had no
		// data.
		refreshView(false);
	}
		public void btn_prev_pressed(View v) {
			finish();
		}

	@Override
	public void onResult(int what, String response) {
		switch (what) {
			case 1:
				parseResponse(response);
				break;
		}
	}

	protected void toggleCheck(int position) {
		// Position 0 is the header: it flips select-all and copies the new state to every row. Any
		// other position toggles one row; for example, tapping position 3 flips items.get(2).
		if (position == 0) {
			allChecked = !allChecked;
			for (AppSettings2 item : items) {
				item.checked = allChecked;
			}
		} else {
			AppSettings2 item = items.get(position - 1);
			item.checked = !item.checked;
		}
		// Refreshing updates the receiver view's visibility and redraws the checkboxes.
		refreshView(false);
	}

	public boolean hasCheckedItem() {
		if (items == null) return false;
		for (AppSettings2 item : items) {
			if (item.checked) return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_num_list);

		ChangeNumAdapter adapter = new ChangeNumAdapter(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		receiverView = (TextView) findViewById(R.id.tv_set_receiver);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);

		refreshView(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.onForeground();
	}

	protected void openUserDetail(int position) {
		// The header row has no user, so tapping it does nothing. For other rows the phone reaches
		// UserManage through SmsState.currentText.
		if (position > 0) {
			SmsState.currentText = items.get(position - 1).phone;
			openUserManage();
		}
	}
	
	public void set_pressed(View v) {
		
		// A new UploadJob replaces any earlier selection. One recipient with a normalized number
		// and an empty name is then added per checked row, in list order.
		SmsState.selectionState = new UploadJob();
			for (AppSettings2 item : items) {
				if (item.checked) {
					MessageItem recipient = new MessageItem();
					recipient.number = Utils.normalizePhone(item.phone);
					recipient.name = "";
					SmsState.selectionState.pending.add(recipient);
				}
			}
			Toast.makeText(this, "문자발송 수신자들로 지정되었습니다.", Toast.LENGTH_SHORT).show();
			SmsState.isLoading = true;
			openSmsScreen();

	}
	public void view_pressed(View v) {
		// Drops the loaded rows and their check marks and fetches the list again.
		refreshView(true);
	}

}
