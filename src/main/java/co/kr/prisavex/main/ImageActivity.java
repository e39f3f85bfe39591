/*
 * Confirmation screen before a web send with photos: it previews the files of
 * SmsState.selectionState and returns RESULT_OK or RESULT_CANCELED to the caller, depending on the
 * button pressed.
 */
package co.kr.prisavex.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.SmsState;
import app.media.UploadJob;
import app.media.Utils;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

// 사진을 붙인 웹 발송 전에 사진을 보여주고 확인을 받는다 (확인이면 RESULT_OK)
public class ImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_confirm);

		UploadJob job = SmsState.selectionState;
		ImageView[] images = {(ImageView) findViewById(R.id.iv_img1), (ImageView) findViewById(R.id.iv_img2),
				(ImageView) findViewById(R.id.iv_img3)};
		// Only three preview slots exist. With 2 files the third view is hidden; with 5 files the
		// first three are shown while the message still counts all 5.
		for (int i = 0; i < images.length; i++) {
			if (i < job.getFileCount())
				images[i].setImageBitmap(Utils.loadScaledBitmap(job.getFileAt(i)));
			else
				images[i].setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_message)).setText("사진 " + job.getFileCount() + "장을 포함하여 웹으로 발송합니다.");
	}

	public void ok_pressed(View v) {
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
