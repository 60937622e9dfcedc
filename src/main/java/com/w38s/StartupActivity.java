/*
 * Runs the app's launch sequence. It maps any launch extras to a pending action, fetches a
 * messaging token if none is stored, loads the app config, then routes by login and PIN state.
 * After login and any PIN check, loadWhenLaidOut sends one batched data request;
 * StartupDataCallback stores the answer and then calls showSplashImage. That method caches the
 * home background, and openNextScreen then either follows the pending action or runs
 * SplashImageLoader with SplashNavigator. The shared navigated flag stops the background download,
 * its timeout and its failure path from opening the next screen more than once.
 */
package com.w38s;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialogs.LoadingDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import utils.ApiClient;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {
    /**
     * Holds the pending action name and its argument, taken from the action/data extras or derived
     * from other extras below. openNextScreen acts on them only when both are non-null.
     */
    String data;
    String action;
    ImageView splashImage;
    ProgressBar progressBar;
    RelativeLayout splashLayout;
    RelativeLayout pinLayout;
    LinearLayout splashRoot;
    /**
     * Kept in a field so the loader, and the Picasso target it holds, stay reachable while the
     * splash image downloads.
     */
    SplashImageLoader splashImageLoader;

    /**
     * Set at the start of openNextScreen. The three callers in showSplashImage check it, so only
     * the first of them navigates.
     */
    boolean navigated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splash_layout);
        pinLayout = findViewById(R.id.pin_layout);
        splashImage = findViewById(R.id.splash_image);
        splashRoot = findViewById(R.id.startup_root);

        // A drawable named splash is optional. getIdentifier returns 0 when it is absent, and the
        // progress bar then stays visible instead.
        int splashId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (splashId != 0) {
            Drawable drawable = ContextCompat.getDrawable(activity, splashId);
            splashImage.setImageDrawable(drawable);
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        // reset prefs
        prefs.getPrefs().edit()
                .putBoolean("share_location_rejected", true)
                .putBoolean("pin_locked", false)
                .remove("disabled_restart")
                .remove("testimonial_alert")
                .remove("contact_list")
                .apply();

        // Used only when no action extra was given. The first matching key wins in the order
        // checked, so an intent holding both transaction_id and popup becomes transaction_details.
        if (action == null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            } else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            } else if (getIntent().hasExtra("webview")) {
                action = "webview";
                data = getIntent().getStringExtra("webview");
            } else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            } else if (getIntent().hasExtra("popup")) {
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }
        }

        if (prefs.getFcmToken().isEmpty() && !FirebaseApp.getApps(this).isEmpty()) { // no Firebase app, no token: go on
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                prefs.saveFcmToken(token);
                loadAppConfig();
            }).addOnFailureListener(e -> loadAppConfig()); // even there is any error here, continue
        } else {
            loadAppConfig();
        }
    }

    /**
     * Fetches the remote app config and stores its results as a JSON string under app_config, but
     * only when success is true. Every outcome, including network errors and malformed JSON,
     * continues to routeUserFlow, so startup never stops here. A failed fetch keeps whatever
     * app_config was stored before.
     */
    private void loadAppConfig() {
        Map<String, String> map = prefs.getRequestParams();
        ApiClient api = new ApiClient(this);
        api.post(prefs.getApiUrl("get-app-config"), map, new ApiClient.ApiCallback() {
            @Override
            public void onError(String failureMessage) {
                routeUserFlow();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("results");
                        prefs.getPrefs().edit().putString("app_config", result.toString()).apply();
                    }
                    routeUserFlow();
                } catch (JSONException e) {
                    routeUserFlow();
                }
            }
        });
    }

    // waits until the root layout has been measured, its size is sent with the request
    final void loadWhenLaidOut() {
        // A non-zero width means the size is already known. Otherwise the listener waits for the
        // first layout pass with a width, then removes itself so the request is sent exactly once.
        if (splashRoot.getWidth() != 0) {
            fetchStartupData(splashRoot.getWidth(), splashRoot.getHeight());
        } else {
            splashRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (splashRoot.getWidth() == 0) return;
                    splashRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fetchStartupData(splashRoot.getWidth(), splashRoot.getHeight());
                }
            });
        }
    }

    /**
     * Sends one batched request that names every data set the startup needs, plus the root size
     * for the splash image. Regional data is requested only when none is stored yet. The answer
     * goes to StartupDataCallback.
     */
    private void fetchStartupData(int width, int height) {
        Map<String, String> map = prefs.getRequestParams();
        map.put("requests[0]", "products");
        map.put("requests[1]", "main_page");
        if (prefs.getRegional().isEmpty()) map.put("requests[2]", "regional");
        map.put("requests[3]", "product_layout");
        map.put("requests[4]", "payments");
        map.put("requests[6]", "max_cart_item");
        map.put("requests[7]", "config");
        map.put("requests[10]", "top_menu");
        map.put("requests[11]", "bottom_menu");
        map.put("requests[12]", "payment_group");
        map.put("requests[13]", "toolbar");
        map.put("requests[14]", "toolbar_button");
        map.put("requests[17]", "top_menu_v5");
        map.put("requests[18]", "account");
        // The measured size is sent in pixels as strings; for example, width 1080 and height 2200
        // become "1080" and "2200".
        map.put("requests[splash_screen][screen_width]", String.valueOf(width));
        map.put("requests[splash_screen][screen_height]", String.valueOf(height));

        ApiClient api = new ApiClient(this);
        api.post(prefs.getApiUrl("get"), map, new StartupDataCallback(this));
    }

    /**
     * Called from StartupDataCallback with the parsed splash settings, or with null when there are
     * none or the data step failed. The stored background is removed first, so home sees either a
     * fresh image or none at all.
     */
    final void showSplashImage(SplashConfig config) {
        prefs.getPrefs().edit().remove("home_bg_image").apply();

        String backgroundUrl = (String) prefs.getConfig("home_bg_image_url", "");
        // Without a background URL, the next screen opens at once.
        if (!backgroundUrl.isEmpty()) {
            // caches the home background as base64 before leaving
            Glide.with(activity).asBitmap().diskCacheStrategy(DiskCacheStrategy.DATA)
                    .load(prefs.glideUrl(backgroundUrl))
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            saveBackground(resource, transition);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed download leaves no stored background and still moves on to
                            // the next screen.
                            prefs.getPrefs().edit().remove("home_bg_image").apply();
                            if(!navigated) openNextScreen(config);
                        }

                        private void saveBackground(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The bitmap is stored as a quality-100 JPEG encoded as Base64 text,
                            // because putString only accepts strings.
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            byte[] binaryBytes = byteArrayOutputStream.toByteArray();
                            String base64 = Base64.encodeToString(binaryBytes, Base64.DEFAULT);
                            prefs.getPrefs().edit().putString("home_bg_image", base64).apply();
                            if(!navigated) openNextScreen(config);
                        }
                    });

            // Whichever comes first, the download result or this 10-second timer, opens the next
            // screen. For example, if the image takes 12 s, the timer navigates at 10 s; the later
            // download is still saved, but no second navigation happens.
            new Handler().postDelayed(() -> {
                if(!navigated) openNextScreen(config);
            }, 10 * 1000); // timeout 10 seconds
        } else openNextScreen(config);
    }

    /**
     * Picks the screen that follows startup. A pending action with data takes priority over any
     * splash image. Without one, a splash config runs the image loader; otherwise home opens
     * directly with the task cleared.
     */
    private void openNextScreen(SplashConfig config) {
        navigated = true;
        boolean customContactList = (Boolean) prefs.getConfig("custom_contact_list", false);
        // The background service starts only when the config flag custom_contact_list is true; the
        // default is false.
        if (customContactList) startService(new Intent(activity, W38sService.class));

        if (action != null && data != null) {
            switch (action) {
                case "deposit_details":
                    finish();
                    // For the two detail screens, data must be a decimal integer string, because
                    // Integer.parseInt throws NumberFormatException otherwise.
                    startActivity(new Intent(activity, DepositDetailsActivity.class)
                            .putExtra("id", Integer.parseInt(data)));
                    break;
                case "transaction_details":
                    finish();
                    startActivity(new Intent(activity, TransactionDetailsActivity.class)
                            .putExtra("id", Integer.parseInt(data)));
                    break;
                case "popup":
                    // Home receives the startup flag plus the raw data under the same key as the
                    // action; this holds for popup, webview and popup_webview.
                    startActivity(new Intent(activity, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("popup", data));
                    finish();
                    break;
                case "webview":
                    startActivity(new Intent(activity, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("webview", data));
                    finish();
                    break;
                case "popup_webview":
                    startActivity(new Intent(activity, HomeActivity.class)
                            .putExtra("startup", true)
                            .putExtra("popup_webview", data));
                    finish();
                    break;
                // Any other action name falls back to home with only the startup flag.
                default:
                    finish();
                    startActivity(new Intent(activity, HomeActivity.class).putExtra("startup", true));
            }
        } else {
            if (config != null) {
                splashImageLoader = new SplashImageLoader(config);
                splashImageLoader.withCallback(new SplashNavigator(this)).load();
            } else {
                finish();
                startActivity(new Intent(activity, HomeActivity.class)
                        .putExtra("startup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Called by routeUserFlow and StartupDataCallback. Finishing removes startup from the back
     * stack before login opens.
     */
    final void openLogin() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Decides what follows the config fetch. With no stored account id or token, login opens. A
     * server-required PIN shows the entry screen, which validatePin checks. A locally stored PIN
     * is compared on the device. With neither, the data load starts at once.
     */
    private void routeUserFlow() {
        String pin = prefs.getPin();

        if (prefs.getAccountId().isEmpty() || prefs.getToken().isEmpty()) {
            openLogin();
        } else {
            // Server-checked PIN: the field length comes from getPinLength, and each completed
            // entry is sent to validate-pin.
            if (prefs.isPinRequired()) {
                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
                TextView applicationName = findViewById(R.id.application_name);
                applicationName.setText(R.string.set_pin);
                TextView pinHelper = findViewById(R.id.pin_helper);
                pinHelper.setText((String) prefs.getConfig("pin_helper", getString(R.string.set_pin_helper)));
                pinHelper.setVisibility(View.VISIBLE);

                OtpView otpView = findViewById(R.id.otp_view);
                otpView.setItemCount(prefs.getPinLength());
                otpView.requestFocus();
                otpView.setOtpCompletionListener(otp -> validatePin(otpView, otp));

                // The keyboard's done action also submits, but only once at least four characters
                // are entered. Returning false leaves the default handling of the action in place.
                otpView.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (otpView.getText() != null && otpView.getText().length() >= 4) {
                            validatePin(otpView, otpView.getText().toString());
                        }
                    }
                    return false;
                });

                MaterialButton show = findViewById(R.id.show);
                show.setOnClickListener(v -> {
                    // The button's current label holds the toggle state. If it reads show, the PIN
                    // is masked, so masking is turned off and the label flips to hide.
                    if (show.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                        otpView.setMaskingChar(null);
                        show.setText(R.string.hide);
                    } else {
                        otpView.setMaskingChar("●");
                        show.setText(R.string.show);
                    }
                });

                // Keeps the keyboard open and resizes the layout so the PIN field stays visible
                // above it.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                findViewById(R.id.backbutton).setOnClickListener(b -> ExitActivity.exitApp(activity));

                // Logout asks for confirmation first. The positive button opens login; stored
                // credentials are not changed here.
                findViewById(R.id.logout).setOnClickListener(l -> {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                    alert.setTitle(R.string.session_expired);
                    alert.setMessage(getString(R.string.are_you_sure_leave));
                    alert.setPositiveButton(R.string.login, (dialog, which) -> {
                        finish();
                        startActivity(new Intent(activity, LoginActivity.class));
                    });
                    alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        //do nothing
                    });
                    alert.show();
                });
            } else if (!pin.isEmpty()) {
                // Local PIN: the field length equals the stored PIN's length, so completion fires
                // only after exactly that many digits. The comparison happens on the device, with
                // no request.
                progressBar.setVisibility(View.GONE);
                splashLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);

                TextView privateCode = findViewById(R.id.private_code);
                OtpView otpView = findViewById(R.id.otp_view);

                otpView.setItemCount(pin.length());
                otpView.requestFocus();
                otpView.setOtpCompletionListener(input -> {
                    if (input.equals(pin)) {
                        // The keyboard is hidden, and the screen change waits 200 ms; then the
                        // progress state is shown and loadWhenLaidOut starts the data load.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                        new Handler().postDelayed(() -> {
                            progressBar.setVisibility(View.VISIBLE);
                            splashLayout.setVisibility(View.GONE);
                            pinLayout.setVisibility(View.GONE);

                            loadWhenLaidOut();
                        }, 200);
                    } else {
                        // Wrong PIN: the same red flash and 500 ms reset as the server path, but
                        // the message view keeps its existing text and is shown for 1500 ms.
                        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background_focus));
                        new Handler().postDelayed(() -> {
                            otpView.setText("");
                            otpView.setTextColor(getResources().getColor(R.color.body_text));
                            otpView.setItemBackground(ContextCompat.getDrawable(activity, R.drawable.otp_layout_background));
                        }, 500);

                        privateCode.setVisibility(View.VISIBLE);
                        privateCode.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                        new Handler().postDelayed(() -> {
                            privateCode.clearAnimation();
                            privateCode.setVisibility(View.GONE);
                        }, 1500);
                    }
                });

                MaterialButton show = findViewById(R.id.show);
                show.setOnClickListener(v -> {
                    if (show.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                        otpView.setMaskingChar(null);
                        show.setText(R.string.hide);
                    } else {
                        otpView.setMaskingChar("●");
                        show.setText(R.string.show);
                    }
                });

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                findViewById(R.id.backbutton).setOnClickListener(b -> ExitActivity.exitApp(activity));

                findViewById(R.id.logout).setOnClickListener(l -> {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
                    alert.setTitle(R.string.session_expired);
                    alert.setMessage(getString(R.string.are_you_sure_leave));
                    alert.setPositiveButton(R.string.login, (dialog, which) -> {
                        finish();
                        startActivity(new Intent(activity, LoginActivity.class));
                    });
                    alert.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        //do nothing
                    });
                    alert.show();
                });
            } else loadWhenLaidOut();
        }
    }

    private void validatePin(OtpView otpView, String pin) {
        // Shows a dialog the user cannot dismiss, then posts the PIN with the usual request
        // parameters. PinValidationCallback dismisses the dialog on both success and error.
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(getString(R.string.processing)).setCancelable(false).build();
        dialog.show();

        Map<String, String> map = prefs.getRequestParams();
        map.put("pin", pin);

        ApiClient api = new ApiClient(this);
        api.post(prefs.getApiUrl("validate-pin"), map, new PinValidationCallback(this, dialog, otpView));
    }

    /**
     * Holds the splash screen settings parsed from the startup data: an image URL, a display time
     * in seconds, and an expiry in seconds since the epoch, where 0 means no expiry.
     */
    static class SplashConfig {
        private String imageUrl;
        private int timeout;
        private long expiry;

        long getExpiry() {
            return expiry;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeout() {
            return timeout;
        }

        void setExpiry(long expiry) {
            this.expiry = expiry;
        }

        void setImageUrl(String url) {
            this.imageUrl = url;
        }

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * Receives results from SplashImageLoader: onSkip when no image will be shown, or
     * onImageLoaded with the bitmap plus the config's timeout and expiry.
     */
    interface SplashCallback {
        void onSkip();

        void onImageLoaded(Bitmap bitmap, int timeout, long expiry);
    }

    /**
     * Loads the splash image through Picasso and reports the result through its callback.
     * withCallback must be called before load, because load calls the callback on every path.
     */
    static class SplashImageLoader {
        private final SplashConfig config;
        private SplashCallback callback;
        // Picasso keeps its Target only weakly; this keeps it until the image has arrived.
        private Target target;

        SplashImageLoader(SplashConfig config) {
            this.config = config;
        }

        SplashImageLoader withCallback(SplashCallback callback) {
            this.callback = callback;
            return this;
        }

        void load() {
            // An empty URL skips without loading. The URL must not be null, because isEmpty is
            // called on it.
            if (config.getImageUrl().isEmpty()) {
                callback.onSkip();
                return;
            }
            // Expiry is compared in whole seconds. With expiry 1000 and now 2000, the image is
            // skipped; with expiry 0, it is never treated as expired.
            long now = System.currentTimeMillis() / 1000;
            if (config.getExpiry() != 0 && config.getExpiry() < now) {
                callback.onSkip();
                return;
            }
            Picasso.get().load(config.getImageUrl())
                    .into(target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            callback.onImageLoaded(bitmap, config.getTimeout(), config.getExpiry());
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // A failed download skips the image, so startup still continues to
                            // home.
                            callback.onSkip();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        }
    }
}
