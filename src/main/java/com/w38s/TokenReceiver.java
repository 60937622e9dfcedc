package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

class TokenReceiver extends BroadcastReceiver {
	final ForgotPassActivityV2 owner;

	TokenReceiver (ForgotPassActivityV2 activity) {
		this.owner = activity;
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		String token = intent.getStringExtra("token");
		if (token == null) {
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
}
