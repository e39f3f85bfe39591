/*
 * Picker that lists SmsState.phoneNumbers two per row. Tapping an entry stores its 1-based
 * position as a string in SmsState.pickedIndex and closes with RESULT_OK. Going back, or tapping
 * the blank cell after an odd count, stores "0"; only back closes the screen. The adapter reads
 * the shared list live, and onResume redraws the visible rows.
 */
package co.kr.prisavex.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

public class SelectList1 extends BaseActivity
{
	TextView titleView;
	ListView listView;

	@Override
	protected void onResult(int requestId, String response)
	{
	}

	/**
	 * invalidateViews rebinds the visible rows from the current list contents.
	 */
	public void refreshList()
	{
		listView.invalidateViews();
	}

	// Each row shows two entries; column selects the left (0) or right (1) one
	protected void onItemClicked(int row, int column)
	{
		// For example, row 2 with column 1 gives pos 5, and pickedIndex becomes "6".
		int pos = row*2 + column;

		// With 5 numbers, the right cell of row 2 gives pos 5, which stores "0" and keeps the
		// screen open.
		if(pos >= SmsState.phoneNumbers.size())
		{
			SmsState.pickedIndex = "0";
			return;
		}

		SmsState.pickedIndex = "" + (pos + 1);

		setResult(RESULT_OK);
		finish();
	}

    /**
     * "0" marks that no number was picked.
     */
    @Override
    public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		SmsState.pickedIndex = "0";
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_list1);

		SmsState.selectList1View = this;

		SelectList1.PhraseListAdapter listAdapter = new SelectList1.PhraseListAdapter(this);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(listAdapter);

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(SmsState.lastGroupName);
	}

	@Override
	public void onDestroy() 
	{
		SmsState.selectList1View = null;
		super.onDestroy();
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshList();
	}
	
	/**
	 * Per-view cache set as the tag of the row and both texts, so click handlers can read the row
	 * currently shown.
	 */
	private static class ListItemHolder
	{
		TextView leftText, rightText;
		LinearLayout rowLayout;
		int position;
	}
	
	public class PhraseListAdapter extends BaseAdapter 
	{
		private Context context;
		
		public PhraseListAdapter(Context ctx)
        {
			context = ctx;
		}
		
		/**
		 * Rows are rounded up: 5 numbers give 3 rows, 4 give 2, and 0 give 0.
		 */
		@Override
		public int getCount()
        {
			return (SmsState.phoneNumbers.size() + 1)/2;
		}

		/**
		 * Returns only the left entry of the row.
		 */
		@Override
		public Object getItem(int position)
        {
			return SmsState.phoneNumbers.get(2*position);
		}

		@Override
		public long getItemId(int position)
        {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
			SelectList1.ListItemHolder holder;

			// Listeners are attached only when a view is inflated, and they read position from the
			// tag at click time.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(this.context).inflate(R.layout.select_list_item, null);

				holder = new SelectList1.ListItemHolder();
				holder.position = position;
				holder.rowLayout = (LinearLayout)convertView.findViewById(R.id.ll_list);
				holder.rowLayout.setTag(holder);

				holder.leftText = (TextView) convertView.findViewById(R.id.tv_str1);
				holder.leftText.setTag(holder);

				holder.rightText = (TextView) convertView.findViewById(R.id.tv_str2);
				holder.rightText.setTag(holder);

				convertView.setTag(holder);

				holder.leftText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SelectList1.ListItemHolder holder2 = (SelectList1.ListItemHolder) v.getTag();
						onItemClicked(holder2.position, 0);
					}
				});

				holder.rightText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectList1.ListItemHolder holder2 = (SelectList1.ListItemHolder) v.getTag();
						onItemClicked(holder2.position, 1);
					}
				});
			}
			else
			{
				holder = (SelectList1.ListItemHolder)convertView.getTag();
				SmsState.logDebug("MemberlList", "convertView != null");
			}

			// Recycled views move between rows, so position must be updated before binding.
			holder.position = position;
			String left = "", right = "";
			int pos;

			pos = position*2;
			if(pos < SmsState.phoneNumbers.size())
				left = SmsState.phoneNumbers.get(pos);

			// The right cell stays blank when the last row has only one number.
			pos = position*2 + 1;
			if(pos < SmsState.phoneNumbers.size())
				right = SmsState.phoneNumbers.get(pos);

			holder.leftText = (TextView) convertView.findViewById(R.id.tv_str1);
			holder.leftText.setText(left);

			holder.rightText = (TextView) convertView.findViewById(R.id.tv_str2);
			holder.rightText.setText(right);

			return convertView;
		}
	}
}
