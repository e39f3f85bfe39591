/*
 * Shows the lines of SmsState.currentContact.phone as a list, one row per line, under a title
 * built from SmsState.currentText. The text is split once in onCreate into sentences, and the
 * adapter only reads that array. Later changes to the contact therefore appear only when the
 * activity is created again.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

public class TextActivity extends Activity {
	ListView listView;
    String[] sentences=null;
	TextView titleText;
    ImageView prevButton;
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		getIntent().getExtras();
		// String.split drops trailing empty strings, so "a\nb\n" gives two rows and an empty
		// string gives one empty row.
		sentences = SmsState.currentContact.phone.split("\n");

		setContentView(R.layout.activity_text);

		titleText = findViewById(R.id.tv_title);
		titleText.setText(SmsState.currentText+" 메시지");

		prevButton = findViewById(R.id.iv_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev_pressed(v);
			}
		});

		listView = findViewById(R.id.lv_list);
		listView.setDividerHeight(0);

		SentenceAdapter adapter = new SentenceAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.onForeground();
	}

	/**
	 * Wired to the back arrow in onCreate.
	 */
	public void prev_pressed(View v) {
		finish();
	}

	protected static class SentenceHolder {
		int position;
		TextView sentenceText;
	}

	public class SentenceAdapter extends BaseAdapter {
		protected Context context;

		public SentenceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The row count is fixed by the split in onCreate.
			return sentences.length;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			SentenceHolder holder;
			// Only new views are inflated. Recycled rows get their holder back from the tag and
			// have their text replaced.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.text_list_item, null);

				holder = new SentenceHolder();

				holder.sentenceText = convertView.findViewById(R.id.tv_sentence);
				holder.sentenceText.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (SentenceHolder) convertView.getTag();
			}
			holder.position = index;

			holder.sentenceText.setText(sentences[index]);

			return convertView;
		}
	}
}
