/*
 * Displays one page inside the app; the title and URL come from the launching intent's title and
 * url extras.
 */
package co.kr.prisavex.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.kr.prisavex.common.Global;
import co.kr.prisavex.plssend.R;

// 제목(title)과 주소(url)를 받아 웹 페이지를 보여준다
public class WebActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		webView = findViewById(R.id.wv_page);
		// Setting a WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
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
