/*
 * Handles the server's answer to a PIN check started from the startup screen's PIN entry. The
 * loading dialog passed in is dismissed first on every outcome, so the caller only needs to show
 * it. An accepted PIN switches the startup screen to its progress state and starts the startup
 * data load. A rejected PIN flashes the OTP field red and shows the server's message for a short
 * time.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import dialogs.LoadingDialog;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.OtpView;

import utils.ApiClient;
import utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

class PinValidationCallback implements ApiClient.ApiCallback {

    final StartupActivity startup;
    final LoadingDialog dialog;
    final OtpView otpView;

    PinValidationCallback(StartupActivity startup, LoadingDialog dialog, OtpView otpView) {
        this.startup = startup;
        this.dialog = dialog;
        this.otpView = otpView;
    }

    @Override
    public void onError(String msg) {
        dialog.dismiss();
        // Clears the entered digits so the next attempt starts from an empty field.
        otpView.setText("");
        Toaster.make(startup.activity, msg, Toast.LENGTH_SHORT, Toaster.ERROR).show();
    }

    @Override
    public void onSuccess(String response) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            // A success flag of true hands over to loadWhenLaidOut, which waits for the root
            // layout's size before requesting data.
            if (json.getBoolean("success")) {
                startup.progressBar.setVisibility(View.VISIBLE);
                startup.splashLayout.setVisibility(View.GONE);
                startup.pinLayout.setVisibility(View.GONE);
                startup.loadWhenLaidOut();
            } else {
                TextView privateCode = startup.findViewById(R.id.private_code);

                // Red text and the focus background mark the wrong entry. The delayed task below
                // empties the field and restores the normal colour and background after 500 ms.
                otpView.setTextColor(startup.getResources().getColor(android.R.color.holo_red_dark));
                otpView.setItemBackground(ContextCompat.getDrawable(startup, R.drawable.otp_layout_background_focus));

                new Handler().postDelayed(() -> {
                    otpView.setText("");
                    otpView.setTextColor(startup.getResources().getColor(R.color.body_text));
                    otpView.setItemBackground(ContextCompat.getDrawable(startup, R.drawable.otp_layout_background));
                }, 500);

                // The message view shows the server's text and hides again after 1500 ms, so it
                // stays up longer than the 500 ms reset of the field.
                privateCode.setText(json.getString("message"));
                privateCode.setVisibility(View.VISIBLE);
                privateCode.startAnimation(AnimationUtils.loadAnimation(startup, R.anim.shake));
                new Handler().postDelayed(() -> {
                    privateCode.clearAnimation();
                    privateCode.setVisibility(View.GONE);
                }, 1500);
            }
        } catch (JSONException e) {
            // Also reached when the success or message key is absent, because org.json's
            // getBoolean and getString throw for a missing key.
            otpView.setText("");
            Toaster.make(startup.activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
        }
    }
}
