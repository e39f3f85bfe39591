package co.kr.prisavex.common;

import android.app.Application;

import co.kr.prisavex.main.MainActivity;

import com.squareup.picasso.Picasso;

import image.ImageDownloader;

import app.media.SmsState;

import service.BackgroundService;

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
      BackgroundService user = SmsState.currentUser;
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
    b.b(new ImageDownloader(this, 0x7fffffffL));
    Picasso p = b.build();
    p.m(true);
    p.n(true);
    Picasso.setSingletonInstance(p);
  }
}
