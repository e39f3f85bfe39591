/*
 * Reopens the main activity from broadcasts. After device boot it marks the network ready and
 * launches only when the stored auto-run flag is "1", after a three-second wait. For any other
 * intent it reads the "reserve_type" extra and launches for "1" or "3".
 */
package co.kr.prisavex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import co.kr.prisavex.main.MainActivity;

import app.media.SmsState;

public class AlarmReceiver extends BroadcastReceiver {

  Bundle extras = null;

  public AlarmReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SmsState.setAppContext(context);

    extras = null;

    if (Intent.ACTION_BOOT_COMPLETED.equals((intent.getAction()))) {
      SmsState.isNetworkReady = true;

      SharedPreferences pref = context.getSharedPreferences("Check_shared", 0);

      // 자동실행 설정이 켜져 있으면 메인 화면 실행
      String isauto = pref.getString("", "0");
      if(isauto.equals("1")) {
        SystemClock.sleep(3000);
        startMainActivity(context);
      }
      return;
    }

    try {
      extras = intent.getExtras();
      if (extras == null) return;
      String reserveType = extras.getString("reserve_type");
      SmsState.logDebug("AlarmReceiver", "message="+reserveType);

      // Type "3" first copies SmsState.smsSentToday into mmsSentToday, then launches exactly like
      // "1". Any other value returns without launching.
      if (reserveType.equals("3")) {
        SmsState.mmsSentToday = SmsState.smsSentToday;
      } else if (!reserveType.equals("1")) {
        return;
      }

      startMainActivity(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void startMainActivity(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity and has no
    // task to start into.
    intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
