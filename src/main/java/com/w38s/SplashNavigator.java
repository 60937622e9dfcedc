/*
 * Moves from the startup screen to the home screen once the splash image step ends. A skip goes
 * straight to home. A loaded image is shown full screen with a 300 ms fade-in, and home opens
 * after the configured number of seconds. Both paths clear the task, so going back does not return
 * to startup.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

class SplashNavigator implements StartupActivity.SplashCallback {

    final StartupActivity startup;

    SplashNavigator(StartupActivity startup) {
        this.startup = startup;
    }

    @Override
    public void onSkip() {
        startup.finish();
        startup.startActivity(new Intent(startup.activity, HomeActivity.class)
                .putExtra("startup", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int timeoutSeconds, long expiry) {
        startup.splashImage.setImageBitmap(bitmap);
        startup.splashLayout.setBackgroundColor(startup.getResources().getColor(R.color.body_text));
        startup.splashLayout.setVisibility(View.VISIBLE);
        startup.splashImage.animate()
                .setDuration(300)
                .alpha(1)
                .start();

        startup.progressBar.setVisibility(View.GONE);
        startup.pinLayout.setVisibility(View.GONE);

        new Handler().postDelayed(() -> {
            startup.finish();
            startup.startActivity(new Intent(startup.activity, HomeActivity.class)
                    .putExtra("startup", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }, (long) timeoutSeconds * 1000);
    }
}
