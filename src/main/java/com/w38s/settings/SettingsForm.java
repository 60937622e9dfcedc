/*
 * Static helpers shared by the password and transaction PIN screens. text and required build
 * per-field error strings, check puts them on the surrounding TextInputLayout, and send posts the
 * form behind a non-cancellable loading dialog. A true "success" from the server toasts its
 * message and finishes the screen. A refusal, an unreadable reply or a network error keeps the
 * screen open with a toast.
 */
package com.w38s.settings;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;

import checkout.ToastHelper;

import core.Session;

import dialogs.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.Toaster;

/**
 * What the change-password and transaction PIN screens share: errors on their fields, and the
 * request that closes the screen with the server's message.
 */
final class SettingsForm {

    private SettingsForm() {
    }

    static String text(TextInputEditText input) {
        // A null Editable reads as "", so callers never get null.
        return input.getText() != null ? input.getText().toString() : "";
    }

    /** Shows the error on the field (null clears it) and tells whether there was none. */
    static boolean check(TextInputEditText input, String error) {
        ((TextInputLayout) input.getParent().getParent()).setError(error);
        return error == null;
    }

    /** "{label} wajib diisi" for an empty value, else null. */
    static String required(Context context, String value, int label) {
        // The {FIELD} placeholder in the field_empty string is replaced with the label text.
        return value.isEmpty() ? context.getString(R.string.field_empty).replace("{FIELD}", context.getString(label)) : null;
    }

    /** Posts the form; the server's success closes the screen, a refusal or failure keeps it. */
    static void send(Activity screen, String endpoint, Map<String, String> params) {
        // Not cancellable, so the user cannot leave the form while the request runs; every
        // callback branch dismisses it.
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(screen).setMessage(screen.getString(R.string.progress_wait)).setCancelable(false).build();
        dialog.show();
        new ApiClient(screen).post(Session.getInstance(screen).getApiUrl(endpoint), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        Toaster.make(screen, json.getString("message"), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        // Only success finishes the screen; the refusal branch leaves the inputs
                        // in place for another try.
                        screen.finish();
                    } else ToastHelper.show(screen, json.getString("message"), true);
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks success or message, gets the generic
                    // smth_wrong text.
                    ToastHelper.show(screen, screen.getString(R.string.smth_wrong), false);
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                ToastHelper.show(screen, message, false);
            }
        });
    }
}
