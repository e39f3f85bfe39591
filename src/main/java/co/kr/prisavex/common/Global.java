package co.kr.prisavex.common;

import android.app.Application;

import co.kr.prisavex.main.MainActivity;

import com.squareup.picasso.Picasso;

import com.squareup.picasso.OkHttp3Downloader;

import app.media.SmsState;

import app.service.BackgroundService;

public class Global extends Application {

  private static boolean foreground;

  public static void onBackground() {
    foreground = false;
  }

  public static void onForeground() {
    foreground = true;
    MainActivity act = SmsState.mainActivity;
    if (act != null) {
      act.onAppForeground();
      BackgroundService user = SmsState.backgroundService;
      if (user != null) {
        user.resume();
      }
    }
  }

  public static boolean isForeground() {
    return foreground;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Picasso.Builder b = new Picasso.Builder(this);
    b.downloader(new OkHttp3Downloader(this, 0x7fffffffL));
    Picasso p = b.build();
    p.setIndicatorsEnabled(true);
    p.setLoggingEnabled(true);
    Picasso.setSingletonInstance(p);
  }
}
