/*
 * Shows a payment or cancel page in a WebView and ends the activity with the result that the page
 * announces through a JavaScript alert. onCreate installs the clients, then loadPayUrl opens
 * SmsState.groupName, posting SmsState.selectedName when it is non-empty. On cancel pages it also
 * starts a 10-second timeout that finishes with RESULT_CANCELED unless a result arrived first.
 * PayWebViewClient keeps web and javascript: URLs in the view and turns other schemes into VIEW
 * intents, falling back to store pages. PayChromeClient accepts an alert only from the pay page's
 * origin, sets paymentDone, and finishes after the user confirms a dialog.
 */
package co.kr.prisavex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

public class WebActivityPay extends SmsGroupActivity {

	String blankText = "";
	ProgressDialog progressDialog = null;

	TextView titleView;
	Timer paymentTimer = null;
	/**
	 * Set by an accepted result alert and read when the timer fires, so a received result is not
	 * overridden by the timeout.
	 */
	boolean paymentDone = false;

	/**
	 * Runs on the UI thread on the first timer tick. It cancels the timer first, so it acts once.
	 * If paymentDone is already true the activity stays open for the result dialog; otherwise it
	 * finishes with RESULT_CANCELED.
	 */
	private void onPaymentTimeout() {
		stopPaymentTimer();
		hideProgress();
		if (paymentDone)
			return;
		setResult(RESULT_CANCELED);
		finish();
	}

	private void configureWebView() {
		webView.setWebViewClient(new PayWebViewClient());
		webView.setWebChromeClient(new PayChromeClient(this));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(true); //자바스크립트 허용
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true); //줌 기능 허용
		settings.setSupportZoom(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
	}

	/**
	 * Only shows the progress indicator with empty text; stopPaymentTimer and onPaymentTimeout
	 * hide it again.
	 */
	private void loadBlankPage() {
		showProgress("");
	}

	private void startPaymentTimer() {
		// The null check allows at most one timer; stopPaymentTimer clears the field so a later
		// start can create a new one.
		if (paymentTimer != null) return;
		loadBlankPage();
		paymentTimer = new Timer();
		TimerTask timerImageTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the timeout work is posted to the
				// UI thread, where the progress view and activity state are touched.
				WebActivityPay.this.runOnUiThread(new Runnable() {
					public void run() {
						onPaymentTimeout();
					}
				});
				if (paymentTimer != null) {
				}
			}
		};
		// The first tick comes after 10000 ms. The 10000 ms period matters only if the posted
		// timeout has not yet cancelled the timer.
		paymentTimer.scheduleAtFixedRate(timerImageTask, 10000, 10000);
	}

	private void stopPaymentTimer() {
		if (paymentTimer != null)
			paymentTimer.cancel();
		// Clearing the field lets startPaymentTimer build a fresh timer; called with no timer,
		// this only hides progress.
		paymentTimer = null;
		hideProgress();
	}

	/**
	 * No SQL work is started in this class, so callbacks are ignored.
	 */
	@Override
	protected void onResult(int requestCode, String message) {
	}

 	public void loadPayUrl() {
		// An empty URL loads nothing and starts no timer. Only URLs containing pay_cancel start
		// the timeout, while onJsAlert uses the broader text cancel to pick messages. So a URL
		// with cancel but not pay_cancel shows cancel messages without a timeout.
		if (SmsState.groupName.equals(""))
			return;
		// 결제 취소화면 - 타임아웃 시작
		if (SmsState.groupName.contains("pay_cancel"))
			startPaymentTimer();
		if ( SmsState.selectedName.isEmpty() ) {
			webView.loadUrl(SmsState.groupName);
		} else {
			webView.postUrl(SmsState.groupName, SmsState.selectedName.getBytes());
		}
	}

	@SuppressLint("MissingPermission")
	public void setupWebView() {
		configureWebView();
	}

	WebView webView;
	String currentUrl;

	//
	//	WebViewClient
	//
	class PayWebViewClient extends WebViewClient {

		/**
		 * Maps five known payment schemes, compared ignoring case, to store pages and starts that
		 * page. Any other scheme, including null, returns false so the caller can try the package
		 * named in the intent.
		 */
		protected boolean launchAppStore(Context context, String scheme) {
			Intent intent = null;
			if ("ispmobile".equalsIgnoreCase(scheme)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
			} else if ("kftc-bankpay".equalsIgnoreCase(scheme)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kftc.bankpay.android"));
			} else if ("hdcardappcardansimclick".equalsIgnoreCase(scheme)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyundaicard.appcard"));
			} else if ("lotteappcard".equalsIgnoreCase(scheme)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lcacApp"));
			} else if ("mpocket.online.ansimclick".equalsIgnoreCase(scheme)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
			}

			if (intent != null) {
				context.startActivity(intent);
				return true;
			}

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.e("SKY", "onPageStarted = = = = = = = " + url);
			currentUrl = url;
		}

		@SuppressLint("MissingPermission")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("SKY", "shouldOverrideUrlLoading = = = = = = = " + url);

			// Result URLs are loaded in this view before any scheme check.
			if (url.contains("pay_result")) {
				webView.loadUrl(url);
				return true;
			}


			// Returning false lets WebView load web and javascript: URLs itself. Only
			// all-lowercase or all-uppercase http and https prefixes match, so a mixed-case prefix
			// goes down the intent route.
			if (url.startsWith("http://") || url.startsWith("HTTP://") || url.startsWith("https://") || url.startsWith("HTTPS://") || url.startsWith("javascript:")) {
				return false;

				//Process a webView that has Scheme Intent which the webView does not support.
			} else {
				Intent intent = null;

				try {
					// The webView should decode the url to process about multiple intent that has calling when Starting a specific application.
					// URI 실행방식 : ~.~.~.~?key=value&key=value&intent:#Intent;scheme=schemeA;package=packageB;S.key=value;B.key=value;end;
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent.getDataString() == null)	// 데이터 없이 패키지나 스킴만 있는 링크 - 설치 화면으로
						throw new ActivityNotFoundException();

					// Only the data URI is carried into a new VIEW intent; the parsed package,
					// extras and flags are dropped, and the system picks the handler. An intent
					// URI with no data, such as intent:#Intent;package=p;end, is sent by the throw
					// above to the store page for p.
					Uri uri = Uri.parse(intent.getDataString());
					webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

					return true;
				} catch (URISyntaxException ex) {
					// A malformed URI is only logged and falls through to the final false, so
					// WebView tries to load it.
					Log.e("<INIPAYMOBILE>", "URI syntax error : " + url + ":" + ex.getMessage());

				} catch (ActivityNotFoundException e) {
					if (intent == null) {
						return false;
					}

					// Play Store execution for known payment app schemes.
					if (launchAppStore(webView.getContext(), intent.getScheme()))
						return true;

					// Otherwise open the market page of the package named in the intent.
					String packageName = intent.getPackage();
					if (packageName != null) {
						Uri uri = Uri.parse("market://details?id=" + packageName);
						webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
						return true;
					}
				}
			}

			// Reached after a syntax error or when no store target was found; WebView then handles
			// the URL itself.
			return false;
		}
	}

	//
	//	WebChromeClient
	//
	class PayChromeClient extends WebChromeClient {

		private Activity activity = null;

		public PayChromeClient(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onJsAlert(final WebView view, String url, final String message, final JsResult result) {
			// Confirmed at once so the page keeps running; the result dialog below does not wait
			// on the page's script.
			result.confirm();
			if (!WebActivityKSPay.isPayOrigin(url))	// 결제 화면이 아닌 페이지의 알림은 결제 결과가 아님
				return true;
			// 결제 수신 완료
			paymentDone = true;
			// A pay URL containing cancel picks the cancel message pair, and an alert containing
			// success picks the success message of that pair. Example: a cancel URL and the alert
			// fail show pay_cancel_fail and, after OK, return RESULT_CANCELED.
			String msg = "";
			if (SmsState.groupName.contains("cancel")) {
				if (message.contains("success"))
					msg = getResources().getString(R.string.pay_cancel_success);
				else
					msg = getResources().getString(R.string.pay_cancel_fail);
			} else {
				if (message.contains("success"))
					msg = getResources().getString(R.string.pay_success);
				else
					msg = getResources().getString(R.string.pay_fail);
			}

			new AlertDialog.Builder(WebActivityPay.this, 3)
					.setTitle("확인")
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The result comes from the alert text, not the chosen message, and is
							// set only when OK is pressed, because the dialog cannot be dismissed
							// any other way.
							setResult(message.contains("success") ? RESULT_OK : RESULT_CANCELED);
							finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Native, non-cancelable dialog, so the page always gets either confirm or cancel.
			new AlertDialog.Builder(view.getContext())
					.setTitle("알림")
					.setMessage(message)
					.setPositiveButton("네", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.setCancelable(false)
					.create()
					.show();
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_pay);

		titleView = findViewById(R.id.tv_title);
		titleView.setText(SmsState.selectedPhone);

		// setupWebView precedes loadPayUrl so the first request already uses the installed
		// clients.
		webView = findViewById(R.id.webView1);
		setupWebView();
		loadPayUrl();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void prev_pressed(View v) {
		// Finishes without setResult, which the caller receives as RESULT_CANCELED.
		finish();
	}
}
