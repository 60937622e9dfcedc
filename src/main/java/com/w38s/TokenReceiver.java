package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

/**
 * Receives the pushed "com.w38s.TOKEN_RECEIVER" broadcast for its owner: the password reset
 * screen, or the registration screen's WhatsApp help-center flow (which passes the code to
 * verifyOtp).
 */
class TokenReceiver extends BroadcastReceiver {
	final ForgotPassActivityV2 owner;
	private final RegisterActivity activity;

	TokenReceiver (ForgotPassActivityV2 activity) {
		this.owner = activity;
		this.activity = null;
	}

	TokenReceiver(RegisterActivity registerActivity) {
		this.owner = null;
		this.activity = registerActivity;
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		String token = intent.getStringExtra("token");
		if (token == null) {
			return;
		}

		if (this.activity != null) {
			this.onRegisterReceive(token);
			return;
		}

		// A showing progress dialog means request-token is waiting, and the value is that token.
		if (this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
			this.owner.progressDialog.dismiss();
			this.owner.runOnUiThread(() -> this.owner.requestOtp(token));
			return;
		}

		if (this.owner.helpDialog != null && this.owner.helpDialog.isShowing()) {
			this.owner.helpDialog.dismiss();

			// payload is base64 of "code:token"
			byte[] decode = Base64.decode(token.getBytes(), Base64.DEFAULT);
			String base64 = new String(decode);
			String[] explode = base64.split(":");
			if (explode.length == 2) {
				this.owner.runOnUiThread(() -> this.owner.showPasswordReset(explode[1], explode[0]));
			}
		}
	}

	private void onRegisterReceive (String token) {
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
