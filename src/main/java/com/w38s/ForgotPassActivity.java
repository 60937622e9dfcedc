/*
 * Lets a user ask for a password reset by sending the text of the user field to the
 * forgot-password endpoint with the login credentials removed from the request. sendResetRequest
 * rejects the demo account and inputs shorter than four characters, shows a blocking loading
 * dialog, and on success leaves the screen in a way that depends on the "referrer" intent extra
 * read in onCreate. A speed-dial menu offers the privacy policy and terms dialogs; declining
 * either closes the screen, while accepting reopens the menu for a moment. The menu also opens and
 * closes once when the screen starts.
 */
package com.w38s;

import androidx.core.content.res.ResourcesCompat;

import checkout.PrivacyPolicyDialog;
import checkout.TermsOfServiceDialog;
import checkout.ToastHelper;

import dialogs.LoadingDialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import com.google.android.material.color.MaterialColors;

import utils.ApiClient;
import utils.LockScreenHelper;
import utils.Toaster;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends BaseActivity {
    /**
     * Value of the "referrer" intent extra; null when the screen was opened without one.
     */
    private String referrer;
    private TextInputEditText userInput;
    private TextInputLayout userLayout;

    /**
     * Reads the user field; if the stored username is "demo", only a warning is shown and nothing
     * is sent.
     */
    private void sendResetRequest() {
        Editable editable = userInput.getText();
        Objects.requireNonNull(editable);
        final String user = editable.toString();
        if (prefs.getUsername().equals("demo")) {
            Toaster.make(activity, getString(R.string.operationDeniedInDemoMode), Toast.LENGTH_SHORT, Toaster.WARNING).show();
        } else {
            // Example: "abc" fails this check and shows the passwordMinChar error on the field;
            // "abcd" is sent.
            if (user.length() >= 4) {
                // The dialog cannot be cancelled, so it blocks the screen until one of the
                // callbacks dismisses it.
                final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.submitting)).setCancelable(false).build();
                loadingDialog.show();
                Map<String, Object> params = prefs.getRequestParams();
                // the request is sent without the login credentials
                params.remove("auth_username");
                params.remove("auth_token");
                // add user parameter
                params.put("user", user);
                ApiClient api = new ApiClient(this);
                api.post(prefs.getApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                showError(error);
                            }

                            @Override
                            public void onSuccess(String data) {
                                loadingDialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(data);
                                    if (json.getBoolean("success")) {
                                        String message = json.getString("message");
                                        Toaster.make(activity, message, Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                                        // After a successful reset, no referrer opens the login
                                        // screen with a right animation, "forgot_password" goes
                                        // back, and any other value leaves this screen open.
                                        if (referrer == null) {
                                            Intent intent = new Intent(activity, LoginActivity.class);
                                            intent.putExtra("animation", "right");
                                            startActivity(intent);
                                            finish();
                                        } else if (referrer.equals("forgot_password")) {
                                            // Back runs the callback registered in onCreate, which
                                            // finishes the screen with a fade; finish() is then
                                            // called again.
                                            getOnBackPressedDispatcher().onBackPressed();
                                            finish();
                                        }
                                    } else {
                                        // A false success shows the server's message and keeps the
                                        // screen open, so the user can edit the input and try
                                        // again.
                                        showError(json.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    showError(e.getMessage());
                                }
                            }
                        }
                );
            } else {
                // A too-short input is reported on the TextInputLayout around the field rather
                // than as a toast.
                userLayout.setError(getString(R.string.passwordMinChar));
                userLayout.setErrorEnabled(true);
            }
        }
    }

    private void showError(String error) {
        ToastHelper.show(activity, error, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pass);

        lockScreenHelper = new LockScreenHelper(this);

        // Back closes the screen with the same fade that is used when it opens.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        userInput = findViewById(R.id.emailEditText1);
        // The layout is taken as the field's grandparent view, so the field must stay nested two
        // levels inside its TextInputLayout or this cast fails.
        userLayout = ((TextInputLayout) userInput.getParent().getParent());

        referrer = getIntent().getStringExtra("referrer");
        // When a referrer is given, productMessageTextView is hidden.
        if (referrer != null) {
            findViewById(R.id.productMessageTextView).setVisibility(View.GONE);
        }

        findViewById(R.id.resetButton).setOnClickListener(v -> sendResetRequest());


        // This button opens the login screen whatever the referrer is.
        findViewById(R.id.backToLoginButton).setOnClickListener(v -> {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("animation", "right");
            startActivity(intent);
            finish();
        });

        SpeedDialView speedDialView = findViewById(R.id.quickMenu);
        // reduce the size of the fab
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.Listener() {
            @Override
            public void onAccept() {
                // Accepting reopens the speed dial and closes it again after 1000 ms.
                speedDialView.open();
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }

            @Override
            public void onDecline() {
                // Declining leaves the screen: the Back callback finishes it with a fade, then
                // finish() runs again.
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        TermsOfServiceDialog termsOfServiceDialog = new TermsOfServiceDialog(this, true);
        termsOfServiceDialog.setListener(new TermsOfServiceDialog.Listener() {
            @Override
            public void onAccept() {
                speedDialView.open();
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }

            @Override
            public void onDecline() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });
        // create privacy label menu item
        SpeedDialActionItem privacyPolicyFab = new SpeedDialActionItem.Builder(R.id.privacyFab, R.drawable.ic_privacy_policy_24dp)
                .setLabel(R.string.privacyPolicyLabel)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setLabelBackgroundColor(MaterialColors.getColor(activity, R.attr.fabTextBackground, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(activity, R.attr.colorAccent, Color.BLACK))
                .setFabBackgroundColor(MaterialColors.getColor(activity, R.attr.fabTextBackground, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.white, getTheme()))
                .create();
        // addActionItem returns the view it created, which is then used to set the fab margin and
        // the click action.
        FabWithLabelView privacyFabView = speedDialView.addActionItem(privacyPolicyFab);
        // keep 16 space between menu and label
        ((LinearLayout.LayoutParams) privacyFabView.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // add action to the fab
        privacyFabView.setOnActionSelectedListener(actionItem -> {
            // collapse the speed dial menu
            speedDialView.close(true);
            privacyPolicyDialog.show();
            return true;
        });
        // create terms statement menu item
        SpeedDialActionItem termsFab = new SpeedDialActionItem.Builder(R.id.termsFab, R.drawable.ic_terms_of_service_24dp)
                .setLabel(R.string.termsLabel)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setLabelBackgroundColor(MaterialColors.getColor(activity, R.attr.fabTextBackground, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(activity, R.attr.colorAccent, Color.BLACK))
                .setFabBackgroundColor(MaterialColors.getColor(activity, R.attr.fabTextBackground, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.white, getTheme()))
                .create();
        FabWithLabelView termsFabView = speedDialView.addActionItem(termsFab);
        // keep 16 space between menu and label
        ((LinearLayout.LayoutParams) termsFabView.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // add action to the fab
        termsFabView.setOnActionSelectedListener(actionItem -> {
            // collapse the speed dial menu
            speedDialView.close(true);
            termsOfServiceDialog.show();
            return true;
        });
        // On start the menu opens and closes after one second, showing the privacy and terms
        // entries briefly.
        speedDialView.open();
        new Handler().postDelayed(() -> speedDialView.close(true), 1000);
    }
}
