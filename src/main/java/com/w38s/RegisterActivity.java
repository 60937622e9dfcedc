/*
 * Runs account sign-up as a multi-step screen. The user first picks WhatsApp or email from cards
 * described by the "reg_step_wa_email" config. That contact goes to the pre-register endpoint, and
 * the returned code is confirmed in a five-digit bottom sheet. The full form then opens and posts
 * to the register endpoint, and on success the screen hands the new credentials to LoginActivity.
 * Verified contacts are held in phoneToken and emailToken and sent with the form, while
 * progressDialog, otpView and errorChip are shared between the network callbacks and the code
 * sheet. Location checks, permission results and the terms or privacy links can end the screen or
 * let registration continue, depending on whether the location setting is mandatory.
 */
package com.w38s;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import checkout.HelpCenterDialog;
import checkout.PrivacyPolicyDialog;
import checkout.TermsOfServiceDialog;
import checkout.ToastHelper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import config.SettingsProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import utils.ApiClient;
import utils.LockScreenHelper;
import utils.Toaster;

import dialogs.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    final int stepOne = 1;
    final int stepTwo = 2;

    BottomSheetDialog otpSheet;
    OtpView otpView;
    Chip errorChip;

    TextInputEditText usernameInput;
    TextInputEditText addressInput;
    TextInputEditText pinInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    TextInputEditText passwordInput;
    TextInputEditText referralInput;

    MaterialButton submitButton;
    TextInputLayout usernameLayout;
    TextInputLayout addressLayout;
    TextInputLayout pinLayout;
    TextInputLayout phoneLayout;
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextInputLayout referralLayout;

    RelativeLayout termsContainer;
    MaterialCheckBox termsCheckBox;

    /**
     * Token from a successful WhatsApp code check in verifyOtp. It is reset to null each time
     * showOtpSheet opens, for either service, and registerAccount sends "" while it is null.
     */
    String phoneToken;
    /**
     * Token from a successful email code check. It can also arrive already set from the launching
     * intent's "token" extra, so a caller that verified the email elsewhere can skip that step.
     */
    String emailToken;
    /**
     * Taken from the intent's "email" extra. When non-empty it is written into the email field in
     * both the email step and the final form, and the final form also disables the field.
     */
    String prefilledEmail;
    /**
     * Stays null until the register-terms request returns text that parses as a JSON object, and
     * is then "". The submit guards stop only on a non-null, non-empty value, so both null and ""
     * let submission continue.
     */
    String termsResponse;

    /**
     * Shared by the three request methods. requestPreRegister and verifyOtp build a new one on
     * each call, while registerAccount reuses any existing instance, so its message can be the one
     * set by the previous step.
     */
    LoadingDialog progressDialog;
    ApiClient apiClient;

    HelpCenterDialog whatsAppDialog;
    /**
     * Registered in onCreate. requestPreRegister unregisters it and sets it to null before opening
     * the code sheet; otherwise onDestroy unregisters it.
     */
    BroadcastReceiver tokenReceiver;
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;
    SettingsProvider.LocationSettings locationSettings;

    /**
     * Set to 1 when the user is sent to the system location settings. Nothing here resets it, so
     * every later result from locationSettingsLauncher runs requestLocation again.
     */
    int locationSettingsPending = 0;

    /**
     * Entry point for a validated final form; it forwards to proceedRegistration with no further
     * checks.
     */
    private void submitForm() {
        proceedRegistration();
    }

    /**
     * Goes on to registration with an empty token unless termsResponse holds text. With null or ""
     * it always calls registerWithToken("").
     */
    private void proceedRegistration() {
        if (termsResponse != null && !termsResponse.isEmpty()) {
            return;
        }

        registerWithToken("");
    }

    /**
     * Switches the shared layout to the final form: username, phone, email and password are
     * visible, address and referral are hidden. It also installs the validating submit handler.
     */
    private void showRegisterForm() {
        ((TextView) findViewById(R.id.name_title)).setText(R.string.register_title);
        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(getString(R.string.phone));
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);
        ((TextView) findViewById(R.id.login_help)).setText((String) prefs.getConfig("register", getString(R.string.auth_signup_text)));
        submitButton.setText(R.string.signup);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        referralLayout.setVisibility(View.GONE);

        // A prefilled email is locked here, while in the email step it stays editable.
        if (prefilledEmail != null && !prefilledEmail.isEmpty()) {
            emailInput.setText(prefilledEmail);
            emailInput.setEnabled(false);
        }

        referralLayout.setVisibility(View.GONE);
        // Each call adds another error-clearing watcher to every field, because earlier watchers
        // are never removed.
        usernameInput.addTextChangedListener(createErrorClearingWatcher(usernameLayout));
        emailInput.addTextChangedListener(createErrorClearingWatcher(emailLayout));
        phoneInput.addTextChangedListener(createErrorClearingWatcher(phoneLayout));
        passwordInput.addTextChangedListener(createErrorClearingWatcher(passwordLayout));
        addressInput.addTextChangedListener(createErrorClearingWatcher(addressLayout));
        pinInput.addTextChangedListener(createErrorClearingWatcher(pinLayout));
        referralInput.addTextChangedListener(createErrorClearingWatcher(referralLayout));

        // Replaces the step's submit handler, so a tap on the same button now validates the full
        // form instead of requesting a code.
        submitButton.setOnClickListener(v -> {
            // hasError only accumulates and nothing returns early, so every failing field shows
            // its error on the same tap. Example: username "abc" (3 chars) plus a 5-char password
            // marks both layouts before returning.
            Boolean hasError = false;

            // Username must be 4 to 32 characters. Because of the trimming watcher set up in
            // onCreate, leading and trailing spaces are not counted.
            if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
                hasError = true;
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(R.string.username_err));
            }

            // The final form checks only that the email has at least 4 characters; the '@' check
            // exists only in the email step.
            if (emailInput.getText() == null || emailInput.getText().length() < 4) {
                hasError = true;
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.email_err));
            }

            if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
                hasError = true;
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.phone_err));
            }

            // Password must be 6 to 32 characters. "12345" fails and "123456" passes.
            if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
                hasError = true;
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.password_err));
            }

            if (!termsCheckBox.isChecked()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                termsContainer.startAnimation(animation);

                // Clears the shake after 500 ms so the container is back at rest before another
                // tap can restart it.
                new Handler().postDelayed(() -> {
                    termsContainer.clearAnimation();
                }, 500);
                hasError = true;
            }

            if (hasError) return;
            submitForm();
        });

        // Referral input is forced to upper case and capped at 20 characters, even though its
        // layout is hidden above.
        referralInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(20)
        });
    }

    /**
     * Checks that GPS is on before registering. Every path that does not end the screen calls
     * proceedRegistration: GPS off with cancel on an optional requirement, GPS on after the
     * loading dialog closes, and no LocationManager.
     */
    private void requestLocation() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            // GPS off shows an explanation built from the configured HTML message, with links
            // handled by createLinkTouchListener.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String message = locationSettings.getGpsDisabledMessage();

                View dialogView = View.inflate(activity, R.layout.wrapper_txt, null);
                TextView textDialog = dialogView.findViewById(R.id.login_help);
                // Html.fromHtml takes a mode flag only from API 24; older versions use the
                // one-argument form.
                textDialog.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textDialog.setOnTouchListener(createLinkTouchListener(textDialog));

                new MaterialAlertDialogBuilder(activity)
                        .setCancelable(false)
                        .setTitle(R.string.location_request_title)
                        .setView(dialogView)
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {
                            // When location is mandatory, cancelling closes the screen instead of
                            // registering.
                            if (locationSettings.getRequirement().isMandatory()) {
                                getOnBackPressedDispatcher().onBackPressed();
                                finish();
                                return;
                            }

                            proceedRegistration();
                        })
                        .setPositiveButton(R.string.allow, (dialog, id) -> {
                            // The flag lets the settings launcher callback re-check GPS when the
                            // user returns from the system screen.
                            locationSettingsPending = 1;
                            locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
                return;
            }

            // With GPS on, registration waits until this loading dialog is dismissed. The dismiss
            // listener is the only thing that continues the flow on this path.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setActivity(this, true)
                    .build();

            loadingDialog.setOnDismissListener(dialog -> {
                proceedRegistration();
            });

            loadingDialog.show();
            return;
        }

        // Without a LocationManager the location step is skipped entirely.
        proceedRegistration();
    }

    /**
     * Reduces the layout to the email field alone and sets a submit handler that requests an email
     * code.
     */
    private void showEmailStep() {
        ((TextView) findViewById(R.id.name_title)).setText(R.string.register_title);

        try {
            // The help text comes from config path data.email.message. If any level is missing,
            // the JSONException falls back to the string resource.
            JSONObject jsonObject = (JSONObject) prefs.getConfig("reg_step_wa_email", new JSONObject());
            ((TextView) findViewById(R.id.login_help)).setText(jsonObject.getJSONObject("data").getJSONObject("email").getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.login_help)).setText(R.string.tg_step_email);
        }

        if (prefilledEmail != null && !prefilledEmail.isEmpty())
            emailInput.setText(prefilledEmail);

        usernameLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        referralLayout.setVisibility(View.GONE);
        submitButton.setText(R.string.txt_submit);

        submitButton.setOnClickListener(v -> {
            if (emailInput.getText() == null || emailInput.getText().length() <= 6 || !emailInput.getText().toString().contains("@")) {
                Toaster.make(activity, getString(R.string.email_err), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                return;
            }

            if (!termsCheckBox.isChecked()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                termsContainer.startAnimation(animation);

                new Handler().postDelayed(() -> {
                    termsContainer.clearAnimation();
                }, 500);

                return;
            }

            // Same termsResponse guard as proceedRegistration, applied before any request is sent.
            if (termsResponse != null && !termsResponse.isEmpty()) {
                return;
            }

            // The first pre-register call always sends an empty token; a token comes back in the
            // response for the code check.
            requestPreRegister("email", emailInput.getText().toString(), "");
        });
    }

    /**
     * Prepares the WhatsApp step. phoneLayout's visibility is not changed here, only its hint and
     * icon, so the field shows as laid out.
     */
    private void showWhatsAppStep() {
        ((TextView) findViewById(R.id.name_title)).setText(R.string.register_title);

        try {
            // Help text comes from data.whatsapp.message, falling back to the string resource on
            // any missing level.
            JSONObject jsonObject = (JSONObject) prefs.getConfig("reg_step_wa_email", new JSONObject());
            ((TextView) findViewById(R.id.login_help)).setText(jsonObject.getJSONObject("data").getJSONObject("whatsapp").getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.login_help)).setText(R.string.tg_step_wa);
        }

        usernameLayout.setVisibility(View.GONE);
        phoneLayout.setHint(getString(R.string.phone));
        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);
        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        addressLayout.setVisibility(View.GONE);
        referralLayout.setVisibility(View.GONE);
        submitButton.setText(R.string.txt_submit);

        submitButton.setOnClickListener(v -> {
            // Phone needs at least 9 characters. "08123456" (8) is rejected and "081234567"
            // passes.
            if (phoneInput.getText() == null || phoneInput.getText().length() <= 8) {
                Toaster.make(activity, getString(R.string.phone_err), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                return;
            }

            if (!termsCheckBox.isChecked()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                termsContainer.startAnimation(animation);

                new Handler().postDelayed(() -> {
                    termsContainer.clearAnimation();
                }, 500);

                return;
            }

            if (termsResponse != null && !termsResponse.isEmpty()) {
                return;
            }

            // The raw typed phone is sent here; normalizePhone is applied only in registerAccount.
            requestPreRegister("whatsapp", phoneInput.getText().toString(), "");
        });
    }

    /**
     * Posts the full form to the register endpoint. The caller passes the token, which is "" on
     * every path shown.
     */
    private void registerAccount(String token) {
        // Disabled to block repeat taps while the request runs. Every failure path re-enables it;
        // on success it stays disabled because the activity finishes.
        submitButton.setEnabled(false);
        if (progressDialog == null)
            progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.progress_wait)).setCancelable(false).build();

        if (!progressDialog.isShowing())
            progressDialog.show();

        // Starts from the shared request parameters. Unlike the pre-register calls, auth_username
        // and auth_token are kept.
        Map<String, String> params = prefs.getRequestParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // Example: "+62 812-3456" strips to "628123456", then becomes "08123456".
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        params.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        // Referral is always sent empty; referralInput is not read.
        params.put("ref", "");
        // Each verification token is sent under two parameter names with the same value, and as ""
        // when null.
        params.put("etoken", emailToken != null ? emailToken : "");
        params.put("email_token", emailToken != null ? emailToken : "");
        params.put("ptoken", phoneToken != null ? phoneToken : "");
        params.put("phone_token", phoneToken != null ? phoneToken : "");
        params.put("token", token);

        apiClient.post(prefs.getApiUrl("register"), params, new ApiClient.ApiCallback() {

            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                submitButton.setEnabled(true);
                ToastHelper.show(activity, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        // remove privacy policy state after register
                        prefs.getPrefs().edit().remove("show_privacy_policy").apply();
                        Toaster.make(activity, getString(R.string.signup_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

                        // On success the login screen receives the entered username and password
                        // as extras, and this screen finishes.
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("username", params.get("username"));
                        intent.putExtra("password", params.get("password"));
                        startActivity(intent);
                        finish();

                        return;
                    }

                    // A response with success false shows the server's "message". A missing
                    // "success" or "message" key lands in the catch below.
                    submitButton.setEnabled(true);
                    ToastHelper.show(activity, json.getString("message"), false);
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    ToastHelper.show(activity, e.getMessage() != null ? e.getMessage() : getString(R.string.smth_wrong), false);
                }
            }
        });

    }

    /**
     * Clears a layout's error as soon as its text changes, so an error shown by the submit check
     * disappears on the first edit.
     */
    private TextWatcher createErrorClearingWatcher(TextInputLayout layout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The error is cleared before being disabled, so the layout also drops the space
                // it reserved for the error line.
                layout.setError("");
                layout.setErrorEnabled(false);
            }
        };
    }

    /**
     * Asks the server to send a verification code to a phone or email. The response decides
     * between a help-center dialog and the code-entry sheet.
     */
    private void requestPreRegister(String service, String contact, String token) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.verification_code_request)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = prefs.getRequestParams();
        // Auth fields from the shared parameters are dropped because the user has no account yet.
        params.remove("auth_username");
        params.remove("auth_token");
        // Only the parameter matching the service is set: "phone" for "whatsapp" and "email" for
        // anything else.
        if (service.equals("whatsapp")) {
            params.put("phone", contact);
        } else {
            params.put("email", contact);
        }
        params.put("token", token);

        apiClient.post(prefs.getApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                ToastHelper.show(activity, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (!json.getBoolean("success")) {
                        ToastHelper.show(activity, json.getString("message"), false);
                        return;
                    }

                    // For WhatsApp, a "center_number" in the response switches to a help-center
                    // dialog instead of a code sheet. "message", "help_messages.top",
                    // "help_messages.bottom" and "timeout" are then required, and a missing one
                    // falls to the catch and is shown as a toast.
                    if (service.equals("whatsapp") && json.has("center_number")) {
                        HelpCenterDialog.HelpCenterInfo helpCenterInfo = new HelpCenterDialog.HelpCenterInfo();
                        helpCenterInfo.mode = 0;
                        helpCenterInfo.centerNumber = json.getString("center_number");
                        // center_type defaults to "whatsapp" when the response omits it.
                        helpCenterInfo.centerType = json.has("center_type") ? json.getString("center_type") : "whatsapp";
                        helpCenterInfo.message = json.getString("message");
                        helpCenterInfo.topMessage = json.getJSONObject("help_messages").getString("top");
                        helpCenterInfo.bottomMessage = json.getJSONObject("help_messages").getString("bottom");
                        helpCenterInfo.timeout = json.getInt("timeout");

                        showWhatsAppDialog(helpCenterInfo);
                        return;
                    }

                    // The receiver is unregistered before the code sheet opens and set to null, so
                    // onDestroy does not unregister it a second time.
                    if (tokenReceiver != null) {
                        unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                    }

                    // The sheet receives the server's normalized contact and token from "results".
                    // "results.message" is optional and "" makes showOtpSheet build a default
                    // text.
                    showOtpSheet(service, json.getJSONObject("results").getString(service.equals("whatsapp") ? "phone" : "email"),
                            json.getJSONObject("results").getString("token"), json.getJSONObject("results").has("message") ?
                                    json.getJSONObject("results").getString("message") : ""
                    );
                } catch (JSONException e) {
                    ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Passes the token straight to registerAccount.
     */
    private void registerWithToken(String token) {
        registerAccount(token);
    }

    /**
     * Checks an entered code. It posts to the same endpoint as requestPreRegister with the same
     * fields plus "code", using the token returned by that earlier call.
     */
    final void verifyOtp(String service, String contact, String token, String code) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.progress_wait)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = prefs.getRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");
        if (service.equals("whatsapp")) {
            params.put("phone", contact);
        } else {
            params.put("email", contact);
        }
        params.put("token", token);
        params.put("code", code);

        apiClient.post(prefs.getApiUrl("pre-register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();

                // otpView is null after the sheet's close button, so errors then appear as a toast
                // instead of on the sheet. The same rule holds for the success-false and
                // parse-error paths below.
                if (otpView != null) {
                    showOtpError(getString(R.string.verification_code_invalid));
                    return;
                }

                Toaster.make(activity, getString(R.string.verification_code_invalid), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        if (otpView != null) {
                            showOtpError(getString(R.string.verification_code_invalid));
                            return;
                        }

                        Toaster.make(activity, getString(R.string.verification_code_invalid), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        return;
                    }

                    // On success the returned token is stored for its service, and the field is
                    // overwritten with the contact as the server returned it.
                    if (service.equals("whatsapp")) {
                        phoneToken = json.getJSONObject("results").getString("token");
                        phoneInput.setText(json.getJSONObject("results").getString("phone"));
                        phoneInput.clearFocus();
                        // The field is made non-clickable, unfocusable and disabled, so the final
                        // form sends the verified value unchanged.
                        phoneInput.setClickable(false);
                        phoneInput.setFocusable(false);
                        phoneInput.setFocusableInTouchMode(false);
                        phoneInput.setEnabled(false);
                    } else {
                        emailToken = json.getJSONObject("results").getString("token");
                        emailInput.setText(json.getJSONObject("results").getString("email"));
                        emailInput.clearFocus();
                        emailInput.setClickable(false);
                        emailInput.setFocusable(false);
                        emailInput.setFocusableInTouchMode(false);
                        emailInput.setEnabled(false);
                    }

                    // The sheet is closed before the final form replaces the current step.
                    if (otpSheet != null) otpSheet.dismiss();
                    showRegisterForm();
                } catch (JSONException e) {
                    if (otpView != null) {
                        showOtpError(getString(R.string.verification_code_invalid));
                        return;
                    }

                    Toaster.make(activity, getString(R.string.verification_code_invalid), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        });
    }

    /**
     * Marks a wrong code on the open sheet. It does nothing once the sheet has been closed and its
     * views set to null.
     */
    private void showOtpError(String message) {
        if (errorChip == null || otpView == null) return;
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background_focus));
        // After 500 ms the digits are cleared, focus returns and the normal colors come back, so
        // the user can type a new code. The null check covers a sheet closed in the meantime.
        new Handler().postDelayed(() -> {
            if (otpView == null) return;
            otpView.setText("");
            otpView.requestFocus();
            otpView.setTextColor(getResources().getColor(R.color.body_text));
            otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background));
        }, 500);

        errorChip.setText(message);
        errorChip.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
        errorChip.startAnimation(animation);

        // The error chip hides after 1500 ms. It is checked for null because the close button may
        // have cleared it during the delay.
        new Handler().postDelayed(() -> {
            if (errorChip == null) return;
            errorChip.clearAnimation();
            errorChip.setVisibility(View.GONE);
        }, 1500);
    }

    /**
     * Keeps the dialog in a field and shows it. The values in info come from the pre-register
     * response.
     */
    private void showWhatsAppDialog(HelpCenterDialog.HelpCenterInfo info) {
        whatsAppDialog = new HelpCenterDialog(this, info);
        whatsAppDialog.show();
    }

    /**
     * Builds and shows the non-cancellable code-entry sheet for one contact. Its completion
     * listener drives verifyOtp.
     */
    private void showOtpSheet(String service, String contact, String token, String servicePositiveMessage) {
        phoneToken = null;

        // Without a server message, a default is built by placing the contact into the resource's
        // {NUMBER} or {EMAIL} placeholder. Example: "0812…" for WhatsApp fills {NUMBER}.
        if (servicePositiveMessage.isEmpty()) {
            if (service.equals("whatsapp")) {
                servicePositiveMessage = getString(R.string.otp_sent_wa_number).replace("{NUMBER}", contact);
            } else if (service.equals("email")) {
                servicePositiveMessage = getString(R.string.otp_sent_email).replace("{EMAIL}", contact);
            }
        }

        otpSheet = new BottomSheetDialog(activity);
        View sheetView = View.inflate(activity, R.layout.auth_otp_sheet, null);
        sheetView.findViewById(R.id.custom_header_container).setVisibility(View.VISIBLE);
        sheetView.findViewById(R.id.deposit_upload).setVisibility(View.GONE);
        TextView sheetTitle = sheetView.findViewById(R.id.name_title);

        sheetTitle.setText(R.string.verification_code);

        TextView sheetInfo = sheetView.findViewById(R.id.login_help);
        sheetInfo.setText(servicePositiveMessage);
        sheetInfo.setVisibility(View.VISIBLE);

        // These references are shared with showOtpError and verifyOtp. They point at this sheet's
        // views until the close button clears them.
        errorChip = sheetView.findViewById(R.id.otp_error);
        otpView = sheetView.findViewById(R.id.otp_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five digit boxes; entering the fifth digit triggers verifyOtp automatically, with no
        // submit button.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(code -> verifyOtp(service, contact, token, code));

        MaterialButton showHideBtn = sheetView.findViewById(R.id.toggle_text_btn);
        showHideBtn.setOnClickListener(v -> {
            // The state is read from the button's current label. Showing removes the masking
            // character and hiding restores "●".
            if (showHideBtn.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                showHideBtn.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("●");
                showHideBtn.setText(R.string.show);
            }
        });

        TextView closeSheet = sheetView.findViewById(R.id.close_up_sheet);
        closeSheet.setVisibility(View.VISIBLE);
        closeSheet.setOnClickListener(v -> {
            // The references are cleared before dismissing, so late callbacks fall back to toasts
            // instead of touching the closed sheet.
            otpView = null;
            errorChip = null;
            otpSheet.dismiss();
        });

        // Not cancellable, so back and outside touches leave the sheet open; only the close text
        // or a successful check dismisses it.
        otpSheet.setCancelable(false);
        otpSheet.setContentView(sheetView);
        otpSheet.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // Peek height is set to the content's height so the sheet opens fully instead of
                // partly collapsed.
                behavior.setPeekHeight(sheetView.getHeight());
            }
            if (d.getWindow() != null) {
                d.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The window resizes for the keyboard and keeps it visible, so the digit boxes are
                // never hidden behind it.
                d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        otpSheet.show();
    }

    // strips everything but digits and dots, and turns a leading "628" into "08"
    public String normalizePhone(String phone) {
        // Empty input is returned unchanged. Example: "0812.34" keeps the dot, and "628123"
        // becomes "08123".
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }

        return phone;
    }

    /**
     * Makes links inside HTML dialog text work by mapping each touch to a character offset and
     * looking up a URLSpan there.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                int offset = prefs.getOffsetForPosition(textView, event.getX(), event.getY());

                URLSpan[] urlSpan = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (urlSpan.length > 0) {
                    // "tos" and "privacy-policy" are internal link targets that open the in-app
                    // dialogs; any other URL goes to prefs.openUrl.
                    if (urlSpan[0].getURL().equals("tos")) {
                        new TermsOfServiceDialog(RegisterActivity.this, true).setListener(new TermsOfServiceDialog.Listener() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onDecline() {
                                // Declining the terms exits the app only when location is
                                // mandatory; otherwise the decline has no effect here.
                                if (locationSettings.getRequirement().isMandatory()) {
                                    ExitActivity.exitApp(activity);
                                }
                            }
                        }).show();
                    } else if (urlSpan[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(RegisterActivity.this, true).setListener(new PrivacyPolicyDialog.Listener() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onDecline() {
                                if (locationSettings.getRequirement().isMandatory()) {
                                    ExitActivity.exitApp(activity);
                                }
                            }
                        }).show();
                    } else {
                        prefs.openUrl(urlSpan[0].getURL());
                    }

                    // Returns false when a link was hit and true otherwise, so touches outside
                    // links are consumed by this listener.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Builds the chooser screen. It registers the back handler, result launchers and token
     * receiver, binds the views, starts the terms request and fills the WhatsApp and email cards
     * from config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back always closes this screen with a fade, replacing the default back behaviour.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        locationSettings = prefs.getSettingsProvider().getLocationSettings();

        // Whatever result the settings screen returns, GPS is re-checked only when the user went
        // there from requestLocation.
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), re -> {
            if (locationSettingsPending == 1) {
                requestLocation();
            }
        });

        // Only the ACCESS_FINE_LOCATION entry is acted on; other permissions in the result are
        // skipped.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (entry.getValue()) {
                        requestLocation();
                        continue;
                    }

                    String message = locationSettings.getDeniedMessage();
                    // An empty denied message skips the dialog: the screen closes when location is
                    // mandatory, and registration proceeds otherwise.
                    if (message.isEmpty()) {
                        if (locationSettings.getRequirement().isMandatory()) {
                            getOnBackPressedDispatcher().onBackPressed();
                            finish();
                            continue;
                        }

                        proceedRegistration();
                        continue;
                    }

                    View dialogView = View.inflate(activity, R.layout.wrapper_txt, null);
                    TextView textDialog = dialogView.findViewById(R.id.login_help);
                    textDialog.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                    textDialog.setOnTouchListener(createLinkTouchListener(textDialog));

                    new MaterialAlertDialogBuilder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.app_settings)
                            .setView(dialogView)
                            .setNegativeButton(R.string.cancel, (dialog, id) -> {
                                if (locationSettings.getRequirement().isMandatory()) {
                                    getOnBackPressedDispatcher().onBackPressed();
                                    finish();
                                    return;
                                }

                                proceedRegistration();
                            })
                            .setPositiveButton(R.string.settings, (dialog, id) -> {
                                // Opens this app's system details page in a new task that is kept
                                // out of history and recents, so the user can grant the permission
                                // there.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                activity.startActivity(intent);

                                // When location is mandatory, the screen also closes after opening
                                // settings, so the user must start sign-up again.
                                if (locationSettings.getRequirement().isMandatory()) {
                                    getOnBackPressedDispatcher().onBackPressed();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
        lockScreenHelper = new LockScreenHelper(this);
        apiClient = new ApiClient(this);
        tokenReceiver = new TokenReceiver(this);
        // Both extras are optional and stay null when the launching intent lacks them.
        prefilledEmail = getIntent().getStringExtra("email");
        emailToken = getIntent().getStringExtra("token");

        // From API 33 the receiver must declare whether it is exported. It is registered as not
        // exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"));

        setContentView(R.layout.register);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Declining the privacy policy or the terms sends the user back to LoginActivity and
        // closes registration.
        final PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.Listener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                startActivity(new Intent(activity, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });
        final TermsOfServiceDialog tosDialog = new TermsOfServiceDialog(this, true);
        tosDialog.setListener(new TermsOfServiceDialog.Listener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                startActivity(new Intent(activity, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        TextView termsText = findViewById(R.id.terms_text);
        termsText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.terms_433), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.terms_433)));
        // Same offset-to-URLSpan lookup as createLinkTouchListener, but it shows the dialogs built
        // above. A span other than "tos" or "privacy-policy" is ignored here.
        termsText.setOnTouchListener((v, event) -> {
            CharSequence text = termsText.getText();
            int offset = prefs.getOffsetForPosition(termsText, event.getX(), event.getY());

            URLSpan[] urlSpan = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
            if (urlSpan.length > 0) {
                if (urlSpan[0].getURL().equals("tos")) {
                    tosDialog.show();
                    return false;
                }
                if (urlSpan[0].getURL().equals("privacy-policy"))
                    privacyPolicyDialog.show();
                return false;
            }
            return true;
        });
        termsContainer = findViewById(R.id.terms_container);
        termsCheckBox = findViewById(R.id.c_terms);

        usernameInput = findViewById(R.id.input_username);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edt) {
                // The watcher removes itself before setText, because setText would call
                // afterTextChanged again and loop forever. Example: "  bob " becomes "bob", while
                // inner spaces stay.
                usernameInput.removeTextChangedListener(this);
                String userEdited = edt.toString().trim();
                usernameInput.setText(userEdited);

                // The cursor is moved to the end, because setText would otherwise reset it to the
                // start.
                if (usernameInput.getText() != null)
                    usernameInput.setSelection(usernameInput.getText().length());

                usernameInput.addTextChangedListener(this);
            }
        });
        // Each input sits inside an inner frame of its TextInputLayout, so the layout is the
        // grandparent. The cast fails if the XML nesting changes.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.input_address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        pinInput = findViewById(R.id.input_pin);
        pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        phoneInput = findViewById(R.id.input_phone);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.input_email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.input_password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        referralInput = findViewById(R.id.input_ref);
        referralLayout = (TextInputLayout) referralInput.getParent().getParent();

        submitButton = findViewById(R.id.btn_register);

        // Two specific domain values get their own username or referral hint.
        if (prefs.getDomain().equals("reseller-one.example")) {
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }

        if (prefs.getDomain().equals("reseller-two.example")) {
            referralLayout.setHint("Referral (Opsional)");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // Failure is ignored, which leaves termsResponse null. On success the terms dialog's
        // loader is hidden whether or not the body parses.
        apiClient.post(prefs.getApiUrl("register-terms"), prefs.getRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onSuccess(String response) {
                tosDialog.getContentView().findViewById(R.id.tg_context_loader).setVisibility(View.GONE);

                try {
                    new JSONObject(response);
                    // termsResponse becomes "" only when the response is a valid JSON object.
                    termsResponse = "";
                } catch (JSONException e) {
                }
            }
        });

        String loginHelpText = (String) prefs.getConfig("login_help_wa", "");
        // This help link returns to LoginActivity with a right-side animation and ends the screen.
        findViewById(R.id.pay_wa_help).setOnClickListener(v -> {
            startActivity(new Intent(activity, LoginActivity.class).putExtra("animation", "right"));
            finish();
        });

        // The top-level "title" and "message" fill the chooser header; if either is missing, both
        // fall back to resources.
        JSONObject jsonObject = (JSONObject) prefs.getConfig("reg_step_wa_email", new JSONObject());
        try {
            ((TextView) findViewById(R.id.name_title)).setText(jsonObject.getString("title"));
            ((TextView) findViewById(R.id.login_help)).setText(jsonObject.getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.name_title)).setText(R.string.tg_welcome);
            ((TextView) findViewById(R.id.login_help)).setText(R.string.tg_step_tg);
        }

        // The chooser appears once its text is set. Picking a card hides it again and shows the
        // loader while a step is prepared.
        findViewById(R.id.progressLoader).setVisibility(View.GONE);
        findViewById(R.id.tg_context).setVisibility(View.VISIBLE);

        final MaterialCardView waCard = findViewById(R.id.wa_card);
        waCard.setOnClickListener(v -> {
            findViewById(R.id.progressLoader).setVisibility(View.VISIBLE);
            findViewById(R.id.tg_context).setVisibility(View.GONE);
            showWhatsAppStep();
        });

        final MaterialCardView emailCard = findViewById(R.id.email_card);
        emailCard.setOnClickListener(v -> {
            findViewById(R.id.progressLoader).setVisibility(View.VISIBLE);
            findViewById(R.id.tg_context).setVisibility(View.GONE);
            showEmailStep();
        });

        // Within "data", a missing "whatsapp" or "email" key hides that card. A card whose fields
        // fail to parse keeps its default title and enabled state and hides its summary, unless
        // the title was already set before the failing field.
        try {
            jsonObject = jsonObject.getJSONObject("data");
            if (jsonObject.has("whatsapp")) {
                TextView waText = findViewById(R.id.wa_title);
                TextView waDesc = findViewById(R.id.wa_desc);
                try {
                    JSONObject json = jsonObject.getJSONObject("whatsapp");

                    waText.setText(json.getString("title"));
                    waDesc.setText(json.getString("summary"));
                    // A card with "enable" false stays visible but ignores taps.
                    waCard.setEnabled(json.getBoolean("enable"));
                } catch (JSONException e) {
                    waDesc.setVisibility(View.GONE);
                }
            } else {
                waCard.setVisibility(View.GONE);
            }

            if (jsonObject.has("email")) {
                TextView emailText = findViewById(R.id.email_title);
                TextView emailDesc = findViewById(R.id.email_desc);
                try {
                    JSONObject json = jsonObject.getJSONObject("email");
                    emailText.setText(json.getString("title"));
                    emailDesc.setText(json.getString("summary"));
                    emailCard.setEnabled(json.getBoolean("enable"));
                } catch (JSONException e) {
                    emailDesc.setVisibility(View.GONE);
                }
            } else {
                emailCard.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A sign-up that ends without success leaves the token receiver registered until here.
        if (tokenReceiver != null) {
            unregisterReceiver(tokenReceiver);
        }
    }
}
