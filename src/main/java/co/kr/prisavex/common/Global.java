/*
 * Application subclass that installs one process-wide Picasso instance at startup and keeps a
 * static foreground flag that other code toggles.
 */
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
    // The background service is resumed only when a main activity is registered. With no activity,
    // just the flag changes.
    if (act != null) {
      act.onAppForeground();
      BackgroundService sender = SmsState.backgroundService;
      if (sender != null) {
        sender.resume();
      }
    }
  }

  public static boolean isForeground() {
    return foreground;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Picasso.Builder builder = new Picasso.Builder(this);
    // Caps the image download cache at 0x7fffffff bytes, the largest int value.
    builder.downloader(new OkHttp3Downloader(this, 0x7fffffffL));
    Picasso picasso = builder.build();
    picasso.setIndicatorsEnabled(true);
    picasso.setLoggingEnabled(true);
    Picasso.setSingletonInstance(picasso);
  }
}
