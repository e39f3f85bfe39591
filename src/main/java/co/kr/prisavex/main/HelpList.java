/*
 * Shows help topics as a plain list and opens a dialog with the matching explanation when one is
 * tapped. It reports pause and resume to Global, as the other screens here do.
 */
package co.kr.prisavex.main;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

// 도움말 목록: 항목을 누르면 설명을 보여준다
public class HelpList extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_list);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.env_help);
		// The two arrays are parallel: the title at a position is explained by the text at the
		// same position, so texts must hold at least as many entries as titles.
		final String[] titles = getResources().getStringArray(R.array.help_titles);
		final String[] texts = getResources().getStringArray(R.array.help_texts);
		ListView listView = findViewById(R.id.lv_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new AlertDialog.Builder(HelpList.this).setTitle(titles[position]).setMessage(texts[position])
						.setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	public void prev_pressed(View v) {
		finish();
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
}
