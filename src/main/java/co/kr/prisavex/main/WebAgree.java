/*
 * Consent screen: ok_pressed stores whether the first checkbox is ticked as the app setting
 * WebAgree (1 or 0) and returns RESULT_OK or RESULT_CANCELED to match. Pause and resume report the
 * app's background and foreground state to Global.
 */
package co.kr.prisavex.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.media.SmsState;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

public class WebAgree extends BaseActivity {

	CheckBox [] agreeCheckBoxes = { null, null };

	public void ok_pressed(View v) {
		// Only the box assigned in onCreate is read, so onCreate must have run before OK is
		// pressed.
		if (agreeCheckBoxes[0].isChecked()) {
			SmsState.putAppInt("WebAgree", 1);
			setResult(RESULT_OK);
		} else {
			SmsState.putAppInt("WebAgree", 0);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_agree);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		agreeCheckBoxes[0] = findViewById(R.id.check_box1);
		
		agreeCheckBoxes[0].setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	@Override
	public void onDestroy() {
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
		Global.onForeground();
	}
}
