/*
 * Builds a funeral notice from four fields and hands it to the caller through SmsState.settings
 * with RESULT_OK; only the deceased's name is required.
 */
package co.kr.prisavex.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.media.SmsState;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

// 부고 문구 입력: 만든 문구는 SmsState.settings 에 두고 SMSActivity 가 내용으로 가져간다
public class FuneralInput extends BaseActivity {

	EditText nameEdit, chiefEdit, placeEdit, dateEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funeral_input);

		nameEdit = findViewById(R.id.et_name);
		chiefEdit = findViewById(R.id.et_chief);
		placeEdit = findViewById(R.id.et_place);
		dateEdit = findViewById(R.id.et_date);
	}

	private String line(String label, EditText edit) {
		String value = edit.getText().toString().trim();
		// An empty field gives "", so it adds no label line at all.
		return value.isEmpty() ? "" : "\n" + label + value;
	}

	public void ok_pressed(View v) {
		String name = nameEdit.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(this, "고인 이름을 입력하십시오.", Toast.LENGTH_SHORT).show();
			nameEdit.requestFocus();
			return;
		}
		// The fixed sentence ends with a newline, and each filled field adds another before its
		// label, so a blank line separates the sentence from the detail lines.
		SmsState.settings.setValue("[부고]\n고(故) " + name + "님께서 별세하셨기에 삼가 알려드립니다.\n"
				+ line("상주: ", chiefEdit) + line("빈소: ", placeEdit) + line("발인: ", dateEdit));
		setResult(RESULT_OK);
		finish();
	}

	public void prev_pressed(View v) {
		setResult(RESULT_CANCELED);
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
