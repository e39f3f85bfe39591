/*
 * Shows a charge screen where the user either picks one of four plans or builds up a point amount,
 * and then pays through a web payment screen. onCreate fills the labels from shared SmsState
 * values and calls refreshData(true), which sends a select query through ServerRequest. onResult
 * passes the JSON reply to parsePriceTable, which stores the price and count tiers in SmsState and
 * redraws through refreshData(false). The plan and amount buttons write the static chargeAmount
 * and payPlan. ok_pressed asks for a payment method, and startPayment puts everything into
 * SmsState before opening WebActivityKSPay with request code 9000, whose outcome onActivityResult
 * handles.
 */
package co.kr.prisavex.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import co.kr.prisavex.plssend.R;

import app.media.SmsState;
import app.media.Utils;

import app.info.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivity extends BaseActivity
{
	/**
	 * Both arrays have eight slots, but onCreate fills only indices 0 to 3 and every loop here
	 * stops at 4, so only those four slots are ever read.
	 */
	TextView[]		amountViews = new TextView[8];
	RadioButton[]	planButtons = new RadioButton[8];

	TextView		amountView;
	TextView		titleView;
	TextView		pointView;
	TextView		accountHelpView;
	Button			okButton;
	
	String			payMethod = "";
	
	/**
	 * These are static, so every instance shares them; onCreate resets only chargeAmount, so
	 * payPlan and orderId keep the values from an earlier visit.
	 */
	public static String payPlan = "";
	public static String orderId = "";
	public static int chargeAmount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

		amountViews[0] = findViewById(R.id.tv_1);
		amountViews[1] = findViewById(R.id.tv_2);
		amountViews[2] = findViewById(R.id.tv_3);
		amountViews[3] = findViewById(R.id.tv_4);

		planButtons[0] = findViewById(R.id.rb_1);
		planButtons[1] = findViewById(R.id.rb_2);
		planButtons[2] = findViewById(R.id.rb_3);
		planButtons[3] = findViewById(R.id.rb_4);

		amountView = findViewById(R.id.tv_amount);

		titleView = findViewById(R.id.tv_title);
		titleView.setText(resolveString(R.string.charge_title));

		pointView = findViewById(R.id.tv_charge_point);
		// The counts shown here come from SmsState before the server replies; showAmounts formats
		// the same string again after parsePriceTable has updated tierCounts.
		String pointMessage = String.format(resolveString(R.string.charge_point),
									Integer.valueOf(SmsState.tierCounts[0]), Integer.valueOf(SmsState.tierCounts[1]),
									Integer.valueOf(SmsState.tierCounts[2]), Integer.valueOf(SmsState.tierCounts[3]));
		pointView.setText(pointMessage);

		accountHelpView = findViewById(R.id.tv_account_help);
		accountHelpView.setText(resolveString(R.string.account1) + "\n" + SmsState.accountInfo);

		okButton = findViewById(R.id.btn_ok);

		// Without this reset, amounts added on an earlier visit would carry over, because the
		// field is static.
		chargeAmount = 0;

		refreshData(true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void copy_pressed(View v)
	{
		String copyText = "12345678901";
		SmsState.copyToClipboard(copyText);
		Toast.makeText(this, "계좌번호 12345678901 복사되었습니다. 필요한 곳에 붙여넣기 하시면 됩니다.", Toast.LENGTH_LONG).show();
	}

	/**
	 * true fetches the price table and redraws only once onResult arrives; false redraws at once
	 * from what SmsState already holds.
	 */
	public void refreshData(boolean useRemoteData) // 셋팅 값에 대한 정보를 서버에서 처리할 준비를 했다.
	{
		if (useRemoteData)
		{
			queryPriceTable();
		}
		else
		{
			showAmounts();// 이미 현재 정보가 있는 상태로 변경
		}
	}

	private void queryPriceTable() // 서버에 요청해서 처리하는 것이다.
	{
		// The table name ends with SmsState.getPhoneSuffix(), and only the rows keyed price_buy
		// and points_buy are requested.
		String sendSql = "select key1, value1 "
					   + "from sms_global"+SmsState.getPhoneSuffix()+" "
					   + "where key1 in ('price_buy', 'points_buy')";
		// Request index 1 is the value onResult matches to send the reply to parsePriceTable.
		new ServerRequest().executeSelect(this, 1, sendSql, false);// 서비스 요청 응답
	}

	// ------------------------------------------------------
	// 공통 함수 사용 설정
	// ------------------------------------------------------
	@Override
	public void onResult(int requestIndex, String result) // 최종 응답된 처리 값
	{
		// Replies with any other index are ignored.
		if (requestIndex == 1) // 가격표 설정
		{
			parsePriceTable(result);
		}
	}

	public void showAmounts() // 전체적인 값에 대한 변경
	{
		for (int i = 0; i < 4; i++)
		{
			// Slot i of pointTiers feeds the label bound to tv_(i+1), formatted by
			// Utils.formatCount and followed by the won suffix.
			amountViews[i].setText(Utils.formatCount(SmsState.pointTiers[i])+"원");
		}
		pointView.setText(String.format(resolveString(R.string.charge_point), SmsState.tierCounts[0], // 불러온 points_buy 로 다시 표시
										SmsState.tierCounts[1], SmsState.tierCounts[2], SmsState.tierCounts[3]));
	}

	private void parsePriceTable(String result) // 기본값 설정 (4단계 설정 정보에 대한 사항을 처리)
	{
		try
		{
			// The reply must be an object holding a data array of rows, each with key1 and value1.
			JSONObject resultObj = new JSONObject(result);
			JSONArray array = resultObj.getJSONArray("data");
			if (array.length() > 0)
			{
				for (int i = 0; i < array.length(); i++) 
				{
					JSONObject obj = array.getJSONObject(i);
					String key = Utils.getJsonString(obj, "key1");
					String val = Utils.getJsonString(obj, "value1");// 전부다 데이터를 읽어 온다.
					if (key.equals("price_buy"))
					{
						// 기본적으로 상위 4개만 사용하면 된다. (가격 설정값)
						String[] items = val.split(",");
						// value1 is a comma-separated list, and item j goes to slot j; for example
						// "10000,30000,50000,90000" sets pointTiers[0] to pointTiers[3]. Any
						// exception for an item is swallowed, so that slot keeps its old value.
						for (int j = 0; j < items.length; j++)
						{
							try
							{
								SmsState.pointTiers[j] = Integer.parseInt(items[j]);
							}
							catch (Exception E)
							{
							}
						}
					}
					else if (key.equals("points_buy"))
					{
						String[] items = val.split(",");
						// Counts follow the same slot-by-slot scheme as prices.
						for (int j = 0; j < items.length; j++)
						{
							try
							{
								SmsState.tierCounts[j] = Integer.parseInt(items[j]);// 설정된 값으로 변경 가능
							}
							catch (Exception E)
							{
							}
						}
					}
				}
			}
		}
		catch (JSONException E)
		{
			// A malformed reply is only logged, and rows applied before the failure stay in
			// SmsState.
			E.printStackTrace();
		}

		// This runs whether or not parsing succeeded, so the screen always redraws from whatever
		// SmsState now holds.
		refreshData(false); // 사용된 값으로 처리
	}

	// ------------------------------------------------------
	// 기본 시작 사항 처리 변경
	// ------------------------------------------------------
	public void rb1_pressed(View v)
	{
		selectPlan(0);
	}

	public void rb2_pressed(View v)
	{
		selectPlan(1);
	}

	public void rb3_pressed(View v)
	{
		selectPlan(2);
	}

	public void rb4_pressed(View v)
	{
		selectPlan(3);
	}

	private void selectPlan(int idx) // 버튼의 위치에 따라 변경
	{
		// lastState stores the plan index 0 to 3, while the amount buttons and clear set it to 9,
		// so it tells a plan choice apart from a point purchase.
		SmsState.lastState = idx;

		// Picking a plan replaces chargeAmount with that tier's price instead of adding to it, and
		// amountView is not updated here.
		chargeAmount = SmsState.pointTiers[idx];
		switch (idx)
		{
			case 0:	payPlan = "monthly1"; break;
			case 1:	payPlan = "monthly3"; break;
			case 2:	payPlan = "monthly6"; break;
			case 3:	payPlan = "monthly12"; break;
		}
		// The buttons are checked by hand so that only the chosen one stays checked.
		for (int k = 0; k < 4; k++)
		{
			planButtons[k].setChecked((idx == k)); // 기본적으로 해당 항목을 선택이 가능하다.
		}
	}
	
	public void w10000_pressed(View v)
	{
		SmsState.lastState = 9;
		// The amount is a running total: pressing 10000 twice and then 50000 gives 70000. The
		// press also switches payPlan to points, even if a plan was picked before.
		chargeAmount += 10000;
		payPlan = "points";
		amountView.setText(Utils.formatCount(chargeAmount)+"원");
	}

	public void w50000_pressed(View v)
	{
		SmsState.lastState = 9;
		chargeAmount += 50000;
		payPlan = "points";
		amountView.setText(Utils.formatCount(chargeAmount)+"원");
	}

	public void w100000_pressed(View v)
	{
		SmsState.lastState = 9;
		chargeAmount += 100000;
		payPlan = "points";
		amountView.setText(Utils.formatCount(chargeAmount)+"원");
	}

	public void clear_pressed(View v)
	{
		// Only the amount is reset; payPlan keeps its last value.
		chargeAmount = 0;
		SmsState.lastState = 9;
		amountView.setText(Utils.formatCount(chargeAmount)+"원");
	}

	// ------------------------------------------------------
	// 결제 방식 설정
	// ------------------------------------------------------
	public void ok_pressed(View v)
	{
		// Zero means nothing has been chosen yet, so the press is ignored.
		if (chargeAmount == 0) 
		{
			return;
		}
		// When SmsState.isVisible is set, only a kspay confirmation is offered; otherwise the user
		// chooses between card and phone.
		if (SmsState.isVisible)
		{
			askKSLimitedPay();
		}
		else
		{
			askPayMethod();
		}
	}

	public void prev_pressed(View v)
	{
		finish();
	}

	public void sms_pressed(View v)
	{
		openSmsComposer("01000000000");// message send
	}

	public void consult_pressed(View v)
	{
		dialPhone("01000000000");// phone call
	}

	// ------------------------------------------------------
	// 결제 방식 선택
	// ------------------------------------------------------
	private void askKSLimitedPay()
	{
		String message = String.format(resolveString(R.string.ask_pay_kspay), Utils.formatCount(chargeAmount));
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		// payMethod must be set before startPayment, because startPayment copies it into the
		// request string.
		builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{ 
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				payMethod = "kspay";
				startPayment();// 이곳에서 결제에 대한 창을 연다.
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 사용 안함.
			}
		}).show();
	}

	private void askPayMethod()
	{
		String message = String.format(resolveString(R.string.ask_pay_method), Utils.formatCount(chargeAmount));
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		// The positive and negative buttons map to card and phone, and the neutral button cancels
		// without paying.
		builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.pay_method_card, new DialogInterface.OnClickListener()
		{ 
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				payMethod = "card";
				startPayment();// 이곳에서 결제에 대한 창을 연다.
			}
		}).setNegativeButton(R.string.pay_method_phone, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				payMethod = "phone";
				startPayment();
			}
		}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 사용 안함.
			}
		}).show();
	}
	
	// ------------------------------------------------------
	// 전송관련 설정
	// ------------------------------------------------------
	private void openSmsComposer(String number)
	{
		// An sms: URI with ACTION_SENDTO opens a messaging app addressed to the number with an
		// empty body.
		Uri uri = Uri.parse("sms:"+number);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", "");
		startActivity(it);
	}
	
	private void dialPhone(String phoneNumber) // Dialer
	{
		// ACTION_DIAL only fills in the dialer; the user still has to place the call.
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		startActivity(dialIntent);
	}
	
	private String resolveString(int id)
	{
		return getResources().getString(id);
	}
	
	// ------------------------------------------------------
	// Card Pay Process
	// ------------------------------------------------------

	public void startPayment()
	{
		// A new order id is built on every attempt, so a retry after a failure does not reuse the
		// old one.
		orderId = buildOrderId();// 구매번호에 대한 사항 코딩	
		// The page URL, form parameters and title go to WebActivityKSPay through SmsState fields
		// rather than intent extras. The parameters look like
		// merchant_uid=<id>&amount=70000&plan=points&method=card.
		SmsState.groupName = Utils.getServerUrl() + "/pay/request.jsp";// 결제 화면 주소, 보낼 값, 제목
		SmsState.selectedName = "merchant_uid=" + orderId + "&amount=" + chargeAmount + "&plan=" + payPlan + "&method=" + payMethod;
		SmsState.selectedPhone = resolveString(R.string.charge_title);
		// bodyText is cleared so that onActivityResult shows a failure dialog only for a message
		// set during this payment.
		SmsState.bodyText = "";
		Intent i = new Intent(this, WebActivityKSPay.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// onActivityResult matches the same code, 9000.
		startActivityForResult(i, 9000);// request number
	}
	
	private String buildOrderId() // 결제 정보를 설정하는 부분
	{
		// 기본 항목에 대한 정보를 설정
		String prefix = "nhb";
		StringBuilder sb = new StringBuilder();
		// The id is "nhb", then the app code, then "_" with the phone from index 8, then "_" with
		// the current milliseconds.
		sb.append("_" + SmsState.accountInfo.phone.substring(8));
		sb.append("_" + Utils.currentMillis());
		return prefix + AppInfo.getAppCode() + sb.toString();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);
		if (reqCode == 9000)// 고정값 설정 (결제 관련)
		{
			// -1 is RESULT_OK, which this screen passes on to its caller before closing; 0 is
			// RESULT_CANCELED.
			if (resCode == -1)// 결과에 대한 사항 처리
			{
				setResult(-1);
				finish();
			}
			else if (resCode == 0)
			{
				// After a cancel, a dialog appears only if the payment screen left a message in
				// bodyText; a plain cancel closes silently.
				if (!SmsState.bodyText.isEmpty())
				{
					String alert = SmsState.bodyText;
					showPayFailure(alert);
				}
			}
		}
	}
	
	private void showPayFailure(String alert)
	{
		String message = "결제 실패 : " + alert;		
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{ 
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// 사용 안함.
			}
		}).show();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back behaves like the prev button and simply finishes the activity.
		prev_pressed(null);
	}
	
}
