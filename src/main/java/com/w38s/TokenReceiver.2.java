package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

/**
 * Receives the code from the WhatsApp help-center flow and passes it to verifyOtp.
 */
class TokenReceiver extends BroadcastReceiver {
    private final RegisterActivity activity;

    TokenReceiver(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token == null) return;
        // Acts only while the help-center dialog is showing.
        if (activity.whatsAppDialog != null && activity.whatsAppDialog.isShowing()) {
            activity.whatsAppDialog.dismiss();
            // payload is Base64 of "code:token"
            String data = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
            String[] split = data.split(":");
            verify:
            {
                // Needs exactly one colon: "12345:abc" gives code 12345 and token abc.
                if (split.length != 2) {
                    break verify;
                }
                if (activity.phoneInput == null || activity.phoneInput.getText() == null) {
                    break verify;
                }

                // verifyOtp touches views, so it runs on the UI thread.
                activity.runOnUiThread(() -> activity.verifyOtp("whatsapp", activity.phoneInput.getText().toString(), split[1], split[0]));
            }
        }
    }
}
