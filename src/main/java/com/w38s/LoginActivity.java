/*
 * Runs sign-in: checks the input on the page, posts the credentials with the push token to
 * "login", and on success saves the account id, username and token before starting StartupActivity
 * in a fresh task. The button is disabled and a modal progress dialog is shown while the request
 * runs, and both callbacks undo this before handling the reply. Starting the screen clears the
 * stored token and can prefill the fields from the intent extras.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import checkout.ToastHelper;

import dialogs.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * Sign-in screen: posts the username and password to "login", keeps the account the server
 * answers with, and hands over to StartupActivity. It also leads to registration and password
 * recovery.
 */
public class LoginActivity extends BaseActivity {
    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;
    MaterialButton loginButton;
    LoadingDialog progressDialog;

    private void login() {
        // Only the username is trimmed; the password is sent exactly as typed, since spaces can be
        // part of it.
        String username = usernameInput.getText() != null ? usernameInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";
        // Both fields are checked before returning, so both errors can show at once; passing null
        // clears an error from an earlier try.
        usernameLayout.setError(username.isEmpty() ? getString(R.string.login_username_empty) : null);
        passwordLayout.setError(password.isEmpty() ? getString(R.string.login_password_empty) : null);
        if (username.isEmpty() || password.isEmpty()) return;

        // Disabled so a second tap cannot send a duplicate request while one is running.
        loginButton.setEnabled(false);
        progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.progress_wait)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = prefs.getRequestParams();
        params.put("username", username);
        params.put("password", password);
        // The push token is sent with the login request.
        params.put("fcm_token", prefs.getFcmToken());
        new ApiClient(this).post(prefs.getApiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                loginButton.setEnabled(true);
                ToastHelper.show(activity, message, false);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                loginButton.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(body);
                    if (!json.getBoolean("success")) {
                        ToastHelper.show(activity, json.getString("message"), true);
                        return;
                    }

                    // All three values are saved before the next screen starts; a missing field
                    // throws and lands in the generic error toast, and the user stays here.
                    JSONObject results = json.getJSONObject("results");
                    prefs.saveAccountId(results.getString("id"));
                    prefs.saveUsername(results.getString("username"));
                    prefs.saveToken(results.getString("token"));
                    // A fresh task, so no screen opened before signing in stays behind the app.
                    startActivity(new Intent(activity, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                } catch (JSONException e) {
                    // A reply that cannot be parsed shows a generic message, not the raw
                    // exception.
                    ToastHelper.show(activity, getString(R.string.smth_wrong), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The login screen is where a session ends: the next start asks to sign in again.
        prefs.saveToken("");
        // A caller passing animation "right" gets the slide-from-left transition; any other value
        // or no extra keeps the default.
        if ("right".equals(getIntent().getStringExtra("animation")))
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        // In the Material text field structure the edit text sits inside a frame inside the
        // TextInputLayout, so two getParent steps reach the layout that shows errors.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        loginButton = findViewById(R.id.btn_login);

        // Prefilled from the "username" and "password" extras when present; a missing extra gives
        // null, which leaves the field empty.
        usernameInput.setText(getIntent().getStringExtra("username"));
        passwordInput.setText(getIntent().getStringExtra("password"));

        loginButton.setOnClickListener(v -> login());

        findViewById(R.id.btn_to_register).setOnClickListener(v -> startActivity(new Intent(activity, RegisterActivity.class)));

        findViewById(R.id.btn_forgot_password).setOnClickListener(v -> {
            // Only whether the forgot_password_v2 config exists matters, not its value, and its
            // presence chooses the V2 recovery screen.
            boolean v2 = prefs.getConfig("forgot_password_v2", null) != null;
            startActivity(new Intent(activity, v2 ? ForgotPassActivityV2.class : ForgotPassActivity.class));
        });
    }
}
