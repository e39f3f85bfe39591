/*
 * Shows a card payment or payment-cancel page in a WebView and turns the page's JavaScript alert
 * into a database record and an activity result. onCreate sets up the view, then loadPayUrl opens
 * the URL held in SmsState.groupName. It sends SmsState.selectedName as a POST body when that is
 * non-empty. While the page runs, KSPayWebViewClient sends payment-app schemes out through callApp
 * or explicit intents and keeps http and https pages inside the view. A four-part alert from the
 * pay page's origin is stored in payParts and written through SqlTask, and onResult finishes the
 * activity once that SQL call reports back with its request code.
 */
package co.kr.prisavex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.media.SmsState;

import co.kr.prisavex.plssend.R;

import java.net.URISyntaxException;

public class WebActivityKSPay extends SmsGroupActivity {

	String blankText = "";
	ProgressDialog progressDialog = null;

	/**
	 * Set to true by every JavaScript alert, whether or not the alert carries a payment result.
	 */
	boolean payReceived = false;	// 결제결과 수신여부

	TextView titleView;
	ImageView prevButton;

	/**
	 * Asks the page to close its own window, then finishes; the success, result, cancel-alert and
	 * toolbar exits all go through here.
	 */
	private void closeWebView() {
		webView.loadUrl("javascript:self.close();");
		finish();
	}

	/**
	 * The cancel screen is recognised only by the case-sensitive text Cancel in the pay URL; this
	 * decides whether a result alert inserts a new pay_info row or cancels an existing one.
	 */
	private boolean isCancelUrl() {
		return SmsState.groupName.contains("Cancel");
	}

	// 앱이 띄운 결제 화면과 같은 출처(스킴, 호스트, 포트)의 페이지인지
	static boolean isPayOrigin(String url) {
		// The authority covers host and port, so a page on the same host but another port counts
		// as foreign. When the pay URL lacks a part, String.valueOf turns it into the text null,
		// and equalsIgnoreCase against a missing alert-side part returns false. Example: pay page
		// https with host:8443 and alert from https with host:8443 match; the same host without
		// the port does not.
		Uri page = Uri.parse(SmsState.groupName), from = Uri.parse(url);
		return String.valueOf(page.getScheme()).equalsIgnoreCase(from.getScheme())
			&& String.valueOf(page.getAuthority()).equalsIgnoreCase(from.getAuthority());
	}

	/**
	 * Moves apply_stat from 1 to 9 for the current group's merchant_uid and userSeq; rows in any
	 * other state are left alone by the where clause. Request code 2 makes onResult finish with
	 * finishWithSuccess.
	 */
	private void markPayCancelled() {
		SqlTask sqlTask = new SqlTask();
		sqlTask.executeSql(
			WebActivityKSPay.this,
			2,
			"update pay_info set apply_stat = 9, apply_dt = now() " +
				"where merchant_uid = '" + SmsState.currentGroup.merchantUid + "' " +
				"and user_seq =" + SmsState.currentGroup.userSeq + " " +
				"and apply_stat = 1",
			false);
	}

	/**
	 * Records a new payment from the alert parts: part 1 as tran_no, part 2 as apply_num, part 3
	 * trimmed as rsp_message, and apply_stat 1 when part 0 is O, otherwise 0. Single quotes are
	 * doubled so they stay inside the SQL literals. Example: alert O|T1|A2|ok gives apply_stat 1,
	 * tran_no T1, apply_num A2. Request code 1 routes completion to finishWithResult.
	 */
	private void insertPayInfo() {
		// 결제 정보를 등록함
		SqlTask sqlTask = new SqlTask();
		sqlTask.executeSql(
			WebActivityKSPay.this,
			1,
			"insert into pay_info (merchant_uid, user_seq, tran_no, pay_method, paid_amount, apply_stat, apply_num, rsp_message) values ( " +
				"'" + ChargeActivity.orderId + "',"+
				"" + SmsState.accountInfo.userSeq + ","+
				"'" + payParts[1].replace("'", "''") + "',"+
				"'kspay',"+
				"" + ChargeActivity.chargeAmount + ","+
				"" + (payParts[0].equals("O") ? "1" : "0") + ","+
				"'" + payParts[2].replace("'", "''") + "',"+
				"'" + payParts[3].trim().replace("'", "''") + "'"+
			")", false);
	}

	/**
	 * Installs both clients and settings before any load, because loadPayUrl runs right after and
	 * its first navigation must already pass through KSPayWebViewClient. Mixed content is refused,
	 * cookies including third-party ones are accepted, and pages may open windows and use DOM
	 * storage.
	 */
	private void configureWebView() {
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		webView.setWebViewClient(new KSPayWebViewClient());
		webView.setWebChromeClient(new KSPayChromeClient(this));

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(true); //자바스크립트 허용
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true); //줌 기능 허용
		settings.setSupportZoom(true);

		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
	}

	/**
	 * Used after a cancellation update; it reports RESULT_OK whatever the alert parts were.
	 */
	private void finishWithSuccess() {
		setResult(RESULT_OK);
		closeWebView();
	}

	/**
	 * Reads payParts at call time, so it reflects the last stored alert. A status other than O
	 * leaves the trimmed message in SmsState.bodyText and reports RESULT_CANCELED.
	 */
	private void finishWithResult() {
		if (payParts[0].equals("O")) {
			setResult(RESULT_OK);
		} else {
			SmsState.bodyText = payParts[3].trim();
			setResult(RESULT_CANCELED);
		}
		closeWebView();
	}

	@Override
	protected void onResult(int requestCode, String result) {
		// Codes match the second argument given to executeSql: 1 by insertPayInfo, 2 by
		// markPayCancelled. Any other code is ignored and the activity stays open.
		if (requestCode == 1) {
			finishWithResult();
		} else if (requestCode == 2) {
			finishWithSuccess();
		}
	}

	// 앱 호출
	public boolean callApp(String url) {
		Intent intent;
		// Every URL is first parsed as an intent URI. A syntax error returns false before any
		// branch, so shouldOverrideUrlLoading reports it unhandled and the WebView tries to load
		// it itself.
		try {
            Log.e("LOG.. callApp ==>", url);
			
			intent = Intent.parseUri( url , Intent.URI_INTENT_SCHEME );
            Log.e("LOG.. get Scheme ==>", String.valueOf(intent.getScheme()) );
            Log.e("LOG.. get Scheme ==>", String.valueOf(intent.getDataString()) );
		} catch (URISyntaxException ex) {
            Log.e("LOG.. Browser", "Bad URI " + url + ":" + ex.getMessage());
			return false;
		}
		try {
			// This scheme is rebuilt from only its srCode query value. If starting it throws, the
			// matching app's store page is opened instead. True is returned in both cases, so the
			// WebView never loads the URL.
			if (url.contains("kb-acp")) {
                Log.e("LOG..kb-acp ==>", url);
				try {
					String srCode = Uri.parse(url).getQueryParameter("srCode");
					Intent kbIntent = new Intent(Intent.ACTION_VIEW);
					kbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					kbIntent.setData(Uri.parse("kb-acp://pay?srCode="+srCode+"&kb-acp://"));
					startActivity( kbIntent );
				} catch (Exception e ){
					e.printStackTrace();
					try {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						marketIntent.setData(Uri.parse("market://details?id=com.kbcard.kbkookmincard"));
						startActivity( marketIntent );
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				return true;
			} else if(url.startsWith("intent")) {
                Log.e("LOG.. intent ==>", url);
				
				// 앱이 설치되어 있지 않을 경우
				ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
				// No installed activity resolves the intent. In that case the store search for its
				// package is opened, or nothing happens when the intent names no package. True is
				// returned either way.
				if (resolveInfo == null) {
					String packageName = intent.getPackage();
                    Log.e("LOG.. packagename  ==>", String.valueOf(packageName));
					if (packageName != null) {
						Uri uri = Uri.parse("market://search?q=pname:" + packageName);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
						return true;
					}
					return true;
				} else {
                    Log.e("LOG.. intent2 ==>", url);
					
					// Adding the browsable category and clearing any component named in the URI
					// means the target is chosen by intent filters that accept browsable links.
					// startActivityIfNeeded with -1 asks for no result, and a missing activity
					// returns false.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					try{
						startActivityIfNeeded(intent, -1);
						return true;
					} catch (ActivityNotFoundException ex) {
						return false;
					}
				}
			} else {
                Log.e("LOG.. callApp url ==>", url);
				
				// Any other scheme gets a plain VIEW intent on the raw URL; an exception from
				// startActivity falls to the outer catch and returns false.
				Uri bankUrl = Uri.parse(url);
				Intent bankIntent = new Intent(Intent.ACTION_VIEW, bankUrl);
				startActivity(bankIntent);
				return true;
			}
		} catch (Exception e) {
            Log.e("LOG.. Exception ==>", String.valueOf(e.getMessage()));
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Left empty, so the back key neither leaves the activity nor steps back in the WebView; the
	 * flow ends through an alert or prev_pressed.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_pay);

		titleView = findViewById(R.id.tv_title);
		titleView.setText(SmsState.selectedPhone);

		prevButton = findViewById(R.id.iv_prev);
		// The back arrow starts hidden, so the usual way out is the page's result alert.
		prevButton.setVisibility(View.INVISIBLE);

		// setupWebView must precede loadPayUrl so the clients and settings apply to the first
		// request.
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

 	public void loadPayUrl() {
		// An empty pay URL loads nothing and leaves a blank view open.
		if (SmsState.groupName.equals(""))
			return;
		if ( SmsState.selectedName.isEmpty() ) {
			webView.loadUrl(SmsState.groupName);
		} else {
			// A non-empty SmsState.selectedName becomes the POST body, encoded by getBytes() with
			// the platform default charset.
			webView.postUrl(SmsState.groupName, SmsState.selectedName.getBytes());
		}
	}


 	public void prev_pressed(View v) {
		closeWebView();
	}

	public void setupWebView() {
		configureWebView();
	}

	/**
	 * Assigned in onCreate; the clients below use it, so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Last URL reported by onPageStarted.
	 */
	String currentUrl;
	/**
	 * Fields of the latest alert split on |. They are shared between onJsAlert and the SQL
	 * completion path, so a later alert replaces what finishWithResult will read.
	 */
	String[] payParts;

	//
	//	WebViewClient
	//
	class KSPayWebViewClient extends WebViewClient {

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

			// Result URLs are checked first, so they always load inside this view whatever scheme
			// they use.
			if (url.contains("pay_result")) {
				webView.loadUrl(url);
				return true;
			}

			// ispmobile is launched with this app's package as the browser application id. Without
			// a handler, that app's download page opens instead. The URL is reported handled
			// either way.
			if(url.startsWith("ispmobile") ) {
                Log.e("LOG..ISP URL ==>", url);
				Uri permitUrl = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, permitUrl);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				try {
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException e) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
					startActivity(intent2);
				}
				return true;
			} else if (url.contains("market://") || url.endsWith(".apk")
					|| url.contains("http://market.android.com") || url.contains("vguard")
					|| url.contains("v3mobile") || url.contains("ansimclick")
					|| url.contains("smhyundaiansimclick://")

					|| url.contains("smshinhanansimclick://")
					|| url.contains("smshinhancardusim://")
					|| url.contains("hanaansim://")

					|| url.contains("citiansimmobilevaccine://")
					|| url.contains("droidxantivirus")
					|| url.contains("market://details?id=com.shcard.smartpay")
					|| url.contains("shinhan-sr-ansimclick://")
					|| url.contains("lottesmartpay")
					|| url.contains("com.ahnlab.v3mobileplus") || url.contains("v3mobile")
					|| url.contains("mvaccine")
					|| url.contains("http://m.ahnlab.com/kr/site/download")
					|| url.contains("com.lotte.lottesmartpay")
					|| url.contains("com.lcacApp")
					|| url.contains("lotteappcard://")
					|| url.contains("eftpay")
					|| url.contains("cloudpay")

					) {
                // Store links, .apk downloads and the listed app markers are matched anywhere in
                // the URL by substring and handed to callApp.
                Log.e("LOG.. app URL ==>", url);
				return callApp(url);
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
                Log.e("LOG.. http URL ==>", url);
				// Web pages are loaded here in the same view; returning true only stops WebView
				// from loading them a second time.
				view.loadUrl(url);
				return (true);
			} else if (url.startsWith("smartxpay-transfer://") ) {
				// Without a handler for this transfer scheme, its app's store page is opened; the
				// URL counts as handled either way.
				Uri permitUrl = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, permitUrl);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				try {
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException e) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
					startActivity(intent2);

				}
				return true;
			} else if (url.startsWith("smartxpay-transfer://") ) {
				Uri permitUrl = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, permitUrl);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				try {
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException e) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
					startActivity(intent2);
				}
				return true;
			} else if (url.startsWith("lguthepay")) {
				// This scheme gets a plain VIEW intent without the browsable category or
				// application id, and falls back to its store page.
				Uri permitUrl = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, permitUrl);
				try {
					startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException e) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
					startActivity(intent2);
				}
				return true;
			} else {
                // Anything unmatched, intent: URLs included, goes through callApp.
                Log.e("LOG.. else url ==>", url);
				return callApp(url);
			}
		}
	}

	//
	//	WebChromeClient
	//
	class KSPayChromeClient extends WebChromeClient {

		private Activity activity;

		public KSPayChromeClient(Activity activity) {
			this.activity = activity;
		}


		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

			payReceived = true;
			// The alert text is split on |. A four-part message such as O|T1|A2|ok from the pay
			// page's origin is a payment result, and part 0 equal to O means success.
			payParts = message.split("\\|");
			if (payParts.length == 4 && isPayOrigin(url)) {		// 결제 화면에서 온 결제 정보가 있는경우
				if (!isCancelUrl()) {	// 일반 결제
					insertPayInfo();
				} else {	// 취소화면인 경우
					// On the cancel screen, a successful result marks the stored payment
					// cancelled. A failed one finishes at once with RESULT_CANCELED and its
					// message.
					if (payParts[0].equals("O")) {
						markPayCancelled();
					} else {
						finishWithResult();
					}
				}
			} else if (message.equals("cancel")) {
				// A bare cancel alert closes without setting a result, so the caller sees
				// RESULT_CANCELED, the activity default.
				closeWebView();
           	} else {
				// Any other alert, including four-part text from another origin, is only shown as
				// a toast.
				Toast.makeText(getApplicationContext(), "message :  " + message, Toast.LENGTH_SHORT).show();
			}

			// Confirmed immediately, before the SQL work finishes, so the page's script continues;
			// returning true suppresses WebView's own alert dialog.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Confirm dialogs are shown natively and cannot be dismissed, so the page's script
			// always receives either confirm or cancel.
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
}
