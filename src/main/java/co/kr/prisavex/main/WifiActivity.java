/*
 * Shows a Wi-Fi help screen locked to portrait with a link to an external help page. If the
 * checkbox is ticked when OK is pressed, the flag NOT_VIEW_WIFI_HELP is stored as 1 before the
 * screen closes.
 */
package co.kr.prisavex.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.Utils;

public class WifiActivity extends BaseActivity {
	CheckBox checkBox;

	public void ok_pressed(View v) {
		// The flag is only ever set to 1 here; an unticked box writes nothing and leaves any
		// earlier value unchanged.
		if(checkBox.isChecked()) SmsState.putAppInt("NOT_VIEW_WIFI_HELP", 1);
		finish();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		checkBox = findViewById(R.id.check_box);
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

	public void view_pressed(View v) {   	
		Utils.openUrl(this, "https://wifi-help.example/post"); 
	}

}
