/*
 * Drives the app's home screen. onCreate sets up the toolbar, drawer, bottom bar, permission
 * launchers and intent extras, then calls loadMainPage. loadMainPage builds a ScreenHost from the
 * cached main page, or fetches it with loadHomeData first. It then sends the account request,
 * whose reply AccountLoadCallback writes into preferences before calling loadTopMenu and
 * updateToolbar again. Shared state lives mainly in prefs: menus, balance, notification count and
 * toolbar config are cached there, and the rendering methods read them back. Permission flow is
 * sequenced through pendingPermissionRequest: notification first, then location, then GPS
 * settings, then the hidden geolocation WebView.
 */
package com.w38s;

import screen.ScreenHost;

import sections.BalanceView;
import app.banner.BannerCarousel;
import app.banner.CardBinder;
import sections.TopMenuV5View;
import sections.TopMenuView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import components.PinDialog;
import checkout.PrivacyPolicyDialog;
import checkout.TermsOfServiceDialog;
import checkout.ToastHelper;

import dialogs.LoadingDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import config.ButtonConfig;
import config.SettingsProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import utils.ApiClient;
import utils.LockScreenHelper;
import helpers.MenuHelper;
import utils.Toaster;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener; the inherited contact-picking support is used by
 * HomeActivityPurchaseCallback.
 */
public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    Toolbar toolbar;
    SettingsProvider.LocationSettings locationSettings;
    AppBarLayout appBar;
    RelativeLayout topMenuLayout;
    ScreenHost screenHost;
    /**
     * Set in onCreate when a base64 background is cached, and passed to the top-menu and balance
     * views so they can draw over the image.
     */
    boolean hasBackgroundImage = false;

    TextView userNameView;
    TextView userEmailView;
    MenuItem chipMenuItem;
    /**
     * Stored into pendingPermissionRequest before opening the location settings screen, so
     * settingsLauncher's callback knows to check GPS again.
     */
    final int locationSettingsRequest;
    final int appSettingsRequest;

    /**
     * Read once from config in onCreate; when true, each onResume after the first re-sends the
     * account request.
     */
    boolean autoRefresh;
    SwipeRefreshLayout swipeRefresh;
    BottomNavigationView bottomNavigation;

    ApiClient requestSender;
    Menu navigationMenu;

    ActivityResultLauncher<Intent> settingsLauncher;
    ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Compared with pendingPermissionRequest in onCreate and in the permissions callback to tell
     * the notification request apart from the location request.
     */
    static int notificationRequestCode;
    /**
     * Tells the shared launcher callbacks which request is in flight; -1 means a location
     * permission request.
     */
    int pendingPermissionRequest = -1;
    /**
     * Armed by the first back press and cleared after 2000 ms; a second press inside that window
     * exits.
     */
    boolean backPressedOnce = false;
    /**
     * Set before super.onCreate and cleared at the end of onResume, so only the very first resume
     * skips the auto-refresh.
     */
    boolean justCreated;

    public HomeActivity() {
        locationSettingsRequest = 21;
        appSettingsRequest = 22;
    }

    private void initOptionalViews() {}

    /**
     * Rebuilds the home content from scratch: old views are removed and a new ScreenHost replaces
     * the previous one, so it can safely run again after loadHomeData fetches a fresh page.
     */
    private void loadMainPage() {
        LinearLayout homeMenu = findViewById(R.id.home_menu);
        homeMenu.removeAllViews();

        // The purchase callback routes orders, contact picking and transaction results from home
        // items back to this activity.
        screenHost = new ScreenHost(this, homeMenu, new HomeActivityPurchaseCallback(this));
        screenHost.setLockScreenHelper(lockScreenHelper);

        // Added before the main-page items, with notifyChanges false so the menu is appended
        // rather than replacing an item 0 that does not exist yet.
        loadTopMenu(false);

        try {
            JSONArray mainPage = new JSONArray(prefs.getMainPage());

            // A cached page renders at once and only the account data is refreshed; an empty cache
            // triggers the full fetch, which calls back into this method on success.
            if (mainPage.length() != 0) {
                screenHost.setItems(mainPage);
                loadAccountData(false);
            } else {
                loadHomeData();
            }
        } catch (JSONException e) {
            // An unreadable cached page is treated like an empty one.
            loadHomeData();
        }
    }

    /**
     * Registered through OnBackPressedDispatcher in onCreate. An open drawer is closed first, so
     * exiting always takes two presses on the bare screen.
     */
    @SuppressLint("MissingSuperCall")
    public void handleBackPress() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                ExitActivity.exitApp(activity);
            } else {
                backPressedOnce = true;
                Toast.makeText(this, getString(R.string.str_press_back_twice), Toast.LENGTH_SHORT).show();
                // Example: presses at 0 ms and 1500 ms exit the app; presses at 0 ms and 2500 ms
                // only show the toast twice.
                new Handler().postDelayed(() -> backPressedOnce = false, 2000);
            }
        }
    }

    /**
     * Runs after location permission is granted and again each time the user returns from location
     * settings. It loops back through settingsLauncher until GPS is on or the user denies.
     */
    private void checkLocationServices() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A device without a location service skips the GPS check and never loads the geolocation
        // page.
        if (locationManager == null) {
            return;
        }

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String message = locationSettings.getGpsDisabledMessage();

            View dialogContainer = View.inflate(activity, R.layout.layout_message, null);
            TextView messageView = dialogContainer.findViewById(R.id.message);

            // The flag-taking fromHtml overload exists from API 24; older devices use the
            // deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                messageView.setText(Html.fromHtml(message));
            }

            // Lets links in the message open the terms, privacy policy or a URL instead of being
            // inert text.
            messageView.setOnTouchListener(linkTouchListener(messageView));
            new MaterialAlertDialogBuilder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.str_location_permission)
                    .setView(dialogContainer)
                    .setNegativeButton(R.string.str_deny, (dialog, which) -> {
                        // Denying exits only when location is configured as mandatory; otherwise
                        // the dialog just closes and location is not loaded.
                        if (locationSettings.getRequirement().isMandatory()) {
                            ExitActivity.exitApp(activity);
                        }
                    })
                    .setPositiveButton(R.string.str_open_settings, (dialog, which) -> {
                        // Must be set before launching so the settingsLauncher result handler
                        // re-runs this check.
                        pendingPermissionRequest = locationSettingsRequest;
                        settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .show();
        } else {
            loadGeolocation();
        }
    }

    /**
     * Does nothing when location is disabled in settings. Resetting to -1 sends the permissions
     * callback into its location branch instead of the notification branch.
     */
    private void requestLocation() {
        if (locationSettings.isEnabled()) {
            pendingPermissionRequest = -1;
            permissionsLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    /**
     * Full refresh used on first run and by swipe-to-refresh: it caches products, config, menus
     * and the main page, then rebuilds the page via loadMainPage.
     */
    private void loadHomeData() {
        Map<String, String> postData = prefs.getRequestParams();

        // The requests[n] indices are the keys the server reads; each value names a section
        // expected back under the same name in the reply.
        postData.put("requests[0]", "products");
        postData.put("requests[1]", "main_page");
        postData.put("requests[3]", "top_menu");
        postData.put("requests[4]", "bottom_menu");
        postData.put("requests[7]", "top_menu_v5");
        postData.put("requests[8]", "config");

        // Both callbacks stop the refresh spinner first so it never stays spinning after a reply
        // or failure.
        requestSender.post(prefs.getApiUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                // A null error message falls back to the generic connection-error string.
                ToastHelper.show(activity, message == null ? getString(R.string.str_connection_error) : message, false);
            }

            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);

                try {
                    JSONObject result = new JSONObject(response);

                    if (result.getBoolean("success")) {
                        // Config is saved before the menus so later reads of prefs.getConfig see
                        // the new values.
                        prefs.saveConfig(result);

                        JSONArray products = result.getJSONObject("products").getJSONArray("results");
                        prefs.saveProducts(products);

                        // other_menu is only stored, never cleared, when the section is absent.
                        if (result.has("other_menu")) {
                            prefs.getPrefs().edit().putString("other_menu", result.getJSONObject("other_menu")
                                    .getJSONArray("results").toString()).apply();
                        }

                        // Same top-menu caching as AccountLoadCallback, so either request leaves
                        // loadTopMenu with consistent keys.
                        if (result.has("top_menu_v5") && result.getJSONObject("top_menu_v5")
                                .getBoolean("success")) {
                            prefs.getPrefs().edit().putString("custom_top_menu_v5", result.getJSONObject("top_menu_v5")
                                    .getJSONObject("results").toString()).apply();
                        } else {
                            prefs.getPrefs().edit().remove("custom_top_menu_v5").apply();
                        }

                        prefs.getPrefs().edit().remove("custom_top_menu_v4").apply();
                        prefs.getPrefs().edit().remove("custom_top_menu_v3").apply();
                        prefs.getPrefs().edit().remove("custom_top_menu_v2").apply();

                        if (result.has("top_menu") && result.getJSONObject("top_menu")
                                .getBoolean("success")) {
                            JSONObject topMenu = result.getJSONObject("top_menu")
                                    .getJSONObject("results");

                            prefs.getPrefs().edit().putString("custom_top_menu", topMenu.toString()).apply();
                        } else {
                            prefs.getPrefs().edit().remove("custom_top_menu").apply();
                        }

                        if (result.has("bottom_menu") && result.getJSONObject("bottom_menu")
                                .getBoolean("success")) {
                            JSONObject bottomMenu = result.getJSONObject("bottom_menu")
                                    .getJSONObject("results");

                            // The bottom bar is redrawn only when the cached JSON differs from the
                            // new menu.
                            if (!prefs.getPrefs().getString("custom_bottom_menu", "")
                                    .equals(bottomMenu.toString())) {

                                prefs.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                                MenuHelper.applyBottomMenu(activity, findViewById(R.id.bottom_navigation), bottomMenu);
                            }
                        } else {
                            prefs.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }

                        JSONArray homePage = result.getJSONObject("main_page").getJSONArray("results");

                        // An empty page is not cached and loadMainPage is not called, so the
                        // current screen stays and no account request is sent.
                        if (homePage.length() > 0) {
                            prefs.saveMainPage(result.getJSONObject("main_page").getJSONArray("results"));
                            loadMainPage();
                        }
                    } else {
                        // A reply with "success" false shows the server's message; a missing
                        // "message" key lands in the catch below.
                        ToastHelper.show(activity, result.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // Parse errors show the exception text, or the connection-error string when it
                    // has none.
                    ToastHelper.show(activity,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.str_connection_error),
                            false);
                }
            }
        });
    }

    /**
     * Builds the non-cancelable sheet shared by both privacy-policy modes. The buttons are wired
     * on show, after the sheet has its content.
     */
    private BottomSheetDialog createPolicySheet(View bottomSheet) {
        @SuppressLint("inflateParams")
        BottomSheetDialog privacySheet = new BottomSheetDialog(activity);
        privacySheet.setContentView(bottomSheet);
        privacySheet.setCancelable(false);

        privacySheet.setOnShowListener(dialog -> {
            bottomSheet.findViewById(R.id.btn_close).setOnClickListener(v -> {
                dialog.dismiss();
                // Closing the policy sheet exits the app, so the user must acknowledge to keep
                // using it.
                ExitActivity.exitApp(activity);
            });

            bottomSheet.findViewById(R.id.btn_acknowledge).setOnClickListener(v -> {
                dialog.dismiss();
                // Once acknowledged, loadAccountData stops asking for privacy_policy, payments and
                // payment_group on cold starts.
                prefs.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
            });

            // Remove the dimmed background and size the sheet to the content height
            BottomSheetDialog d = (BottomSheetDialog) dialog;

            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            FrameLayout sheetContainer = d.findViewById(R.id.design_bottom_sheet);
            if (sheetContainer != null) {
                // Peeking at the full content height makes the sheet open fully expanded instead
                // of at the default partial height.
                BottomSheetBehavior.from(sheetContainer).setPeekHeight(bottomSheet.getHeight());
            }
        });

        return privacySheet;
    }

    /**
     * Opened from the drawer: shows the server's policy in the sheet in read-only mode. Any
     * failure falls back to opening the configured privacy URL.
     */
    private void loadPrivacyPolicy() {
        final Map<String, String> postData = prefs.getRequestParams();
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(getString(R.string.str_loading_dialog))
                .setCancelable(false)
                .build();

        // Get Privacy Policy
        postData.put("requests[0]", "privacy_policy");

        loadingDialog.show();
        requestSender.post(prefs.getApiUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject result = new JSONObject(response);

                    if (result.getBoolean("success")) {
                        if (result.has("privacy_policy")) {
                            showPrivacyPolicy(result.getJSONObject("privacy_policy")
                                    .getString("content"), false);
                        } else {
                            // A successful reply without the section opens the "privacy_url"
                            // config value, defaulting to "privacy-policy".
                            prefs.openUrl(prefs.getConfig("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    prefs.openUrl(prefs.getConfig("privacy_url", "privacy-policy").toString());
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                prefs.openUrl(prefs.getConfig("privacy_url", "privacy-policy").toString());
            }
        });
    }

    /**
     * mustAccept true comes from AccountLoadCallback and keeps the close-and-exit button; false is
     * the read-only drawer mode with a single full-width OK button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void showPrivacyPolicy(String content, boolean mustAccept) {
        final String webViewUserAgent = "WebView";
        @SuppressLint("InflateParams")
        View bottomSheet = View.inflate(activity, R.layout.privacy_policy_bottom_sheet, null);
        ((TextView) bottomSheet.findViewById(R.id.title)).setText(R.string.str_privacy_policy);

        WebView webView = bottomSheet.findViewById(R.id.webview);

        if (!mustAccept) {
            bottomSheet.findViewById(R.id.btn_close).setVisibility(View.GONE);
            MaterialButton btnAcknowledge = bottomSheet.findViewById(R.id.btn_acknowledge);
            btnAcknowledge.setText(R.string.str_ok);
            btnAcknowledge.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        bottomSheet.findViewById(R.id.sheet_progress).setVisibility(View.GONE);

        // Acknowledge stays disabled until the HTML finishes loading, so it cannot be accepted
        // before the content has been shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed resource hides the WebView but leaves the sheet and its buttons in
                // place.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bottomSheet.findViewById(R.id.btn_acknowledge).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true blocks every link navigation inside the policy view.
                return true;
            }
        });

        // Sets a fixed user agent string before the content is loaded.
        webView.getSettings().setUserAgentString(webViewUserAgent);
        prefs.loadHtml(this, webView, content, lockScreenHelper);

        // Runs before the sheet is shown; onPageFinished above re-enables the button.
        bottomSheet.findViewById(R.id.btn_acknowledge).setEnabled(false);

        BottomSheetDialog privacySheet = createPolicySheet(bottomSheet);
        privacySheet.show();
    }

    /**
     * Called with the navigation_menu results from each account load. An empty array leaves the
     * drawer unchanged, because the group is cleared only when there are items to add.
     */
    void buildNavigationMenu(JSONArray results) {
        if (results.length() > 0) {
            // Removing the group first keeps repeated account loads from stacking duplicate items.
            navigationMenu.removeGroup(R.id.grp_other_menu);

            try {
                MenuHelper iconService = new MenuHelper(activity);

                for (int i = 0; i < results.length(); i++) {
                    JSONObject menuItem = results.getJSONObject(i);
                    String action = menuItem.getString("url");
                    String label = menuItem.getString("label");

                    // An entry whose label matches the contact-us string takes over the existing
                    // drawer item, attaching a listener that opens the server URL instead of
                    // adding a second item.
                    if (label.equals(getString(R.string.str_contact_us))) {
                        final MenuItem item = navigationMenu.findItem(R.id.nav_contact_us);
                        item.setOnMenuItemClickListener(clicked -> {
                            prefs.openUrl(prefs.resolveUrl(action));
                            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                            return true;
                        });

                        applyFontToMenuItem(item);
                    } else {
                        // Other entries go into grp_other_menu with an icon that MenuHelper
                        // chooses from the label.
                        final MenuItem item = navigationMenu.add(R.id.grp_other_menu, 0, 0, label);
                        item.setIcon(iconService.getIcon(label));

                        item.setOnMenuItemClickListener(clicked -> {
                            prefs.openUrl(prefs.resolveUrl(action));
                            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                            return true;
                        });
                        applyFontToMenuItem(item);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Applies the cached ButtonConfig. It is called once in onCreate, again in onCreateOptionsMenu
     * once the chip item exists, and after each account load.
     */
    void updateToolbar() {
        ButtonConfig config = ButtonConfig.load(activity);
        ImageView logoView = findViewById(R.id.image_view);

        // A logo replaces both the title and the drawer icon; without one, the title shows and the
        // drawer icon depends on hide_sidebar_menu.
        if (!config.logoUrl.isEmpty()) {
            logoView.setVisibility(View.VISIBLE);

            Glide.with(activity)
                    .load(config.logoUrl)
                    .into(logoView);

            toolbar.setTitle("");

            if (toolbar.getNavigationIcon() != null) {
                toolbar.setNavigationIcon(null);
            }
        } else {
            logoView.setVisibility(View.GONE);

            toolbar.setTitle(config.title);

            if (!(boolean) prefs.getConfig("hide_sidebar_menu", false)) {
                toolbar.setNavigationIcon(R.drawable.ic_baseline_menu_24);
            } else {
                toolbar.setNavigationIcon(null);
            }
        }

        // Null until onCreateOptionsMenu has run, so the first call from onCreate only updates the
        // logo and title.
        if (chipMenuItem != null) {
            if (config.button != null) {
                View customView = chipMenuItem.getActionView();
                Chip chip = customView.findViewById(R.id.chip);

                chip.setText(config.button.text);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    chip.setTooltipText(config.button.text);
                }

                // The icon is loaded into a throwaway ImageView only to obtain a drawable, which
                // is then placed in the chip's start or end slot.
                if (!config.button.iconUrl.isEmpty()) {
                    ImageView chipIcon = new ImageView(activity);

                    Picasso.get().load(prefs.resolveUrl(config.button.iconUrl))
                            .into(chipIcon, new Callback() {
                                @Override
                                public void onError(Exception e) {
                                    chip.setChipIconVisible(false);
                                    chip.setCloseIconVisible(true);

                                    chip.setChipIcon(null);
                                    chip.setCloseIcon(null);
                                }

                                @Override
                                public void onSuccess() {
                                    chip.setChipIcon(chipIcon.getDrawable());

                                    // "end" uses the chip's close-icon slot to show the icon on
                                    // the right; any other value puts it in the start slot.
                                    if (config.button.iconPosition.equals("end")) {
                                        chip.setCloseIcon(chipIcon.getDrawable());
                                        chip.setCloseIconVisible(true);

                                        chip.setChipIcon(null);
                                        chip.setChipIconVisible(false);
                                    } else {
                                        chip.setChipIcon(chipIcon.getDrawable());
                                        chip.setChipIconVisible(true);

                                        chip.setCloseIcon(null);
                                        chip.setCloseIconVisible(false);
                                    }
                                }
                            });
                }

                // Colors apply only in light mode: accent defaults are set first, then any
                // non-empty configured hex string overrides each one.
                if (!prefs.isDarkMode()) {
                    chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.bg_light)));
                    chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.accent)));
                    chip.setTextColor(getResources().getColor(R.color.accent));

                    if (!config.button.colors.background.isEmpty()) {
                        chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(config.button.colors.background)));
                    }

                    if (!config.button.colors.stroke.isEmpty()) {
                        chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(config.button.colors.stroke)));
                    }

                    if (!config.button.colors.text.isEmpty()) {
                        chip.setTextColor(Color.parseColor(config.button.colors.text));
                    }
                }

                // The badge view is shown or hidden on every call, so a config without a badge
                // hides one shown before.
                if (config.button.showBadge) {
                    ImageView badge = customView.findViewById(R.id.badge);

                    if (!config.button.colors.badge.isEmpty()) {
                        badge.setImageTintList(ColorStateList.valueOf(Color.parseColor(config.button.colors.badge)));
                    }

                    badge.setVisibility(View.VISIBLE);
                } else {
                    //noinspection ConstantConditions
                    customView.findViewById(R.id.badge).setVisibility(View.GONE);
                }

                chipMenuItem.setVisible(true);

                // No listener is attached when the URL is empty.
                if (!config.button.url.isEmpty()) {
                    chip.setOnClickListener(v -> prefs.openUrl(config.button.url));
                }
            } else {
                chipMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Picks one top-of-page item by priority: V5 layout, then V1, then the plain balance view.
     * true replaces item 0 in screenHost and false appends it.
     */
    void loadTopMenu(boolean notifyChanges) {
        boolean menuLoaded = applyTopMenuV5(notifyChanges);

        if (!menuLoaded) {
            menuLoaded = applyTopMenuV1(notifyChanges);
        }

        if (!menuLoaded) {
            applyBalanceMenu(notifyChanges);
        }
    }

    /**
     * Reads the custom_top_menu JSON cached by the account or home request. It returns false when
     * the key is absent or parsing fails, so the balance view is used instead.
     */
    private boolean applyTopMenuV1(boolean notifyChanges) {
        boolean menuLoaded = false;

        // Checking contains avoids parsing the "{}" default, which would fail on the required
        // "menu" key.
        if (prefs.getPrefs().contains("custom_top_menu")) {
            try {
                JSONObject topMenu = new JSONObject(prefs.getPrefs().getString("custom_top_menu", "{}"));

                TopMenuView.Data menu = new TopMenuView.Data();

                if (topMenu.has("background_color")) {
                    menu.backgroundColor = topMenu.getString("background_color");
                }

                if (topMenu.has("divider_color")) {
                    menu.dividerColor = topMenu.getString("divider_color");
                }

                menu.header = TopMenuView.Header.Parser.parse(topMenu);
                menu.menu = TopMenuView.MenuItems.Parser.parse(topMenu.get("menu"));

                if (topMenu.has("flash_info")) {
                    menu.flashInfo = TopMenuView.FlashInfo.Parser.parse(topMenu.getJSONObject("flash_info"));
                } else {
                    menu.flashInfo = null;
                }

                menu.hasBackground = hasBackgroundImage;

                // With true, the item at index 0 is replaced, which assumes the top menu was added
                // first by loadMainPage.
                if (notifyChanges) {
                    screenHost.setItem(0, menu);
                } else {
                    screenHost.addItem(menu);
                }

                menuLoaded = true;
            } catch (JSONException e) {
                // A malformed menu shows an error toast and returns false, so loadTopMenu falls
                // back to the balance view.
                Toaster.make(activity, "Top Menu V1 Error!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        }

        return menuLoaded;
    }

    /**
     * Builds TopMenuV5View data from custom_top_menu_v5. It returns true only when content.menu is
     * a JSON object; otherwise loadTopMenu tries V1.
     */
    private boolean applyTopMenuV5(boolean notifyChanges) {
        boolean menuLoaded = false;
        // The standard app bar is restored before parsing, so a missing or failed V5 menu never
        // leaves the screen without a toolbar.
        appBar.setVisibility(View.VISIBLE);
        topMenuLayout.setVisibility(View.GONE);

        if (prefs.getPrefs().contains("custom_top_menu_v5")) {
            try {
                JSONObject topMenu = new JSONObject(prefs.getPrefs().getString(
                        "custom_top_menu_v5", "{}"));
                TopMenuV5View.Data menu = new TopMenuV5View.Data();
                JSONObject content = topMenu.getJSONObject("content");

                // Without an object menu nothing is added and the app bar stays visible, even if
                // the toolbar section is valid.
                if (content.has("menu") && content.get("menu") instanceof JSONObject) {
                    menu.content.menu = TopMenuView.MenuItems.Parser.parse(content.get("menu"));

                    if (topMenu.has("toolbar") && topMenu.get("toolbar") instanceof JSONObject) {
                        JSONObject jsonObject = topMenu.getJSONObject("toolbar");

                        menu.toolbar.root = topMenuLayout;
                        menu.toolbar.backgroundColor = jsonObject.getString("background_color");
                        menu.toolbar.imageUrl = jsonObject.getString("logo");
                        menu.toolbar.title.text = jsonObject.getJSONObject("title").getString("text");
                        menu.toolbar.title.textColor = jsonObject.getJSONObject("title").getString("text_color");
                        menu.toolbar.subtitle.text = jsonObject.getJSONObject("subtitle").getString("text");
                        menu.toolbar.subtitle.textColor = jsonObject.getJSONObject("subtitle").getString("text_color");

                        if (jsonObject.has("button")) {
                            // An array of buttons gives icon buttons with badges and no footer
                            // button; a single object gives one footer button and no icon list.
                            if (jsonObject.get("button") instanceof JSONArray) {
                                JSONArray buttonsArray = jsonObject.getJSONArray("button");

                                for (int i = 0; i < buttonsArray.length(); i++) {
                                    CardBinder.CardData.ButtonData button = new CardBinder.CardData.ButtonData();
                                    JSONObject obj = buttonsArray.getJSONObject(i);

                                    button.iconUrl = obj.getString("icon");
                                    button.linkUrl = obj.getString("url");
                                    button.showBadge = obj.getBoolean("show_badge");
                                    button.buttonBackgroundColor = obj.getString("background_color");
                                    button.badgeColor = obj.getString("badge_color");
                                    button.badgeText = obj.has("badge_text")
                                            ? obj.getString("badge_text") : "";

                                    button.badgeTextColor = obj.has("badge_text_color")
                                            ? obj.getString("badge_text_color") : "";

                                    menu.toolbar.buttons.add(button);
                                }

                                // When button is an array, the footer button is nulled so the view
                                // renders only the icon list.
                                menu.toolbar.footerButton = null;
                            } else if (jsonObject.get("button") instanceof JSONObject) {
                                // When button is an object, the icon list is nulled and only the
                                // footer button is filled in.
                                menu.toolbar.buttons = null;

                                JSONObject obj = jsonObject.getJSONObject("button");
                                menu.toolbar.footerButton.text = obj.getString("label");
                                menu.toolbar.footerButton.url = obj.getString("url");
                                menu.toolbar.footerButton.iconUrl = obj.getString("icon");
                                menu.toolbar.footerButton.iconPosition = obj.getString("icon_position");

                                if (obj.has("colors")) {
                                    JSONObject jsonObj = obj.getJSONObject("colors");
                                    menu.toolbar.footerButton.colors.background = jsonObj.has("background")
                                            ? jsonObj.getString("background")
                                            : "";

                                    menu.toolbar.footerButton.colors.stroke = jsonObj.has("stroke")
                                            ? jsonObj.getString("stroke")
                                            : "";

                                    menu.toolbar.footerButton.colors.text = jsonObj.has("text")
                                            ? jsonObj.getString("text")
                                            : "";
                                }
                            } else {
                                // Any other button type drops both button kinds.
                                menu.toolbar.buttons = null;
                                menu.toolbar.footerButton = null;
                            }
                        } else {
                            // With no button key only the icon list is cleared; footerButton keeps
                            // whatever TopMenuV5View.Data set it to.
                            menu.toolbar.buttons = null;
                        }

                        // A custom toolbar replaces the standard app bar: topMenuLayout is handed
                        // to the view as its root and made visible.
                        appBar.setVisibility(View.GONE);
                        topMenuLayout.setVisibility(View.VISIBLE);
                    } else {
                        menu.toolbar = null;
                    }

                    // A top-level banner wins over top_content and clears the top-content menu;
                    // top_content's own background color is ignored in that case.
                    if (topMenu.has("banner")) {
                        menu.topContent.banner = BannerCarousel.BannerConfig.fromJson(topMenu.getJSONObject("banner"));
                        menu.topContent.menu = null;
                    } else if (topMenu.has("top_content") && topMenu.get("top_content") instanceof JSONObject) {
                        JSONObject jsonObject = topMenu.getJSONObject("top_content");

                        if (jsonObject.has("background_color")) {
                            menu.topContent.backgroundColor = jsonObject.getString("background_color");
                        }

                        if (jsonObject.has("banner") && jsonObject.get("banner") instanceof JSONObject) {
                            menu.topContent.banner = BannerCarousel.BannerConfig.fromJson(jsonObject.getJSONObject("banner"));
                        } else {
                            menu.topContent.banner = null;
                        }

                        if (jsonObject.has("menu") && jsonObject.get("menu") instanceof JSONObject) {
                            menu.topContent.menu = TopMenuView.MenuItems.Parser.parse(jsonObject.get("menu"));
                        } else {
                            menu.topContent.menu = null;
                        }
                    } else {
                        menu.topContent.banner = null;
                        menu.topContent.menu = null;
                    }

                    if (content.has("background_color")) {
                        menu.content.backgroundColor = content.getString("background_color");
                    }

                    if (content.has("border_color")) {
                        menu.content.borderColor = content.getString("border_color");
                    }

                    if (content.has("divider_color")) {
                        menu.content.dividerColor = content.getString("divider_color");
                    }

                    JSONObject jsonObj = null;

                    // The headline object is taken from the first key present in this order:
                    // headline, top_menu, headline_menu.
                    if (content.has("headline") && content.get("headline") instanceof JSONObject) {
                        jsonObj = content.getJSONObject("headline");
                    } else if (content.has("top_menu") && content.get("top_menu") instanceof JSONObject) {
                        jsonObj = content.getJSONObject("top_menu");
                    } else if (content.has("headline_menu") && content.get("headline_menu") instanceof JSONObject) {
                        jsonObj = content.getJSONObject("headline_menu");
                    }

                    if (jsonObj != null) {
                        menu.content.headline = TopMenuV5View.Data.Headline.Parser.parse(jsonObj);
                    } else {
                        menu.content.headline = null;
                    }

                    if (content.has("flash_info") && content.get("flash_info") instanceof JSONObject) {
                        menu.content.flashInfo = TopMenuView.FlashInfo.Parser.parse(content.getJSONObject("flash_info"));
                    } else {
                        menu.content.flashInfo = null;
                    }

                    // Same replace-or-append rule as V1; only reached when parsing succeeded.
                    if (notifyChanges) {
                        screenHost.setItem(0, menu);
                    } else {
                        screenHost.addItem(menu);
                    }

                    menuLoaded = true;
                }
            } catch (JSONException e) {
                Toaster.make(activity, "Top Menu V5 Error!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        }

        return menuLoaded;
    }

    /**
     * Fallback top item built only from cached preferences, so it renders even before any network
     * reply.
     */
    private void applyBalanceMenu(boolean notifyChanges) {
        BalanceView.Data viewData = new BalanceView.Data();

        viewData.hasBackground = hasBackgroundImage;
        // Before the first account load, the balance slot shows the str_balance label and a
        // notification count of 0.
        viewData.balance = prefs.getPrefs().getString("balance_str", getString(R.string.str_balance));
        viewData.notificationCount = prefs.getPrefs().getInt("notification_count", 0);

        if (notifyChanges) {
            screenHost.setItem(0, viewData);
        } else {
            screenHost.addItem(viewData);
        }
    }

    /**
     * Loads a small HTML page into the home WebView that asks the browser for the device position.
     * This is reached only after the permission and GPS checks pass.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadGeolocation() {
        WebView webView = findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        prefs.setupWebView(this, webView, lockScreenHelper);

        webView.setWebChromeClient(new WebChromeClient() {
            // invoke(origin, true, false) allows this origin without saving the choice, so the
            // prompt can recur on a later load.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grant permission for getting user location
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Every resource the page requests is granted without asking the user.
                request.grant(request.getResources());
            }
        });

        // On success the script passes latitude and longitude to w38s.setLatLong; a failed lookup
        // is ignored.
        String script = "<script>\n" +
                "        if (navigator.geolocation) {\n" +
                "            navigator.geolocation.getCurrentPosition(function (e) {\n" +
                "                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n" +
                "            }, function (e) {});\n" +
                "        }\n" +
                "    </script>";

        prefs.loadHtml(this, webView, script, lockScreenHelper);
    }

    /**
     * Shows a resolved URL in a cancelable dialog for the "popup_webview" launch extra.
     */
    @SuppressLint("InflateParams")
    private void showPopupWebView(String content) {
        View dialogView = View.inflate(activity, R.layout.layout_webview, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        WebView webView = dialogView.findViewById(R.id.webview);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The client and settings are set up on show, so loading starts only once the dialog and
        // its progress bar exist.
        dialog.setOnShowListener(dialogInterface -> {
            webView.setWebViewClient(new PopupWebViewClient(HomeActivity.this, dialog, progressBar, webView));

            prefs.setupWebView(HomeActivity.this, webView, lockScreenHelper);
            webView.loadUrl(prefs.resolveUrl(content));
        });

        dialog.show();
    }

    /**
     * Builds a dialog from a popup object whose button fields are JSON arrays of [label, url];
     * only index 0 and index 1 are read.
     */
    void showPopupDialog(JSONObject results) throws JSONException {
        // Without "message" nothing is shown.
        if (!results.has("message")) return;

        @SuppressLint("InflateParams")
        View view = View.inflate(activity, R.layout.layout_popup, null);
        view.findViewById(R.id.popup_icon).setVisibility(View.GONE);
        view.findViewById(R.id.popup_progress).setVisibility(View.GONE);

        TextView titleView = view.findViewById(R.id.title);
        if (results.has("title")) {
            titleView.setMaxLines(2);
            titleView.setText(results.getString("title"));
        } else {
            titleView.setText(getString(R.string.str_alert));
        }

        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(results.getString("message"));

        // Both flags default to true. Example: {"cancelable": false} ignores back and outside
        // taps, and {"dismissable": false} makes a button with no URL exit the app.
        boolean cancelable = !results.has("cancelable") || results.getBoolean("cancelable");
        boolean dismissable = !results.has("dismissable") || results.getBoolean("dismissable");
        JSONArray positiveButton = null;
        JSONArray negativeButton = null;
        JSONArray neutralButton = null;

        // A button key holding anything but an array is treated as absent.
        if (results.has("positive_button") && results.get("positive_button") instanceof JSONArray) {
            positiveButton = results.getJSONArray("positive_button");
        }

        if (results.has("negative_button") && results.get("negative_button") instanceof JSONArray) {
            negativeButton = results.getJSONArray("negative_button");
        }

        if (results.has("neutral_button") && results.get("neutral_button") instanceof JSONArray) {
            neutralButton = results.getJSONArray("neutral_button");
        }

        @SuppressLint("InflateParams")
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(view);
        builder.setCancelable(cancelable);

        // Labels are set here with null listeners; the real handlers are attached on show so a
        // click does not close the dialog automatically.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton.getString(0), null);
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton.getString(0), null);
        }

        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton.getString(0), null);
        }

        AlertDialog dialog = builder.create();
        JSONArray finalPositiveButton = positiveButton;
        JSONArray finalNegativeButton = negativeButton;
        JSONArray finalNeutralButton = neutralButton;
        // getButton only returns the buttons after the dialog is shown, which is why the listeners
        // are installed here.
        dialog.setOnShowListener(dialogInterface -> {
            if (finalPositiveButton != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    try {
                        // isNull(1) is also true when the array has no second entry. Example:
                        // ["OK"] just closes the dialog, or exits the app when dismissable is
                        // false.
                        if (finalPositiveButton.isNull(1) || finalPositiveButton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(activity);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            // Example: ["Open", "page"] with dismissable true closes the dialog
                            // and opens "page"; with dismissable false the dialog stays open
                            // behind the opened page.
                            prefs.openUrl(finalPositiveButton.getString(1));
                        }
                    } catch (JSONException e) {
                        // A bad entry at index 1 is handled like a button with no URL.
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(activity);
                        }
                    }
                });
            }

            // Same rules as the positive button, applied to the negative one.
            if (finalNegativeButton != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    try {
                        if (finalNegativeButton.isNull(1) || finalNegativeButton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(activity);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            prefs.openUrl(finalNegativeButton.getString(1));
                        }
                    } catch (JSONException e) {
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(activity);
                        }
                    }
                });
            }

            // Same rules again for the neutral button.
            if (finalNeutralButton != null) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    try {
                        if (finalNeutralButton.isNull(1) || finalNeutralButton.getString(1).isEmpty()) {
                            if (dismissable) {
                                dialog.dismiss();
                            } else {
                                ExitActivity.exitApp(activity);
                            }
                        } else {
                            if (dismissable) {
                                dialog.dismiss();
                            }

                            prefs.openUrl(finalNeutralButton.getString(1));
                        }
                    } catch (JSONException e) {
                        if (dismissable) {
                            dialog.dismiss();
                        } else {
                            ExitActivity.exitApp(activity);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Sends the combined account request that AccountLoadCallback handles. isResuming true is the
     * onResume auto-refresh, which skips the one-time sections and the review prompt.
     */
    private void loadAccountData(boolean isResuming) {
        Map<String, String> postData = prefs.getRequestParams();

        // Get Account
        postData.put("requests[0]", "account");

        // Get Navigation Menu
        postData.put("requests[1]", "navigation_menu");

        // Get Unread Notification Count
        postData.put("requests[2]", "unread_notification_count");

        // Get Popup
        postData.put("requests[3]", "popup");

        postData.put("requests[4]", "config");

        // Privacy policy, payments and payment groups are asked for only on a non-resume load
        // before the policy has been acknowledged; once show_privacy_policy is false they are no
        // longer fetched.
        if (!isResuming && prefs.getPrefs().getBoolean("show_privacy_policy", true)) {
            // Get Privacy Policy
            postData.put("requests[5]", "privacy_policy");

            postData.put("requests[6]", "payments");

            postData.put("requests[7]", "payment_group");
        }

        // Get Toolbar Button
        postData.put("requests[8]", "toolbar_button");

        postData.put("requests[10]", "top_menu");

        postData.put("requests[11]", "bottom_menu");

        // Get Custom Toolbar
        postData.put("requests[12]", "toolbar");

        // The same top-menu sections as loadHomeData, so loadTopMenu(true) in the callback sees
        // fresh caches.
        postData.put("requests[15]", "top_menu_v5");

        requestSender.post(prefs.getApiUrl("get"), postData, new AccountLoadCallback(this, isResuming));
    }

    /**
     * Makes HTML links in the location dialogs work. Touch coordinates are turned into a character
     * offset, and the URLSpan at that offset decides the action.
     */
    private View.OnTouchListener linkTouchListener(TextView messageView) {
        return new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CharSequence text = messageView.getText();
                int offset = prefs.getOffsetForPosition(messageView, motionEvent.getX(), motionEvent.getY());
                // The cast assumes the text came from Html.fromHtml, which always returns a
                // Spanned.
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

                if (spans.length > 0) {
                    // "tos" and "privacy-policy" are link targets handled in-app; any other URL
                    // goes to prefs.openUrl.
                    if (spans[0].getURL().equals("tos")) {
                        new TermsOfServiceDialog(HomeActivity.this, true)
                                .setListener(new TermsOfServiceDialog.Listener() {
                                    @Override
                                    public void onAccept() {
                                    }

                                    @Override
                                    public void onDecline() {
                                        // Declining the terms or the policy from this dialog exits
                                        // only when location is mandatory; accepting does nothing
                                        // further.
                                        if (locationSettings.getRequirement().isMandatory()) {
                                            ExitActivity.exitApp(activity);
                                        }
                                    }
                                })
                                .show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(HomeActivity.this, true)
                                .setListener(new PrivacyPolicyDialog.Listener() {
                                    @Override
                                    public void onAccept() {
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (locationSettings.getRequirement().isMandatory()) {
                                            ExitActivity.exitApp(activity);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        prefs.openUrl(spans[0].getURL());
                    }

                    // A touch on a link returns false so the normal view handling still runs;
                    // touches elsewhere return true and are consumed.
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Order matters here. The launchers must be registered during onCreate, lockScreenHelper must
     * exist before loadMainPage hands it to ScreenHost, and the views must be found before
     * updateToolbar and loadMainPage use them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the onResume right after creation does not trigger a second
        // account load.
        justCreated = true;
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });

        // Initialize a new instance of LockScreenHelper class
        lockScreenHelper = new LockScreenHelper(this);

        autoRefresh = (boolean) prefs.getConfig("home_auto_refresh", false);
        requestSender = new ApiClient(this);

        setContentView(R.layout.layout_home_activity);
        // Zero animations make the home screen appear without a transition.
        overridePendingTransition(0, 0);
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appbar);
        topMenuLayout = findViewById(R.id.mv_top_menu);

        // Load the background image
        String base64 = prefs.getPrefs().getString("home_bg_image", "");

        // The cached background image is stored as base64 in preferences and decoded to a bitmap
        // for the coordinator view.
        if (!base64.isEmpty()) {
            hasBackgroundImage = true;

            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString,
                    0, decodedString.length);

            findViewById(R.id.coordinator).setBackground(new BitmapDrawable(getResources(), bitmap));
            // Clearing the app bar and toolbar backgrounds lets the image show through behind
            // them.
            appBar.setBackground(null);
            toolbar.setBackground(null);
        }

        locationSettings = prefs.getSettingsProvider().getLocationSettings();

        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Only a return from location settings is handled here; other results through this
            // launcher are ignored.
            if (pendingPermissionRequest == locationSettingsRequest) {
                checkLocationServices();
            }
        });

        permissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // This branch handles the notification request; whatever the answer, location
                    // is requested afterwards, either directly or when the explanation dialog
                    // closes.
                    if (pendingPermissionRequest == notificationRequestCode) {
                        // Boolean.FALSE.equals is null-safe, so a result without this key counts
                        // as not denied and goes straight to requestLocation.
                        if (Boolean.FALSE.equals(result.get(Manifest.permission.POST_NOTIFICATIONS))) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setTitle(getString(R.string.str_notification_permission));
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.str_notification_permission_message)
                                    .replace("{APP_NAME}", getString(R.string.app_name)));

                            builder.setNegativeButton(R.string.str_open_settings, (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("app_package", getPackageName());
                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                                startActivity(intent);
                            });

                            builder.setPositiveButton(R.string.str_ok, (dialog, which) -> {
                            });

                            // requestLocation runs on any dismissal, whichever button the user
                            // pressed.
                            builder.setOnDismissListener(dialog -> requestLocation());
                            AlertDialog dialog = builder.create();

                            // Keeps the screen on at full brightness while the notification
                            // explanation is showing.
                            dialog.setOnShowListener(dialogInterface -> {
                                //noinspection ConstantConditions
                                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
                                layout.screenBrightness = 1F;
                                dialog.getWindow().setAttributes(layout);
                            });

                            dialog.show();
                        } else {
                            requestLocation();
                        }
                    } else {
                        // Only the fine-location entry is acted on; other keys in the result are
                        // skipped.
                        for (Map.Entry<String, Boolean> item : result.entrySet()) {
                            if (item.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                Boolean isGranted = item.getValue();

                                if (isGranted) {
                                    checkLocationServices();
                                } else {
                                    String message = locationSettings.getDeniedMessage();

                                    // An empty denial message skips the explanation dialog and
                                    // goes straight to the mandatory check.
                                    if (message.isEmpty()) {
                                        if (locationSettings.getRequirement().isMandatory()) {
                                            ExitActivity.exitApp(activity);
                                        }
                                    } else {
                                        View dialogContainer = View.inflate(activity, R.layout.layout_message, null);
                                        TextView messageView = dialogContainer.findViewById(R.id.message);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            //noinspection deprecation
                                            messageView.setText(Html.fromHtml(message));
                                        }

                                        messageView.setOnTouchListener(linkTouchListener(messageView));
                                        new MaterialAlertDialogBuilder(activity).setCancelable(false)
                                                .setTitle(R.string.str_perm_is_needed)
                                                .setView(dialogContainer)
                                                .setNegativeButton(R.string.str_deny, (dialog, which) -> {
                                                    if (locationSettings.getRequirement().isMandatory()) {
                                                        ExitActivity.exitApp(activity);
                                                    }
                                                })
                                                .setPositiveButton(R.string.str_allow, (dialog, which) -> {
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                    activity.startActivity(intent);

                                                    // Even after opening app settings, a mandatory
                                                    // requirement exits the app immediately, so the user
                                                    // must relaunch after granting.
                                                    if (locationSettings.getRequirement().isMandatory()) {
                                                        ExitActivity.exitApp(activity);
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });

        // The notification permission prompt exists only on API 33 and later; older versions go
        // directly to the location request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check Notification Permission
            if (!prefs.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                pendingPermissionRequest = notificationRequestCode;
                permissionsLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            }
        }

        // When the notification request was launched, location is deferred to its callback so the
        // two prompts do not overlap.
        if (pendingPermissionRequest != notificationRequestCode) {
            requestLocation();
        }

        swipeRefresh = findViewById(R.id.home_swipe_refresh);

        String swipeRefreshColor = prefs.getBackgroundColor();

        // A configured background color applies in light mode; dark mode makes the refresh area
        // transparent.
        if (swipeRefreshColor != null) {
            if (!prefs.isDarkMode()) {
                swipeRefresh.setBackgroundColor(Color.parseColor(swipeRefreshColor));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // This call runs before the options menu exists, so only the logo and title are set now;
        // onCreateOptionsMenu repeats it for the chip.
        updateToolbar();
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(mToggle);
        mToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu()
                .findItem(R.id.nav_testimonial).
                setVisible(!(boolean) prefs.getConfig("hide_testimonial", false));
        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();

        for (int i = 0; i < navigationMenu.size(); i++) {
            applyFontToMenuItem(navigationMenu.getItem(i));
        }

        // Applied after the drawer toggle has installed its icon, so the hamburger is removed
        // whenever hide_sidebar_menu is set.
        if ((boolean) prefs.getConfig("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNavigation = findViewById(R.id.bottom_navigation);

        if (!(boolean) prefs.getConfig("hide_bottom_menu", false)) {
            Menu menu = bottomNavigation.getMenu();

            // A cached server bottom menu is applied at startup; a parse failure leaves the
            // default bar.
            if (prefs.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    MenuHelper.applyBottomMenu(activity, bottomNavigation,
                            new JSONObject(prefs.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException ignored) {
                }
            }

            // Home stays checked because this activity is the home tab.
            menu.findItem(R.id.nav_home).setChecked(true);

            for (int i = 0; i < menu.size(); i++) {
                applyFontToMenuItem(menu.getItem(i));
            }
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }

        // Until the account reply arrives, the header shows the cached name and email, or
        // str_balance when none are cached.
        View navHeader = navigationView.getHeaderView(0);

        userNameView = navHeader.findViewById(R.id.account_name);
        userEmailView = navHeader.findViewById(R.id.account_email);
        userNameView.setText(prefs.getPrefs().getString("user_name", getString(R.string.str_balance)));
        userEmailView.setText(prefs.getPrefs().getString("user_email", getString(R.string.str_balance)));

        String toolbarColor = (String) prefs.getConfig("toolbar_color", "");

        // Custom toolbar and status-bar colors are skipped in dark mode.
        if (!prefs.isDarkMode()) {
            if (!toolbarColor.isEmpty()) {
                int color = Color.parseColor(toolbarColor);
                getWindow().setStatusBarColor(color);
                toolbar.setBackgroundColor(color);
            }
        }

        String toolbarTextColor = (String) prefs.getConfig("toolbar_text_color", "");

        if (!prefs.isDarkMode()) {
            if (!toolbarTextColor.isEmpty()) {
                int textColor = Color.parseColor(toolbarTextColor);
                toolbar.setTitleTextColor(textColor);
                mToggle.getDrawerArrowDrawable().setColor(textColor);
            }
        }

        // At most one launch extra is handled, in this priority order, and each one is removed
        // after use so it does not act twice.
        Intent intent = getIntent();

        if (intent.hasExtra("webview")) {
            prefs.openUrl(intent.getStringExtra("webview"));
            intent.removeExtra("webview");
        } else if (intent.hasExtra("popup_webview")) {
            showPopupWebView(intent.getStringExtra("popup_webview"));
            intent.removeExtra("popup_webview");
        } else if (intent.hasExtra("popup")) {
            try {
                String popup = intent.getStringExtra("popup");

                if (popup != null) {
                    showPopupDialog(new JSONObject(popup));
                }
            } catch (JSONException ignored) {
            }
            intent.removeExtra("popup");
        } else if (intent.hasExtra("share_message")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("share_message"));
            sendIntent.setType("text/plain");

            // A missing share_title gives the chooser a null title.
            Intent shareIntent = Intent.createChooser(sendIntent,
                    intent.hasExtra("share_title") ? intent.getStringExtra("share_title") : null);
            intent.removeExtra("share_message");

            if (intent.hasExtra("share_title")) {
                intent.removeExtra("share_title");
            }

            startActivity(shareIntent);
        }

        initOptionalViews();
        // Must run after every view field is set, since it builds ScreenHost and the top menu from
        // them.
        loadMainPage();
        // Set only after loadMainPage has created screenHost; the lifecycle methods below check
        // for null because of this ordering.
        screenHost.lifecycleState = "onCreate";

        // Swipe-to-refresh reruns the full home fetch, which rebuilds the page through
        // loadMainPage when a non-empty page returns.
        swipeRefresh.setOnRefreshListener(HomeActivity.this::loadHomeData);

        // The PIN dialog opens on every creation while create_pin_dialog is true in config.
        if ((boolean) prefs.getConfig("create_pin_dialog", false)) {
            new PinDialog(this).open();
        }
    }

    /**
     * Drawer items without their own click listener land here; each opens an activity, except
     * privacy policy, which fetches and shows the policy sheet. The drawer is closed in every
     * case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_account) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (id == R.id.nav_testimonial) {
            startActivity(new Intent(this, TestimonialActivity.class));
        } else if (id == R.id.nav_blog) {
            startActivity(new Intent(this, BlogActivity.class));
        } else if (id == R.id.nav_tos) {
            startActivity(new Intent(this, TosActivity.class));
        } else if (id == R.id.nav_privacy_policy) {
            loadPrivacyPolicy();
        } else if (id == R.id.nav_faq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.nav_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (id == R.id.nav_transaction) {
            startActivity(new Intent(this, TransactionsActivity.class));
        } else if (id == R.id.nav_balance) {
            startActivity(new Intent(this, BalanceActivity.class));
        } else if (id == R.id.nav_notification) {
            startActivity(new Intent(this, NotificationActivity.class));
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Home is ignored because it is the current screen; other bottom items go to MenuHelper.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.nav_home) {
            MenuHelper.onMenuItemClick(this, item);
        }
    }

    /**
     * Adds the toolbar chip as a hidden action view; updateToolbar then shows it only when a
     * button is configured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        chipMenuItem = menu.add(R.string.str_balance);
        chipMenuItem.setActionView(R.layout.toolbar_chip);
        chipMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        chipMenuItem.setVisible(false);
        updateToolbar();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenHost != null) {
            screenHost.lifecycleState = "onDestroy";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screenHost != null) {
            screenHost.lifecycleState = "onPause";
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (screenHost != null) {
            screenHost.lifecycleState = "onRestart";
        }
    }

    /**
     * Forwards the lifecycle state to screenHost, then auto-refreshes account data on every resume
     * except the first after creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (screenHost != null) {
            screenHost.lifecycleState = "onResume";
        }

        // Example: with home_auto_refresh true, coming back from another activity sends
        // loadAccountData(true), while opening the app does not.
        if (!justCreated && autoRefresh) {
            loadAccountData(true);
        }

        justCreated = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (screenHost != null) {
            screenHost.lifecycleState = "onStop";
        }
    }
}
