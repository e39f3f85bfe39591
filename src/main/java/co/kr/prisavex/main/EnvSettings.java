/*
 * Presents a settings screen as a list whose row count depends on the account kind, and routes row
 * taps to help, policy pages, an SMS report, account leave or admin lists. For test and special
 * accounts it also fills statistic rows by chaining database queries. Each server reply reaches
 * onResult under the request id it was sent with, stores one count, then issues the next query, so
 * only one is outstanding at a time. The chain runs user counts, then pay totals, then (special
 * accounts only) nine web-send and nine app-send sums, and finally redraws the list from the
 * shared count arrays.
 */
package co.kr.prisavex.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.Utils;

import app.info.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvSettings extends BaseActivity {
	
	/**
	 * Registered-user totals filled by onUserCount: index 0 counts every row, 1 rows registered
	 * since the first day of the month, 2 rows since today. Values are stored as returned, with no
	 * mapping of SmsState.noValue.
	 */
	int[] userCounts = {0,0,0};	
	/**
	 * Paid-amount sums filled by onPayCount: index 0 is the previous month, 1 this month, 2 today;
	 * SmsState.noValue is stored as 0.
	 */
	int[] payCounts = {0,0,0};
	/**
	 * Nine web-send sums indexed as period * 3 + sub-type, where the periods are previous month,
	 * this month and today, and the sub-types map to web_send type 0, 1 and 2; row 8 prints them
	 * in that order.
	 */
	int[] webSendCounts = {0,0,0,0,0,0,0,0,0};
	/**
	 * Same nine-slot layout as webSendCounts, but sums send_cnt for web_send types 3, 4 and 5; row
	 * 9 prints them.
	 */
	int[] appSendCounts = {0,0,0,0,0,0,0,0,0};	
	
	boolean flag = false;
	/**
	 * Suffix appended to the title by onSendCountResult; the field holds the last formatted value.
	 */
	String sendCountText = "";

	ListView listView;
	TextView titleView;
	
	/**
	 * 0 before the first leave dialog is confirmed, 1 after; it picks which dialog confirmLeave
	 * shows and whether Yes sends the leave update.
	 */
	int leaveConfirmStep = 0;
	
	/**
	 * Cached row views plus the row index they currently show. The holder is set as the tag of the
	 * row and of its child views, so the click listener can recover the index from whichever view
	 * was tapped.
	 */
	private static class ViewHolder 
	{
		int position;
		LinearLayout listLayout;
		LinearLayout buttonLayout;
		TextView contentView;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.env_settings);
	    
	    EnvAdapter envAdapter = new EnvAdapter(this);
	
		listView = (ListView)findViewById(R.id.lv);
	    listView.setAdapter(envAdapter);
	    
	    titleView = (TextView)findViewById(R.id.tv_title);
	    titleView.setText(getStringRes(R.string.settings));
	    
	    // Starts the statistics chain only for accounts whose list shows rows 6 and up; other
	    // accounts keep the zeroed arrays and never issue these queries.
	    if(SmsState.isTestAccount() || SmsState.isSpecialAccount()) {
			requestUserCounts(0);
	    } 
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Redraws rows on each return to the screen, so counts that have arrived, or SmsState
		// values changed by opened screens, show up.
		refreshList();
	}
	

	@Override
	public void onDestroy () 
	{	
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() 
    {	
    	// The result is set before super so the caller receives RESULT_CANCELED when the default
    	// back handling finishes the activity.
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
	
	public void prev_pressed(View source) 
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any child screen returning while SmsState.isLoading is set closes this screen too,
		// whatever the request or result code.
		if(SmsState.isLoading) {
			finish();
		}
	}
	
	@Override
	public void onResult(int requestId, String response) {

		// Send-count ids are 30 or 60 plus a 0..8 index, so subtracting the base recovers the
		// array slot; for example, id 34 stores webSendCounts[4].
		if(30 <= requestId && requestId <= 50) {
			onWebSendCount(response, requestId - 30);
			return;
		} else if(60 <= requestId && requestId <= 80) {
			onAppSendCount(response, requestId - 60);
			return;
		}
		
		// Ids 10..12 and 20..22 carry the array index in their last digit, matching the 10+type
		// and 20+type ids used by the request methods.
		switch (requestId) {
		case 1:
			onNoticeResult(response);
			break;
		case 5:
			onSendCountResult(response);
			break;
		case 10:
			onUserCount(response, 0);
			break;
		case 11:
			onUserCount(response, 1);
			break;
		case 12:
			onUserCount(response, 2);
			break;
		case 20:
			onPayCount(response, 0);
			break;
		case 21:
			onPayCount(response, 1);
			break;
		case 22:
			onPayCount(response, 2);
			break;
		case 99:
			onLeaveResult(response);
			break;
		default:
			break;
		}
		return;
	}
	
	public void onNoticeResult(String response) 
	{
		String url = "";
		
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                // Every element is read, but only the last url survives the loop, so with several
                // items the last one is opened.
                for (int i = 0; i < jsonArray.length(); i++) 
                {
                    JSONObject item = jsonArray.getJSONObject(i);
                    
                    url = Utils.getJsonString(item, "url");
                }
            }
        } catch (JSONException e) 	{
        	e.printStackTrace();
        }
        
        // Nothing opens when the array is empty, when the last item has no url, or when parsing
        // fails before any item is read.
        if(!url.isEmpty()) {
        	Utils.openUrl(this, url);
        }
	}
	
	private void onSendCountResult(String response) 
	{
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                // Only the first element is used; an empty array or any exception leaves the title
                // as it was.
                JSONObject item = jsonArray.getJSONObject(0);
                
                int sendCount = Utils.getJsonInt(item, "send_cnt");
                
                sendCountText = "(" + getStringRes(R.string.send_cnt_yesterday) + " " + Utils.formatCount(sendCount) + ")";
                
                titleView.setText(getStringRes(R.string.settings) + sendCountText);
            }
        } catch (Exception e) 	{
        	// a malformed response leaves the title unchanged
        }
	}
	
	public void onUserCount(String response, int type) 
	{
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                JSONObject item = jsonArray.getJSONObject(0);
                
                // Storing a value before requesting the next index keeps the queries strictly
                // sequential. If data is empty or parsing fails, nothing further is requested and
                // the remaining rows keep their earlier values.
                userCounts[type] = Utils.getJsonInt(item, "sum1");
             
                // After index 2 the chain moves on to the pay totals rather than redrawing.
                if(type < 2) {
                	requestUserCounts(type + 1);
                } else {
                	requestPayCounts(0);
                }
            }
        } catch (JSONException e) 	{
        	e.printStackTrace();
        }		
	}
	
	public void onPayCount(String response, int type) 
	{
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                JSONObject item = jsonArray.getJSONObject(0);
                
                payCounts[type] = Utils.getJsonInt(item, "sum1");
                // A missing sum, such as for a period with no payments, is turned into 0 so the
                // row shows zero.
                if(payCounts[type] == SmsState.noValue)
                	payCounts[type] = 0;
            
                if(type < 2) {
					requestPayCounts(type + 1);
				} else {
					// Test accounts stop here and redraw; only special accounts, whose list has
					// rows 8 and 9, go on to the send sums.
					if(SmsState.isSpecialAccount()) {
						requestWebSendCounts(0);
					} else {
						refreshList();
					}
				}
            }
        } catch (JSONException e) 	{
        	e.printStackTrace();
        }
        
	}
	
	private void onLeaveResult(String response) 
	{
		// The stored flag is set on any reply for id 99; the response text is not examined.
		SmsState.putAppInt("Leave", 1);
		finish();
	}
		
	public void onWebSendCount(String response, int type) 
	{
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                JSONObject item = jsonArray.getJSONObject(0);
                
                int sendCount = Utils.getJsonInt(item, "cnt");
                if(sendCount == SmsState.noValue)
                	sendCount = 0;
                
                webSendCounts[type] = sendCount;
            }
        } catch (JSONException e) 	{
        	e.printStackTrace();
        }
        
        // Unlike the user and pay handlers, the chain advances even when a reply fails to parse,
        // leaving that slot unchanged. After index 8 it switches to app-send sums; the bound uses
        // appSendCounts, which has the same length of 9.
        if(type == appSendCounts.length - 1) {
			requestAppSendCounts(0);
		} else {
			requestWebSendCounts(type + 1);
		}
		
	}
	
	public void onAppSendCount(String response, int type) 
	{
        try {		         	
		 	JSONObject json = new JSONObject(response);
		 	
		 	JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray.length() > 0) 
            {
                JSONObject item = jsonArray.getJSONObject(0);
                
                int sendCount = Utils.getJsonInt(item, "cnt");
                if(sendCount == SmsState.noValue)
                	sendCount = 0;
                
                appSendCounts[type] = sendCount;
            }
        } catch (JSONException e) 	{
        	e.printStackTrace();
        }
        
		// Index 8 is the final query of the whole chain, so for special accounts the list is
		// redrawn only here.
		if(type == appSendCounts.length - 1) {
        	refreshList();
        } else {
        	requestAppSendCounts(type + 1);
        }
	}
	
	public void requestUserCounts(int type)
	{
        ServerRequest request = new ServerRequest();
        
        String query = "";          
        
        switch(type)
		{
        case 0:
        	// The table name is built from SmsState.getPhoneSuffix(), so the counts cover only the
        	// table for that suffix.
        	query = "SELECT COUNT(*) as sum1 FROM sms_user" + SmsState.getPhoneSuffix();	
        	break;
        case 1:
        	query = "SELECT COUNT(*) as sum1 FROM sms_user" + SmsState.getPhoneSuffix() + " WHERE reg_dt >= '" + Utils.getFirstDayOfMonth() + "'";
        	break;
        case 2:
        	query = "SELECT COUNT(*) as sum1 FROM sms_user" + SmsState.getPhoneSuffix() + " WHERE reg_dt >= '" + Utils.getTodayDate() + "'";
        	break;        	
		}
        
        // The request id encodes the index as 10+type so onResult can route the reply back to
        // onUserCount with the same index.
        request.executeSelect(this, 10+type, query, false);
	}
	
	//결제-------------------------------
	public void requestPayCounts(int type)
	{
        ServerRequest request = new ServerRequest();
        
        // Every period filters on merchant_uid starting with the fixed prefix plus the app code;
        // the switch then appends the date range and apply_stat = 1.
        String query = "SELECT SUM(paid_amount) as sum1 FROM pay_info WHERE merchant_uid like 'nhb" + AppInfo.getAppCode() + "_%'";         

        switch(type)
		{
        case 0:
        	// The previous month is a half-open range: from the previous month's first day up to,
        	// but excluding, this month's first day.
        	query += " AND req_dt >= '" + Utils.getPrevMonthFirstDay() + "' AND req_dt < '" + Utils.getFirstDayOfMonth() + "' AND apply_stat = 1";
        	break;
        case 1:
        	query += " AND req_dt >= '" + Utils.getFirstDayOfMonth() + "' AND apply_stat = 1";
        	break;
        case 2:
        	query += " AND req_dt >= '" + Utils.getTodayDate() + "' AND apply_stat = 1";
        	break;        	
		}

        request.executeSelect(this, 20+type, query, false);	
	}
	
	//웹발송---------------------------
	public void requestWebSendCounts(int type)
	{
        ServerRequest request = new ServerRequest();
        
        String query = "SELECT SUM(success_cnt) as cnt FROM " + "web_send" + " where ";
        
        // type % 3 selects the web_send type, while the period is chosen below from type itself;
        // for example, type 7 gives type = 1 and today's prefix.
        switch(type % 3)
		{
        case 0:
        	query += " type = 0";
        	break;
        case 1:
        	query += " type = 1";
        	break;
        case 2:
        	query += " type = 2";
        	break;        	
		}
               
        String dateStr = "";

		// Types 0..2 start at Utils.getPrevMonthKey(), types 3..5 at the first six characters of
		// getTodayWithHour(), and types 6..8 at its first eight characters.
		if(type <= 2) {
			dateStr = Utils.getPrevMonthKey();
		} else if(type <= 5) {
			dateStr = Utils.getTodayWithHour().substring(0, 6);
		} else {
			dateStr = Utils.getTodayWithHour().substring(0, 8);
		}

        // strcmp compares strings, so send_date values that sort at or after the prefix are
        // included; a shorter prefix therefore covers a wider span.
        query += " and strcmp(send_date, '" + dateStr + "') >= 0 ";
		
		// Only the previous-month slots get an upper bound, which stops them before the current
		// month's six-character prefix.
		if(type <= 2) {
			query += " AND ";
			query += "strcmp (send_date, '" + Utils.getTodayWithHour().substring(0, 6) + "') < 0 ";
		}
        
        // Ids 30..38 fall in the 30..50 range that onResult maps back to webSendCounts.
        request.executeSelect(this, 30+type, query, false);
	}
	
	//APP발송---------------------------
	public void requestAppSendCounts(int type)
	{
        ServerRequest request = new ServerRequest();
        
        // Counts send_cnt rather than success_cnt and skips rows with send_cnt of 0 or less; the
        // date logic below mirrors requestWebSendCounts.
        String query = "SELECT SUM(send_cnt) as cnt FROM " + "web_send" + " WHERE send_cnt > 0 AND ";
        
        // type % 3 maps the slots to web_send types 3, 4 and 5.
        switch(type % 3)
		{
        case 0:
        	query += " type = 3 AND ";
        	break;
        case 1:
        	query += " type = 4 AND ";
        	break;
        case 2:
        	query += " type = 5 AND ";
        	break;        	
		}
               
        String dateStr = "";
        
		if(type <= 2) {
			dateStr = Utils.getPrevMonthKey();
		} else if(type <= 5) {
			dateStr = Utils.getTodayWithHour().substring(0, 6);
		} else {
			dateStr = Utils.getTodayWithHour().substring(0, 8);
		}
		
        query += "(strcmp(send_date, '" + dateStr + "') >= 0) ";
        
		if(type <= 2) {
			query += " AND ";
			query += "(strcmp(send_date, '" + Utils.getTodayWithHour().substring(0, 6) + "') < 0)";
		}
        
        // Ids 60..68 fall in the 60..80 range that onResult maps back to appSendCounts.
        request.executeSelect(this, 60+type, query, false);
	}
	
	private void requestLeave()
	{
		ServerRequest request = new ServerRequest();
		
		String phone = SmsState.accountInfo.phone;

		// Clears the account's point fields and limits and sets leave_flag for the row matching
		// the stored phone. Its reply arrives as id 99 and is handled by onLeaveResult.
		String sql = 
				"UPDATE "+" sms_user" + SmsState.getPhoneSuffix()
						+" SET point=0, pay_point=0, use_limit='', "
						+" leave_flag=1, day_limit=480, web_day_limit=0, auth_flag=0"
						+" WHERE phone = '" + phone+"'";
		request.executeSql(this, 99, sql, false);
	}
	
	public void confirmLeave() 
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// The same method builds both dialogs; the step decides which title and message appear.
		if(leaveConfirmStep == 1) {
			dialog.setTitle("재확인");
			dialog.setMessage(R.string.ask_leave2);
		} else {
			dialog.setTitle("탈퇴확인");
			dialog.setMessage(R.string.ask_leave);
		}
		
		dialog.setCancelable(true).setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					// The first Yes only advances the step and reopens the dialog, so the update
					// needs two confirmations.
					if(leaveConfirmStep == 0) {
						leaveConfirmStep++;
						confirmLeave();
					} else {
						requestLeave();
					}
				}
			}
		).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Cancel resets the step so the next attempt starts from the first dialog.
					// Closing the dialog by back or an outside tap leaves the step unchanged.
					leaveConfirmStep = 0;
				}
			}
		).show();
	}
	
	public void sharePressed(View source) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.ask_share_msg).setTitle(R.string.ask_share_title).setCancelable(true)
        .setPositiveButton(R.string.ask_share_title, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
            	// The message and link come from AppInfo and are joined with a single space.
            	String shareMsg = AppInfo.shareMessage
                         	+ " " + AppInfo.shareLink;
            	
                Utils.shareText(EnvSettings.this, getStringRes(R.string.app_name), shareMsg);        
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();       
        
	}
	
	public void companyPressed(View source) 
	{
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", SmsState.companyTitle);
		intent.putExtra("url", SmsState.companyUrl);
		startActivity(intent);
	}
	
	public void helpPressed(View source) 
	{
		Intent intent = new Intent(this, HelpList.class);
		startActivity(intent);
	}
	
	public void personPressed(View source) 
	{
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", "개인정보처리방침");
		intent.putExtra("url", "https://app.example/person.html");
		startActivity(intent);
	}	
	
	public void person2Pressed(View source) 
	{
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", "이용약관");
		intent.putExtra("url", "https://app.example/person2.html");
		startActivity(intent);
	}		
	
	public void refreshList() 
	{
		// Re-binds the visible rows, which re-reads the count arrays and SmsState inside getView.
		listView.invalidateViews();		
	}
	
	protected void handleItemClick (int position) 
	{			
		// Positions match the rows built in getView; row 0 is display-only, and rows 8 and 9 both
		// open the same list.
		switch(position) {
		case 1:
			sendErrorSms("01000000000");
			break;
		case 2:
			helpPressed(null);
			break;
		case 3:
			person2Pressed(null);
			break;
		case 4:
			personPressed(null);
			break;
		case 5:
			confirmLeave();
			break;	
		case 6:
			openUserList();
			break;
		case 7:
			openPayList();
			break;
		case 8:
		case 9:
			openWebSendList();
			break;
		case 10:
			openUserManage();
			break;
		case 11:
			openChangeNumList();
			break;
		case 12:
			openLeaveList();
			break;
		default:
			break;
		}
	}	
	
	private void openLeaveList() 
	{
		Intent intent = new Intent(this, LeaveList.class);
		startActivityForResult(intent, 1002);		
	}

	private void openChangeNumList() 
	{
		Intent intent = new Intent(this, ChangeNumList.class);
		startActivityForResult(intent, 1001);		
	}

	private void openWebSendList()
	{
		Intent intent = new Intent(this, WebSendList.class);
		startActivity(intent);
	}
	
	private void openUserList() 
	{
		Intent intent = new Intent(this, UserList.class);
		startActivityForResult(intent, 1000);		
	}
	
	private void openPayList() 
	{
		// Clears the selected user before opening the pay list.
		SmsState.selectedUserSeq = 0;
		Intent intent = new Intent(this, PayList.class);
		startActivity(intent);		
	}
	
	private void openUserManage()
	{
		Intent intent = new Intent(this, UserManage.class);
		startActivity(intent);		
	}
	
	private void sendErrorSms(String number)
	{
		// ACTION_SENDTO with an sms: URI opens a messaging app addressed to the number, pre-filled
		// with the error text and the app version.
		Uri smsUri = Uri.parse("sms:" + number);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", getStringRes(R.string.env_error_pay)
        		+"\nAPP Version = "+ SmsState.appVersion + "\n"); 
        startActivity(intent);		
	}
	
	//List Adapter---------------------------
	public class EnvAdapter extends BaseAdapter 
	{
	   private Context context;
	
		public EnvAdapter(Context context) 
		{  
			this.context = context;
		}
	
		@Override
		public int getCount() 
		{
			// Returns 13 rows for special accounts, 8 (through the pay row) for test accounts and
			// 6 for everyone else, so the higher rows and their tap actions are never shown to the
			// lower tiers.
			if(SmsState.isSpecialAccount())
				return 13;
			else if(SmsState.isTestAccount())
				return 8;
			else
				return 6;	
		}
	
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Holder pattern
			ViewHolder holder = null;
			
			if (convertView == null) 
			{
				// The listener and tags are set only when a new row is inflated; recycled rows
				// reuse them.
				convertView = LayoutInflater.from(context).inflate(R.layout.env_list_item, null);
				
		        holder = new ViewHolder();
		        
		        holder.position = position;
		        
		        holder.listLayout = (LinearLayout) convertView.findViewById(R.id.ll_list);
		        holder.listLayout.setTag(holder);
		        
		        holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ll_button);
		        holder.buttonLayout.setTag(holder);
		        
		        holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
		        holder.contentView.setTag(holder);
		        
		        convertView.setTag(holder);
		        
		        holder.buttonLayout.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
		        		// The holder is read from the tapped view at click time, so the position
		        		// refreshed on each bind is used rather than the one from inflation.
		        		ViewHolder holder = (ViewHolder)v.getTag();
		        		handleItemClick(holder.position);
		        	} 
				});
			} else
				holder = (ViewHolder)convertView.getTag();
			
			// Must be refreshed on every bind because recycled rows carry the index of the row
			// they last showed.
			holder.position = position;
			holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ll_button);

			String contentString = "";
			
			// Rows 6 and above, the statistics and admin rows, are drawn in a different color from
			// the general rows.
			int color = (position >= 6) ? R.color.blue4 : R.color.colorBlack2;			
			holder.contentView.setTextColor(ContextCompat.getColor(EnvSettings.this, color));
			
			switch (position) {
			case 0:
				// Row 0 shows the account's send start hour and daily count through a format
				// string and returns early, skipping the shared text step.
				String strPoint = String.format(getStringRes(R.string.env_points), 
						SmsState.accountInfo.sendStartHour, SmsState.accountInfo.dailyCount);
				holder.contentView.setText("○ " + strPoint);
				return convertView;
			case 1:
				contentString = getStringRes(R.string.env_error_pay);
				break;
			case 2:
				contentString = getStringRes(R.string.env_help);
				break;
			case 3:
				contentString = "이용약관";
				break;
			case 4:
				contentString = "개인정보처리방침";
				break;			
			case 5:
				contentString = "회원탈퇴";
				break;			
			case 6:
				String sumStr = String.format(getStringRes(R.string.sms_stat_user), 
						Utils.formatCount(userCounts[0]), Utils.formatCount(userCounts[1]), Utils.formatCount(userCounts[2]));
				holder.contentView.setText("○ " + sumStr);
				return convertView;		
				
			case 7:
				sumStr = String.format(getStringRes(R.string.sms_stat_pay), 
						Utils.formatCount(payCounts[0]), Utils.formatCount(payCounts[1]), Utils.formatCount(payCounts[2]));
				holder.contentView.setText("○ " + sumStr);
				return convertView;		
				
			case 8:
				// Nine slots are printed in three groups of three: previous month, this month and
				// today, each in sub-type order.
				sumStr = String.format("웹발송: 전월 단%s 장%s M%s / 금월 단%s 장%s M%s / 금일 단%s 장%s M%s", 
						Utils.formatCount(webSendCounts[0]), Utils.formatCount(webSendCounts[1]), Utils.formatCount(webSendCounts[2]),
						Utils.formatCount(webSendCounts[3]), Utils.formatCount(webSendCounts[4]), Utils.formatCount(webSendCounts[5]),
						Utils.formatCount(webSendCounts[6]), Utils.formatCount(webSendCounts[7]), Utils.formatCount(webSendCounts[8]));
				holder.contentView.setText("○ " + sumStr);
				return convertView;		

			case 9:
				sumStr = String.format("폰발송: 전월 단%s 장%s M%s / 금월 단%s 장%s M%s / 금일 단%s 장%s M%s", 
						Utils.formatCount(appSendCounts[0]), Utils.formatCount(appSendCounts[1]), Utils.formatCount(appSendCounts[2]),
						Utils.formatCount(appSendCounts[3]), Utils.formatCount(appSendCounts[4]), Utils.formatCount(appSendCounts[5]),
						Utils.formatCount(appSendCounts[6]), Utils.formatCount(appSendCounts[7]), Utils.formatCount(appSendCounts[8]));
				holder.contentView.setText("○ " + sumStr);
				return convertView;		

			case 10:
				contentString = getStringRes(R.string.user_manage);
				break;
				
			case 11:
				contentString = "발신번호 변경 목록";
				break;
				
			case 12:
				contentString = "탈퇴회원 목록";
				break;
			}
	
			// Reached only for rows that set contentString; a position outside 0..12 would print
			// just the bullet.
			holder.contentView.setText("○ " + contentString);
			
			return convertView;
		}
	}
	
	public String getStringRes(int resid) 
	{
		// Shorthand for resource lookup, used across the activity and the adapter.
		return getResources().getString(resid);
	}
}
