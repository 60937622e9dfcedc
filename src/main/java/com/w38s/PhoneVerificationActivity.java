/*
 * Runs the phone code flow: opening the screen asks "verify-phone" to send a code, and the
 * server's reply text becomes the on-screen instruction. Filling all five OTP boxes posts the code
 * with action "verify", and VerificationCallback, given this activity, handles that reply. Both
 * requests share one ApiClient and store their progress dialog in the same field, so each request
 * replaces the previous dialog.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import com.mukesh.OtpView;

import checkout.ToastHelper;

import dialogs.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * Verifies the account's phone number: asks "verify-phone" to send a code, takes its 5 digits and
 * has VerificationCallback check them.
 */
public class PhoneVerificationActivity extends BaseActivity {
    LoadingDialog progressDialog;
    OtpView otpView;
    TextView errorView;
    TextView messageView;
    ApiClient apiClient;

    private void requestCode() {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.verification_code_request)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = prefs.getRequestParams();
        params.put("action", "request");
        // On success the server's message is shown as the instruction and focus moves to the OTP
        // boxes; a refusal comes as an error toast.
        apiClient.post(prefs.getApiUrl("verify-phone"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                ToastHelper.show(activity, message, false);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        messageView.setText(json.getString("message"));
                        otpView.requestFocus();
                    } else {
                        ToastHelper.show(activity, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ToastHelper.show(activity, getString(R.string.smth_wrong), false);
                }
            }
        });
    }

    /**
     * Called by the OTP completion listener with the full entered code.
     */
    private void verifyCode(String code) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.progress_wait)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = prefs.getRequestParams();
        params.put("action", "verify");
        params.put("code", code);
        // The progress dialog shown above is not dismissed here; it stays in the package-visible
        // field, where the callback that gets this activity can reach it.
        apiClient.post(prefs.getApiUrl("verify-phone"), params, new VerificationCallback(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        setTitle(R.string.phone_verification_title);
        apiClient = new ApiClient(this);

        messageView = findViewById(R.id.verification_message);
        errorView = findViewById(R.id.otp_error);
        otpView = findViewById(R.id.otp_view);
        // Five boxes, so the completion listener fires only after the fifth digit.
        otpView.setItemCount(5);
        otpView.setOtpCompletionListener(this::verifyCode);

        findViewById(R.id.btn_resend_code).setOnClickListener(v -> requestCode());
        // A code is requested as soon as the screen opens; the resend button repeats the same
        // request.
        requestCode();
    }
}
