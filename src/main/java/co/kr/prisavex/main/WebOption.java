/*
 * Three-button prompt that shows the caller's msg extra above a help text. It returns one of three
 * result codes: RESULT_CANCELED (0) from cancel, RESULT_OK (-1) from direct and 1 from reserve, so
 * the caller tells the choices apart by code alone.
 */
package co.kr.prisavex.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

public class WebOption extends Activity {

    boolean keepOn = false;

    TextView messageView;
    String message;

    public void cancel_pressed(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void direct_pressed(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this prompt is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.web_option);

        messageView = findViewById(R.id.tv_content);

        // getExtras() is used without a null check, so the starting intent must carry extras; a
        // missing msg key shows the text null.
        message = getIntent().getExtras().getString("msg");
        messageView.setText(message + "\n\n" + getResources().getString(R.string.web_option_help));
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

    public void reserve_pressed(View v) {
        // 1 equals Activity.RESULT_FIRST_USER, so it differs from both the OK and canceled codes.
        setResult(1);
        finish();
    }
}
