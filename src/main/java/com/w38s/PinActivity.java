/*
 * Blocks the app behind a PIN that arrives as the "pin" intent extra, and closes only after the
 * user types exactly that PIN. A wrong entry flashes the input red and clears it after 500 ms,
 * while an error chip shakes for 1500 ms. Back cannot leave the screen; it only brings the
 * keyboard back. The remaining ways out are the exit button and the logout button, which opens the
 * login screen after a confirmation.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

public class PinActivity extends BaseActivity {

  OtpView otpView;

  /**
   * Does not call super, so back never closes the lock screen; it refocuses the PIN field and
   * forces the soft keyboard open.
   */
  @Override
  public void onBackPressed() {
    if (otpView != null) {
      otpView.requestFocus();
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String pin = getIntent().getStringExtra("pin");
    // With no PIN to compare against, the screen closes at once before any layout is inflated.
    if (pin == null || pin.isEmpty()) {
      finish();
      return;
    }
    setContentView(R.layout.activity_pin);
    if (getSupportActionBar() != null) getSupportActionBar().hide();

    findViewById(R.id.background).setVisibility(View.VISIBLE);
    Chip errorHint = findViewById(R.id.chip);
    otpView = findViewById(R.id.otp_view);
    // The number of boxes equals the PIN length, so the completion listener fires only once
    // exactly that many characters are entered.
    otpView.setItemCount(pin.length());
    otpView.requestFocus();

    // On a match the keyboard is hidden and the activity finishes 200 ms later; the return keeps
    // the failure feedback below from running. Any other code counts as wrong.
    otpView.setOtpCompletionListener(code -> {
      if (code.equals(pin)) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
        new Handler().postDelayed(this::finish, 200);
        return;
      } else {
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background_focus));
      }
      // Restores the empty, normally coloured field 500 ms after the red flash, ready for a new
      // attempt.
      new Handler().postDelayed(() -> {
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.body_text));
        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background));
      }, 500);

      errorHint.setVisibility(View.VISIBLE);
      Animation animShake = AnimationUtils.loadAnimation(activity, R.anim.shake);
      errorHint.startAnimation(animShake);
      // The error chip stays visible and shaking for 1500 ms, which outlasts the 500 ms field
      // reset.
      new Handler().postDelayed(() -> {
        errorHint.clearAnimation();
        errorHint.setVisibility(View.GONE);
      }, 1500);
    });

    MaterialButton showPIN = findViewById(R.id.button_show_hide_password);
    showPIN.setOnClickListener(view -> {
      // The mode is taken from the button's current label. "Show" removes the masking character so
      // digits are visible; otherwise the mask is put back and the label returns to "show".
      if (showPIN.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
        otpView.setMaskingChar(null);

        showPIN.setText(R.string.hide);
      } else {
        otpView.setMaskingChar(String.valueOf((char) 0x25CF));
        showPIN.setText(R.string.show);
      }
    });

    // Leaves the whole app through ExitActivity instead of revealing the screen underneath.
    findViewById(R.id.button_exit).setOnClickListener(v -> ExitActivity.exitApp(activity));
    // Confirming opens the login screen but does not finish this activity.
    findViewById(R.id.button_logout).setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.session_expired)
        .setMessage(getString(R.string.are_you_sure_leave))
        .setPositiveButton(R.string.login, (dialog, which) -> startActivity(new Intent(activity, LoginActivity.class)))
        .setNegativeButton(R.string.cancel, (dialog, which) -> {
        })
        .show());

  }
}
