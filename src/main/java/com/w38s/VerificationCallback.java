/*
 * Handles the server's answer to a phone verification request made by PhoneVerificationActivity,
 * reading and updating that activity's progress dialog, OTP view and error text. A successful
 * reply shows the server message and triggers the activity's back handling. A rejected code
 * flashes the OTP boxes red and clears them after 500 ms, while the server's message shakes in the
 * error view for 1500 ms.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import checkout.ToastHelper;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import utils.ApiClient;
import utils.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class VerificationCallback implements ApiClient.ApiCallback {

  /**
   * Activity whose progressDialog, otpView and errorView this callback reads and updates; the
   * dialog must exist before the request is sent.
   */
  final PhoneVerificationActivity phoneActivity;

  VerificationCallback(PhoneVerificationActivity activity) {
    phoneActivity = activity;
  }

  @Override
  public void onError(String message) {
    // Dismissed first in both callbacks, so the loading state ends whether or not the reply can be
    // parsed.
    phoneActivity.progressDialog.dismiss();
    ToastHelper.show(phoneActivity.activity, message, false);
  }

  @Override
  public void onSuccess(String response) {
    phoneActivity.progressDialog.dismiss();
    try {

      JSONObject responseObj = new JSONObject(response);
      boolean success = responseObj.getBoolean("success");

      if (success) {
        Toaster.make(phoneActivity.activity, responseObj.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
        // Goes through the back dispatcher, so any back callbacks registered by the activity run
        // instead of calling finish directly.
        phoneActivity.getOnBackPressedDispatcher().onBackPressed();

      } else {
        phoneActivity.otpView.setTextColor(phoneActivity.getResources().getColor(android.R.color.holo_red_dark));
        phoneActivity.otpView.setItemBackground(ContextCompat.getDrawable(phoneActivity.activity, R.drawable.otp_layout_background_focus));
        // Resets the field 500 ms after the red flash so the user can type a new code.
        new Handler().postDelayed(() -> {
          phoneActivity.otpView.setText("");
          phoneActivity.otpView.setTextColor(phoneActivity.getResources().getColor(R.color.body_text));
          phoneActivity.otpView.setItemBackground(ContextCompat.getDrawable(phoneActivity.activity, R.drawable.otp_layout_background));
        }, 500);
        // The error view shows the server's own rejection text.
        phoneActivity.errorView.setText(responseObj.getString("message"));
        phoneActivity.errorView.setVisibility(View.VISIBLE);
        Animation animShake = AnimationUtils.loadAnimation(phoneActivity.activity, R.anim.shake);
        phoneActivity.errorView.startAnimation(animShake);
        new Handler().postDelayed(() -> {
          phoneActivity.errorView.clearAnimation();
          phoneActivity.errorView.setVisibility(View.GONE);
        }, 1500);
      }

    } catch (JSONException e) {
      // A malformed reply shows the parser's message; Objects.requireNonNull throws if that
      // message is null.
      ToastHelper.show(phoneActivity.activity, Objects.requireNonNull(e.getMessage()), false);
    }
  }
}
