/*
 * Lets the user pick a phrase category from SmsState.categoryNames, laid out three to a row in a
 * ListView. A tap on a cell turns its row and column back into an index, stores that name in
 * SmsState.phraseCategory and finishes with RESULT_OK. Back finishes with RESULT_CANCELED and
 * resets SmsState.pickedIndex. While open, the activity is registered as
 * SmsState.categorySelectView.
 */
package co.kr.prisavex.main;

import android.app.Activity;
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

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

public class PhraseCategorySelect extends BaseActivity {
	ListView listView;
	TextView titleText;

	private static class CategoryHolder {
		int position;
		LinearLayout layout;
		TextView firstView;
		TextView secondView;
		TextView thirdView;
	}

	public class CategoryAdapter extends BaseAdapter {
		private Context context;

		@Override
		public int getCount() {
			// Rounds up to whole rows of three: seven names give (7 + 2) / 3 = 3 rows, the last
			// holding one name and two blank cells.
			return (SmsState.categoryNames.length + 2) / 3;
		}

		public CategoryAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryHolder holder;

			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.select_list_item3, null);

				holder = new CategoryHolder();
				holder.position = position;

				holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_list);
				holder.layout.setTag(holder);
				holder.firstView = (TextView) convertView.findViewById(R.id.tv_str1);
				holder.firstView.setTag(holder);
				holder.secondView = (TextView) convertView.findViewById(R.id.tv_str2);
				holder.secondView.setTag(holder);
				holder.thirdView = (TextView) convertView.findViewById(R.id.tv_str3);
				holder.thirdView.setTag(holder);

				convertView.setTag(holder);

				// Listeners are attached once per inflated view and read the row from the holder
				// at click time, so a recycled view reports the row it shows now.
				holder.firstView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CategoryHolder holder = (CategoryHolder) v.getTag();
						int pos = holder.position;
						selectCategory(pos, 0);
					}
				});
				holder.secondView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CategoryHolder holder = (CategoryHolder) v.getTag();
						int pos = holder.position;
						selectCategory(pos, 1);
					}
				});
				holder.thirdView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CategoryHolder holder = (CategoryHolder) v.getTag();
						int pos = holder.position;
						selectCategory(pos, 2);
					}
				});
			}else{
				holder = (CategoryHolder) convertView.getTag();
			}
			// Refreshed on every bind so the click listeners above see the current row.
			holder.position = position;
			String firstCategory = "";
			String secondCategory = "";
			String thirdCategory = "";
			// Cells past the end of the array stay blank; with seven names, row 2 shows index 6
			// and then two empty cells.
			int indexSeq = position * 3;
			if (indexSeq < SmsState.categoryNames.length) {
				firstCategory = SmsState.categoryNames[indexSeq];
			}
			indexSeq++;
			if (indexSeq < SmsState.categoryNames.length) {
				secondCategory = SmsState.categoryNames[indexSeq];
			}
			indexSeq++;
			if (indexSeq < SmsState.categoryNames.length) {
				thirdCategory = SmsState.categoryNames[indexSeq];
			}

			holder.firstView = (TextView) convertView.findViewById(R.id.tv_str1);
			holder.firstView.setText(firstCategory);
			holder.secondView = (TextView) convertView.findViewById(R.id.tv_str2);
			holder.secondView.setText(secondCategory);
			holder.thirdView = (TextView) convertView.findViewById(R.id.tv_str3);
			holder.thirdView.setText(thirdCategory);

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phrase_category_select);

		// Registered for this activity's lifetime and cleared again in onDestroy.
		SmsState.categorySelectView = this;
		CategoryAdapter adapter = new CategoryAdapter(this);
		listView = findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		titleText = findViewById(R.id.tv_title);
		titleText.setText(getStringRes(R.string.phrase_category_select));
	}
	
	@Override
	public void onDestroy() {
		SmsState.categorySelectView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();		
		Global.onBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds on every resume, so any change to categoryNames shows up.
		refreshList();
		Global.onForeground();
	}

	@Override
	protected void onResult(int code, String result) {
	}

	protected void selectCategory(int row, int column) {
		// Row 2, column 1 gives index 7. A blank cell clears phraseCategory and leaves the screen
		// open.
		int indexSeq = row * 3 + column;
		if (indexSeq >= SmsState.categoryNames.length) {
			SmsState.phraseCategory = "";
		} else {
			SmsState.phraseCategory = SmsState.categoryNames[indexSeq];
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		SmsState.pickedIndex = "0";
		super.onBackPressed();
	}

	public void refreshList() {
		listView.invalidateViews();
	}

	public String getStringRes(int id) {
		return getResources().getString(id);
	}
}
