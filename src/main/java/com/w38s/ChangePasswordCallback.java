/*
 * Handles the server's reply to a change_password request sent from the password reset screen. The
 * loading dialog is dismissed first in every case. On success the callback stores the returned
 * username and token, clears the PIN and fingerprint preferences, unregisters the screen's token
 * receiver and restarts the app at StartupActivity. Otherwise it toasts the server message or the
 * JSON parse error.
 */
package com.w38s;

import dialogs.LoadingDialog;

import checkout.ToastHelper;

import android.content.Intent;
import android.widget.Toast;

import utils.ApiClient;
import utils.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePasswordCallback implements ApiClient.ApiCallback {
	final ForgotPassActivityV2 screen;
	final LoadingDialog loadingDialog;

	ChangePasswordCallback (ForgotPassActivityV2 screen, LoadingDialog loadingDialog) {
		this.screen = screen;
		this.loadingDialog = loadingDialog;
	}

	@Override
	public void onError (String response) {
		// Dismissing before the null check closes the dialog for every error, even a null
		// response, which shows no toast.
		this.loadingDialog.dismiss();
		if (response != null) {
			ToastHelper.show(this.screen.activity, response, false);
		}
	}

	@Override
	public void onSuccess (String response) {
		this.loadingDialog.dismiss();
		try {
			JSONObject jRes = new JSONObject(response);
			// A missing success key makes getBoolean throw, so the reply ends in the catch toast
			// rather than a silent no-op.
			if (jRes.getBoolean("success")) {
				Toaster.make(this.screen.activity, this.screen.getString(R.string.password_changed_successfully), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
				// The app PIN and fingerprint settings are removed before the new username and
				// token are saved, so they do not carry over into the new session.
				this.screen.prefs.getPrefs().edit().remove("pref_use_pin_app").remove("pref_fingerprint").apply();
				this.screen.prefs.saveUsername(jRes.getJSONObject("results").getString("username"));
				this.screen.prefs.saveToken(jRes.getJSONObject("results").getString("token"));
				this.screen.prefs.setReferrer("");
				// Nulling the field after unregistering makes onDestroy's null check skip it, so
				// the same receiver is not unregistered twice.
				if (this.screen.tokenReceiver != null) {
					this.screen.unregisterReceiver(this.screen.tokenReceiver);
					this.screen.tokenReceiver = null;
				}
				this.screen.startActivity(new Intent(this.screen.activity, StartupActivity.class));
				this.screen.finish();
			} else {
				ToastHelper.show(this.screen.activity, jRes.getString("message"), false);
			}
		} catch (JSONException e) {
			ToastHelper.show(this.screen.activity, Objects.requireNonNull(e.getMessage()), false);
		}
	}
}
