/*
 * Routes a broadcast token to whichever screen constructed the receiver. For the reset screen, the
 * dialog that is open decides the meaning. A showing request-token dialog means the token
 * continues requestOtp, while an open help dialog means the payload carries a code and a reset
 * token that open the password form. Broadcasts without a token extra, or arriving when neither
 * dialog shows, are ignored.
 */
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
	/**
	 * Exactly one of the two owner fields is non-null, decided by the constructor used.
	 */
	final ForgotPassActivityV2 resetActivity;
	private final RegisterActivity registerActivity;

	TokenReceiver (ForgotPassActivityV2 activity) {
		this.resetActivity = activity;
		this.registerActivity = null;
	}

	TokenReceiver(RegisterActivity registerActivity) {
		this.resetActivity = null;
		this.registerActivity = registerActivity;
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		String token = intent.getStringExtra("token");
		if (token == null) {
			return;
		}

		if (this.registerActivity != null) {
			this.onRegisterReceive(token);
			return;
		}

		// Checked before the help dialog, so a pending request-token wait takes priority.
		if (this.resetActivity.progressDialog != null && this.resetActivity.progressDialog.isShowing()) {
			this.resetActivity.progressDialog.dismiss();
			this.resetActivity.runOnUiThread(() -> this.resetActivity.requestOtp(token));
			return;
		}

		if (this.resetActivity.helpDialog != null && this.resetActivity.helpDialog.isShowing()) {
			this.resetActivity.helpDialog.dismiss();

			// payload is base64 of "code:token"
			byte[] decoded = Base64.decode(token.getBytes(), Base64.DEFAULT);
			String data = new String(decoded);
			String[] split = data.split(":");
			// Anything other than exactly one colon is dropped; "c:t" yields code c and token t,
			// passed as showPasswordReset(token, code).
			if (split.length == 2) {
				this.resetActivity.runOnUiThread(() -> this.resetActivity.showPasswordReset(split[1], split[0]));
			}
		}
	}

	private void onRegisterReceive (String token) {
		if (registerActivity.whatsAppDialog != null && registerActivity.whatsAppDialog.isShowing()) {
			registerActivity.whatsAppDialog.dismiss();
			// payload is Base64 of "code:token"
			String data = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
			String[] split = data.split(":");
			// Each break skips the verifyOtp call, when the payload is malformed or the phone
			// input is not available.
			verify:
			{
				if (split.length != 2) {
					break verify;
				}
				if (registerActivity.phoneInput == null || registerActivity.phoneInput.getText() == null) {
					break verify;
				}

				// The phone number is read at run time on the UI thread, and the decoded parts are
				// passed in token-then-code order.
				registerActivity.runOnUiThread(() -> registerActivity.verifyOtp("whatsapp", registerActivity.phoneInput.getText().toString(), split[1], split[0]));
			}
		}
	}
}
