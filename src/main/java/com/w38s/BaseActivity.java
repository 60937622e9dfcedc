/*
 * Gives every subclassed activity a shared setup: fonts injected through ViewPump and Calligraphy,
 * a day/night mode chosen from the stored theme id, and, for activities not in the exempt list, a
 * PIN lock. The lock uses a process-wide lifecycle observer: when the whole app stops, it stores
 * the time in seconds and registers a local receiver for "LOCK_SCREEN". When the app starts again
 * after more than 300 seconds and a PIN is stored, the observer broadcasts that action, and the
 * receiver opens PinActivity. The receiver is dropped after it fires, after a short absence, after
 * activity or permission results, and when the activity is destroyed.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.Session;

import ui.CustomTypefaceSpan;
import utils.LockScreenHelper;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Arrays;

public abstract class BaseActivity extends AppCompatActivity {

  /**
   * While this dialog is showing, a process stop is not recorded and no lock receiver is
   * registered, so returning to the app then never shows the PIN screen.
   */
  com.google.android.material.bottomsheet.BottomSheetDialog dialog;
  
  protected Context activity;

  protected DefaultLifecycleObserver lifecycleObserver;

  protected Session prefs;

  private Typeface typeface;

  BroadcastReceiver lockReceiver;

  LockScreenHelper lockScreenHelper;

  /**
   * Epoch seconds of the last recorded process stop; 0 means no stop is pending, and onStart
   * resets it to 0 once it has been checked.
   */
  long lastStopTime = 0;

  /**
   * Matched by exact class name, so a subclass of one of these activities is not exempt and still
   * gets the lock receiver.
   */
  String[] lockExemptActivities = { StartupActivity.class.getName(), LoginActivity.class.getName(), RegisterActivity.class.getName(), VerificationsActivity.class.getName(), ForgotPassActivity.class.getName(), ForgotPassActivityV2.class.getName(), ExitActivity.class.getName(), PinActivity.class.getName(), EmailVerificationActivity.class.getName(), PhoneVerificationActivity.class.getName() };


  /**
   * Observes ProcessLifecycleOwner rather than this activity, so onStart and onStop fire only when
   * the app as a whole enters or leaves the foreground, not on every switch between its own
   * activities.
   */
  private void registerLifecycleObserver() {
    lifecycleObserver = new DefaultLifecycleObserver() {
      @Override
      public void onDestroy(@NonNull LifecycleOwner owner) {

        // destroy observer
        if (lifecycleObserver != null) {
          ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);

          // remove broadcast receiver
          unregisterLockReceiver();
        }

      }

      @Override
      public void onStart(@NonNull LifecycleOwner owner) {

        // was previously stopped?
        if (lastStopTime != 0) {
          // Example: stopped at 1000 and started at 1301 gives 301, which is over 300, so the lock
          // runs; starting at 1300 gives exactly 300, which does not.
          long now = System.currentTimeMillis() / 1000;

          // app was in background for more than 5 minutes
          if ((now - lastStopTime) > 300) {
            lastStopTime = 0;

            // An empty PIN means no lock is set up, so the receiver registered at stop is removed
            // instead of fired.
            String pinCode = prefs.getPin();

            // display lock screen activity
            if (!pinCode.isEmpty())
              LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("LOCK_SCREEN").putExtra("pin", pinCode).putExtra("activity", activity.getClass().getName()));
            // remove broadcast receiver
            else
              unregisterLockReceiver();
          } else {
            // A short absence is over too, so its stop time no longer counts.
            lastStopTime = 0;
            unregisterLockReceiver();
          }
        }
      }

      @Override
      public void onStop(@NonNull LifecycleOwner owner) {

        if (dialog == null || !dialog.isShowing()) {
          lastStopTime = System.currentTimeMillis() / 1000;
          // Registered here so it is already listening when the next onStart sends the broadcast.
          LocalBroadcastManager.getInstance(activity).registerReceiver(lockReceiver, new IntentFilter("LOCK_SCREEN"));
        }
      }
    };
    ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
  }


  public void applyFontToMenuItem(MenuItem mi) {
    SpannableString mNewTitle = new SpannableString(mi.getTitle());
    // The span covers the whole title from 0 to its length, so the menu text is drawn with the
    // asset typeface.
    mNewTitle.setSpan(new CustomTypefaceSpan("", getTypeface()), 0, mNewTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    mi.setTitle(mNewTitle);
  }


  /**
   * Loaded lazily from the asset path named in R.string.typeface and then reused for this activity
   * instance.
   */
  public Typeface getTypeface() {
    if (typeface == null)
      typeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface));

    return typeface;
  }


  public void unregisterLockReceiver() {
    // Exempt activities never create a receiver, so the null check keeps them out of
    // LocalBroadcastManager.
    if (lockReceiver != null)
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(lockReceiver);
  }


  @Override
  protected void attachBaseContext(Context base) {
    // Wrapping the base context lets the ViewPump interceptors set up in onCreate act on every
    // view this activity inflates.
    Context context = ViewPumpContextWrapper.wrap(base);
    super.attachBaseContext(context);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // unregister lock receiver on activity result
    unregisterLockReceiver();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = this;
    prefs = Session.getInstance(this);

    // themeId 1 forces day only when the system is in night mode, and 2 forces night only when it
    // is in day mode. Example: night system with id 1 gives MODE_NIGHT_NO. Any other combination
    // follows the system, which already matches the choice.
    boolean isNight = ((getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    int themeId = prefs.getPrefs().getInt("app_theme_id", Session.defaultThemeId);
    if (isNight && themeId == 1)
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    else if (!isNight && themeId == 2)
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    else
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

    // Applies the mode just set to this activity without waiting for a recreation.
    getDelegate().applyDayNight();

    // setup typeface calligraphy
    ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath(getString(R.string.typefaceBold)).setFontAttrId(R.attr.fontPath).build())).build());

    // add pin lock broadcast receiver
    if (!Arrays.asList(lockExemptActivities).contains(activity.getClass().getName())) {
      lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Passes the PIN and the originating activity's class name on to PinActivity, then
          // stops listening until the next stop registers the receiver again.
          startActivity(new Intent(context, PinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("pin", intent.getStringExtra("pin")).putExtra("activity", intent.getStringExtra("activity")));
          unregisterLockReceiver();
        }
      };

      // The observer is only created for non-exempt activities, so lastStopTime and the receiver
      // stay unused in the exempt ones.
      registerLifecycleObserver();
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The process lifecycle never reports onDestroy, so its observer is cleaned up from here.
    if (lifecycleObserver != null)
      lifecycleObserver.onDestroy(this);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Same as onActivityResult: a lock receiver still registered when the permission result
    // arrives is removed, so it does not open PinActivity.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // unregister lock receiver on request permission result
    unregisterLockReceiver();
  }
}
