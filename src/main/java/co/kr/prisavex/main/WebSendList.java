/*
 * Shows one day's sent web messages as a list, or, in search mode, the messages sent to one typed
 * number, and lets the user cancel a scheduled message. When the shared list in SmsState is null,
 * refreshView starts two queries: the first (reason 1) matches rows on send_date, and its reply
 * triggers a second (reason 2) that matches rows on send_dt. Both replies are merged into the same
 * shared list without duplicates. The adapter reads that list directly and shifts every index by
 * one to make room for a header row. Cancelling runs a batch of statements (reason 6) and then
 * redraws the list from memory.
 */
package co.kr.prisavex.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.msgdb.DateValue;
import app.msgdb.SmsMessage;

public class WebSendList extends SmsGroupActivity {
	
	/**
	 * Row 0 is a fixed header and rows 1..n map to SmsState.getActiveContacts() at index n-1, so a
	 * list of 3 contacts gives 4 rows.
	 */
	public class SendListAdapter extends BaseAdapter {    	 
        private final Context context;
 
        public SendListAdapter(Context context_) {
            context = context_;
        }
 
        @Override
        public int getCount() {
        	if(SmsState.getActiveContacts() == null) return 0;
        	// one extra row for the header
        	return SmsState.getActiveContacts().size() + 1;
        }
 
        @Override
        public Object getItem(int position_) {
        	// The header row has no backing item.
        	if(position_ == 0) return null;
            return SmsState.getActiveContacts().get(position_-1);
        }
 
        @Override
        public long getItemId(int position_) {
            return position_;
        }
 
        @Override
        public View getView(int position_, View convertView_, ViewGroup parent_) {
        	// Each child view carries the holder as its tag, so the click listeners read the row's
        	// current position from the holder instead of capturing it.
        	ListItemHolder viewHolder;
            if (convertView_ == null) {
            	SmsState.logDebug("WebSendList", "convertView = null");
                // Listeners are attached only when a view is first inflated; a recycled view keeps
                // them and only gets a new position below.
                convertView_ = LayoutInflater.from(context).inflate(R.layout.websend_list_item, null);
            	
                viewHolder = new ListItemHolder();
				viewHolder.position = position_;
				viewHolder.rowLayout = (LinearLayout)convertView_.findViewById(R.id.ll_web);
				viewHolder.rowLayout.setTag(viewHolder);
                viewHolder.labels[0] = (TextView)convertView_.findViewById(R.id.tv_1);
                viewHolder.labels[0].setTag(viewHolder);
                viewHolder.labels[1] = (TextView)convertView_.findViewById(R.id.tv_2);
                viewHolder.labels[1].setTag(viewHolder);
                viewHolder.labels[2] = (TextView)convertView_.findViewById(R.id.tv_3);
                viewHolder.labels[2].setTag(viewHolder);
                viewHolder.labels[3] = (TextView)convertView_.findViewById(R.id.tv_4);
                viewHolder.labels[3].setTag(viewHolder);
                viewHolder.labels[4] = (TextView)convertView_.findViewById(R.id.tv_5);
                viewHolder.labels[4].setTag(viewHolder);
                viewHolder.messageView = (TextView)convertView_.findViewById(R.id.tv_message);
                viewHolder.messageView.setTag(viewHolder);
                viewHolder.reserveView = (TextView)convertView_.findViewById(R.id.tv_reserve);
                viewHolder.reserveView.setTag(viewHolder);
                viewHolder.reserveView.setOnClickListener(new View.OnClickListener() {
                    @Override 
                    public void onClick(View view_) {
                    	ListItemHolder holder = (ListItemHolder)view_.getTag();
	                	int position = holder.position;
	                	// Position 0 is the header, which has no contact behind it.
	                	if(position > 0) {
	                		SmsMessage contact = SmsState.getActiveContacts().get(position-1);
		                	// Only scheduled messages can be cancelled; touching the reservation
		                	// line of any other state does nothing.
		                	if(contact.isScheduled()) {
		                		showCancelDialog(contact);
		                	}
	                	}  
                    }
                });
                
                convertView_.setTag(viewHolder);
                viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {    
                    @Override 
                    public void onClick(View view_) {
                    	ListItemHolder holder = (ListItemHolder)view_.getTag();
	                	int position = holder.position;
	                	openUserManageAt(position);  
                    }
                });
                // Only the date, phone/web and count columns open the error screen; the first two
                // labels have no listener of their own.
                for(int i=2;i<5;i++) {
                    viewHolder.labels[i].setOnClickListener(new View.OnClickListener() {
	                    @Override 
	                    public void onClick(View view_) {
	                    	ListItemHolder holder = (ListItemHolder)view_.getTag();
		                	int position = holder.position;
	                		openErrorScreenAt(position);                     	
	                    }
	                });
                }
                viewHolder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override 
                    public void onClick(View view_) {
                    	ListItemHolder holder = (ListItemHolder)view_.getTag();
	                	int position = holder.position;
                		openErrorScreenAt(position);  
                    }
                });
                
            } else {
            	viewHolder = (ListItemHolder)convertView_.getTag();
            	SmsState.logDebug("DetailList", "convertView != null");
            }
            // A recycled view may have shown another row, so the position must be reset here
            // before the click listeners read it.
            viewHolder.position = position_;
            if(position_ == 0) {
                viewHolder.labels[0].setText("전번");
                viewHolder.labels[1].setText("포인트");
                viewHolder.labels[2].setText("발송일시");
                viewHolder.labels[3].setText("폰/웹"); 
                viewHolder.labels[4].setText("건수");
                viewHolder.messageView.setVisibility(View.GONE);
                viewHolder.reserveView.setVisibility(View.GONE);
            } else {
            	SmsMessage contact = SmsState.getActiveContacts().get(position_-1);
                viewHolder.labels[0].setText(Utils.formatPhone(contact.phone));
                // The point column shows reserveTime, which parseResponse fills from ppoint.
                viewHolder.labels[1].setText(Utils.formatCount(contact.reserveTime));
                viewHolder.labels[2].setText(contact.reserveDay);
                viewHolder.labels[3].setText(contact.isSms()?"웹":"폰");
                viewHolder.labels[4].setText(contact.typeLabel() + " " + contact.totalCount);	
				// The three states are checked in order, and only the first match is shown:
				// scheduled (tap to cancel), due now (shown as sent), done (shown as cancelled).
				// Any other state hides the line.
				if(contact.isScheduled()) {
					viewHolder.reserveView.setVisibility(View.VISIBLE);
					viewHolder.reserveView.setText("[예약] " + Utils.formatTimestamp(contact.sentDay) + "    [취소시 터치]");
				} else if(contact.isDueNow()) {
					viewHolder.reserveView.setVisibility(View.VISIBLE);
					viewHolder.reserveView.setText("[예약] " + Utils.formatTimestamp(contact.sentDay) + "    [발송완료]");
				} else if(contact.isDone()) {
					viewHolder.reserveView.setVisibility(View.VISIBLE);
					viewHolder.reserveView.setText("[예약 취소] " + Utils.formatTimestamp(contact.sentDay));
				} else viewHolder.reserveView.setVisibility(View.GONE);
				// An empty message hides the message line so the row collapses.
				if(contact.message.isEmpty()) viewHolder.messageView.setVisibility(View.GONE);
				else {
					viewHolder.messageView.setVisibility(View.VISIBLE);
					viewHolder.messageView.setText(Utils.shortenText(contact.message));
		            viewHolder.messageView.setTextColor(getResources().getColor(R.color.colorBlack3));
				}
				viewHolder.rowLayout.setBackgroundColor(contact.isSms()?Color.rgb(235,240,255):Color.rgb(255,255,255));
            }  
            return convertView_;
        }
    }    
	/**
	 * One holder per inflated row, shared through tags by the row layout and every child view;
	 * labels holds the five columns in display order.
	 */
	public static class ListItemHolder {			
		int position;
		LinearLayout rowLayout;
		TextView[] labels = {null,null,null,null,null};
		TextView messageView;
		TextView reserveView;
	}
	private DatePickerDialog.OnDateSetListener dateSetListener;
	
	ListView listView;
	EditText searchEdit;
	TextView searchText;
	TextView titleView;
	TextView dateLabel;
	LinearLayout dayLayout;
	LinearLayout searchLayout;
	/**
	 * Starts at today; the prev, next and date-picker actions change it in place or replace it.
	 */
	DateValue currentDate = new DateValue(Utils.getToday());
	
	/**
	 * Duplicates are detected by messageId, because both queries can return the same row.
	 */
	private boolean containsItem(SmsMessage item_) {
		for(SmsMessage contact:SmsState.getActiveContacts()) {
    		if(contact.messageId.equals(item_.messageId)) return true;
    	}		
		return false;
	}	

	private void openUserManage() {
		Intent intent = new Intent(this, UserManage.class);
		startActivity(intent);
	}

	/**
	 * Passing true clears the shared lists first. Whether that leads to a new query depends only
	 * on getActiveContacts() being null; otherwise the view is just redrawn from the current list.
	 */
	private void refreshView(boolean initialize_) {
		if(initialize_) SmsState.clearContactLists();
    	if(SmsState.getActiveContacts() == null) {
    		requestSendDateList();
    		return;
    	}
		listView.invalidateViews();
		titleView.setText("문자 발송 목록");
		if(SmsState.isSecondaryMode){
			searchText.setText("검색닫기");
	        searchLayout.setVisibility(View.VISIBLE);
			dayLayout.setVisibility(View.GONE);
		} else {
			searchText.setText("검색");
			searchLayout.setVisibility(View.GONE);
			dayLayout.setVisibility(View.VISIBLE);
			dateLabel.setText(currentDate.toDisplayString());
		}
	}

	private void requestSendDateList() {	
		// In search mode a number shorter than 8 characters leaves lastQuery empty, so the query
		// matches only rows whose dest_phone equals an empty string.
		if(SmsState.isSecondaryMode) {
	    	String typedNumber = searchEdit.getText().toString().trim();
	    	// escape quotes so the typed number cannot break out of the SQL literal
	    	if(typedNumber.length() >= 8) SmsState.lastQuery = "010" + typedNumber.replace("\\", "\\\\").replace("'", "''");
	    	else SmsState.lastQuery = "";
		}
		else SmsState.lastQuery = "";
    	// Resets the shared list before the first query so both replies append to the same fresh
    	// list.
    	SmsState.resetContactLists();
    	
		SqlTask sqlTask = new SqlTask();				
		// The day is bounded as a compact date plus "0000" through plus "2359", and strcmp
		// compares send_date against these strings.
		String date1 = currentDate.toCompactString() + "0000";			
		String date2 = currentDate.toCompactString() + "2359";
		String sql = "SELECT p.user_seq, p.message_id, p.SCHEDULE_TYPE, p.phone, p.ppoint, p.ppoint_used, FORMAT ("
				+ "p.send_dt, 'yyyyMMddhhmm') as send_dt, p.send_date, p.send_cnt, p.type, p.message "
				+" FROM web_send p";
		// Search mode joins the detail table and filters on the destination phone instead of the
		// date range.
		if(SmsState.isSecondaryMode) sql += ", web_send_detail d";
		sql += " WHERE  "; 
		if(SmsState.isSecondaryMode) sql += "p.message_id = d.message_id and d.dest_phone = '" + SmsState.lastQuery + "' ";
		else sql += " strcmp(p.send_date, '" + date1 + "') >= 0 and strcmp(p.send_date, '" + date2 + "') <= 0";
		sql += " ORDER BY p.web_send_seq desc LIMIT 0,1000";
				
		// Reason 1 makes onResult chain into requestSendDtList once this reply is parsed.
		sqlTask.executeSelect(this, 1, sql, false);				
    }
   	
	/**
	 * Second half of the chained load: the same columns, but filtered on send_dt using the display
	 * date plus " 0:0" and " 23:59". Its rows are merged with the first reply's rows.
	 */
	private void requestSendDtList() {				
		SqlTask sqlTask = new SqlTask();	
		String date1 = currentDate.toDisplayString() + " 0:0";	
		String date2 = currentDate.toDisplayString() + " 23:59";
		String sql = "SELECT p.user_seq, p.message_id, p.SCHEDULE_TYPE, p.phone, p.ppoint, p.ppoint_used, FORMAT ("
				+ "p.send_dt, 'yyyyMMddhhmm') as send_dt, p.send_date, p.send_cnt, p.type, p.message "
				+" FROM web_send p";
		if(SmsState.isSecondaryMode) sql += ", web_send_detail d";
		sql += " WHERE  ";  
		if(SmsState.isSecondaryMode) sql += "p.message_id = d.message_id and d.dest_phone = '" + SmsState.lastQuery + "' ";
		else sql += " p.send_dt >= '" + date1 + "' and p.send_dt <= '" + date2 + "'";
		sql += " ORDER BY p.web_send_seq desc LIMIT 0,1000";
		
		// Reason 2 ends the chain in onResult.
		sqlTask.executeSelect(this, 2, sql, false);				
    }
   	
	/**
	 * Appends each returned row to the shared list unless its messageId is already present. On a
	 * JSONException it shows a toast, and it redraws the list in either case.
	 */
	private void parseResponse(final String resultString_) {    	
    	try {
    		JSONObject response = new JSONObject(resultString_);
			JSONArray jsonArray = response.getJSONArray("data");
			if(jsonArray.length() > 0) {
				JSONObject item;
				for (int i = 0; i < jsonArray.length(); i++) {
					SmsMessage contact = new SmsMessage();
					item = jsonArray.getJSONObject(i);
					contact.id = Utils.getJsonInt(item, "user_seq");
					contact.messageId = Utils.getJsonString(item, "message_id");
					contact.status = Utils.getJsonInt(item, "SCHEDULE_TYPE");
					contact.phone = Utils.getJsonString(item, "phone");
					contact.reserveTime = Utils.getJsonInt(item, "ppoint");
					contact.sentTime = Utils.getJsonInt(item, "ppoint_used");
					// send_dt arrives formatted as yyyyMMddhhmm. Commas are stripped before it is
					// sliced into "MM-dd hh:mm", so the value must hold at least 12 characters or
					// substring throws.
					String sendDt = Utils.getJsonString(item, "send_dt").replaceAll(",", "");
					contact.reserveDay = sendDt.substring(4, 6) + "-" + sendDt.substring(6, 8) + 
							" " + sendDt.substring(8, 10) + ":" + sendDt.substring(10, 12);
					// send_date is kept raw in sentDay and formatted later by
					// Utils.formatTimestamp.
					contact.sentDay = Utils.getJsonString(item, "send_date");
					contact.totalCount = Utils.getJsonInt(item, "send_cnt");
					contact.msgType = Utils.getJsonInt(item, "type");
					contact.message = Utils.getJsonString(item, "message"); 
					if(!containsItem(contact)) SmsState.getActiveContacts().add(contact);
				}
			}  
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "발송 목록을 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
		// Case 2 in onResult redraws again after this call, so the final reply redraws twice.
		refreshView(false);
    }

	public void btn_prev_pressed(View v) {
		finish();
	}
	
	public void calendar1_pressed(View v) {
		showDatePicker();
	}
	
	/**
	 * Dispatches SqlTask replies by the reason code given when each query was started.
	 */
	@Override
	public void onResult(int reason_,String result_) {		
		switch(reason_) {
		case 1:
			parseResponse(result_);	
			// Starts the second query only after the first reply has been merged, which keeps the
			// two loads in order.
			requestSendDtList();
			break;
		case 2:
			parseResponse(result_);	
			refreshView(false);
			break;
		case 6:
			// After a cancellation the list is redrawn from memory, not re-queried; the change
			// comes from the status that cancelReservation set on the item.
			reloadView();
			break;
		}
	}
	
	public void initDateListener() {
		this.dateSetListener = new DatePickerDialog.OnDateSetListener() {
		     @Override
		     public void onDateSet(DatePicker view_, int year_, int month_, int day_) {
		    	 // DatePicker months are 0-based, so 1 is added here to get DateValue's 1-based
		    	 // month.
		    	 currentDate = new DateValue(year_, month_+1, day_);
		    	 refreshView(true);		    	
		     }
		    };
	}
	
	public void showDatePicker() {
		// Any field still 0 falls back to today's value. The month is then converted back to
		// 0-based for the dialog.
		int year = currentDate.year;
		if(year == 0) year = Utils.getYear();
		int month = currentDate.month;
		if(month == 0) month = Utils.getMonth();
		int day = currentDate.day;
		if(day == 0) day = Utils.getDayOfMonth();
		DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, month - 1, day);
		dialog.show();
	}
	public void showCancelDialog(final SmsMessage item_) {
		AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
		a_builder.setTitle("예약 취소");
		a_builder.setMessage(Utils.formatPhone(item_.phone) + ": " + Utils.formatTimestamp(item_.sentDay) + 
				"에 예약한 웹 메시지에 대하여 취소하시겠습니까?");			
		a_builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelReservation(item_);
				
			}
		});
		a_builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});			
		a_builder.show();
	}
	
	public void next_pressed(View v) {
		String today = Utils.getToday();
		// Forward paging stops at today; comparing compact date strings blocks moving into the
		// future.
		if(today.equals(currentDate.toCompactString())) return;
		// Moves the date by adding one day, 86400000 ms, to the parsed date's millisecond value.
		String nextDate = Utils.formatDateKey(Utils.parseDate(currentDate.toCompactString()) + 86400000L);
		currentDate.parseDate(nextDate);
		refreshView(true);
	}
	
    public void openErrorScreen() {   
    	// The bookmark is cleared, and the chosen contact is passed through SmsState.targetContact
    	// by openErrorScreenAt.
    	SmsState.currentBookmark = null;
    	Intent intent = new Intent(this, PhoneState.class);	
		intent.setAction(Intent.ACTION_MAIN)
		.addCategory(Intent.CATEGORY_LAUNCHER)
    	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dsp_error_code", "1");
        startActivity(intent);         
    }

	@Override
	public void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		super.onActivityResult(requestCode_, resultCode_, data_);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);
		setContentView(R.layout.websend_list);
		SendListAdapter adapter = new SendListAdapter(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		searchText = (TextView) findViewById(R.id.tv_search);
		dateLabel = (TextView) findViewById(R.id.tv_str1);
		listView = (ListView)findViewById(R.id.lv_list);
		searchEdit = (EditText)findViewById(R.id.et_search);
		dayLayout = (LinearLayout)findViewById(R.id.ll_day);
		searchLayout = (LinearLayout)findViewById(R.id.ll_search);
		
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		initDateListener();
		
		// Every new screen starts in date mode with an empty query and cleared lists, so
		// refreshView triggers the initial load.
		SmsState.isSecondaryMode = false;
		SmsState.lastQuery = "";
		SmsState.clearContactLists();	
        refreshView(false);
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

	public void prev_pressed(View v) {
		// Backward paging has no lower bound, unlike next_pressed.
		String prevDate = Utils.formatDateKey(Utils.parseDate(currentDate.toCompactString()) - 86400000L); 
		currentDate.parseDate(prevDate);
		refreshView(true);
	}

	public void cancelReservation(SmsMessage item_) {
		// The in-memory status is set before the statements run, so the redraw after reason 6
		// reflects the cancel.
		item_.status = 2;
		SqlTask sqlTask = new SqlTask();
		// msgType 0 selects the SMS send table and every other value the MMS table. The trailing
		// space keeps the table name apart from "where".
		String sendTable = item_.msgType == 0?"SDK_SMS_SEND ":"SDK_MMS_SEND ";
		// Three statements joined by semicolons: remove the queued sends whose reserved1 matches
		// the messageId, mark the web_send row as schedule_type 2, and add sentTime (parsed from
		// ppoint_used) back to the user's pay_point.
		String sql = "delete from " + sendTable + " where reserved1 = '" + item_.messageId + "'";
		sql += ";update web_send set schedule_type = 2  where message_id = '" + item_.messageId + "'";
		sql += ";update sms_user set pay_point = pay_point + " + item_.sentTime + " where user_seq = " + item_.id;
		sqlTask.executeSql(this, 6, sql, false);
	}

	public void search_pressed(View v) {
		// The assignment toggles search mode and tests the new value, so the input is cleared only
		// when entering search mode; leaving it keeps the text.
		if(SmsState.isSecondaryMode = !SmsState.isSecondaryMode) searchEdit.setText("");
		refreshView(false);
	}
	/**
	 * Runs the search by clearing the lists so that refreshView issues a new query with the typed
	 * number.
	 */
	public void search_pressed1(View v) {
		Utils.hideKeyboard(this);
		refreshView(true);
	}
	/**
	 * Ignores the header row and passes the contact and its phone through SmsState before opening
	 * UserManage.
	 */
	protected void openUserManageAt(int position_) {
		if(position_ > 0) {
   			SmsState.currentContact = SmsState.getActiveContacts().get(position_-1);
			SmsState.currentText = SmsState.currentContact.phone;
			openUserManage();
		}
	}
	protected void openErrorScreenAt(int position_) {
		if(position_ > 0) {
   			SmsMessage contact = SmsState.getActiveContacts().get(position_-1);
   			SmsState.targetContact = contact;
			openErrorScreen();
		}
	}


	public void view_pressed(View v) {
		refreshView(true);
	}	
	
	public void reloadView() {
		refreshView(false);
	}
}
