/*
 * Runs when the combined account request made by HomeActivity.loadAccountData succeeds, and copies
 * the returned sections into HomeActivity's views and cached preferences. It parses one JSON
 * envelope, and only when "success" is true does it update the drawer header, the toolbar config,
 * the cached menus, payments and counters. It may also show a popup, the privacy sheet or a review
 * prompt. It ends by asking HomeActivity to rebuild the top of the screen from those caches. It
 * reaches into HomeActivity's package-private fields and methods, so it only works while that
 * activity is alive.
 */
package com.w38s;

import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import config.ButtonConfig;

import utils.ApiClient;
import helpers.MenuHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the activity and the resume flag; every side effect goes
 * through home and its prefs.
 */
class AccountLoadCallback implements ApiClient.ApiCallback {
    final HomeActivity home;
    /**
     * True when the request came from onResume's auto-refresh rather than from first loading the
     * page; it only blocks the review prompt below.
     */
    final boolean fromResume;

    AccountLoadCallback(HomeActivity homeActivity, boolean isResuming) {
        home = homeActivity;
        fromResume = isResuming;
    }

    @Override
    public void onSuccess(String response) {
        // Any missing key or wrong type throws JSONException, caught at the end, so every later
        // step is skipped while the steps already done stay applied.
        try {
            JSONObject result = new JSONObject(response);

            // An envelope with "success" false is dropped without a message, leaving the cached UI
            // as it was.
            if (result.getBoolean("success")) {
                home.prefs.saveConfig(result);
                JSONObject accountResults = result.getJSONObject("account").getJSONObject("results");
                home.userNameView.setText(accountResults.getString("name"));
                home.userEmailView.setText(accountResults.getString("email"));

                // Start of Toolbar Customization
                JSONObject toolbar = result.has("toolbar") ? result.getJSONObject("toolbar")
                        .getJSONObject("results") : new JSONObject().put("title",
                        "Hai, " + accountResults.getString("name"));

                JSONObject toolbarButton = result.has("toolbar_button") ? result.getJSONObject("toolbar_button")
                        .getJSONObject("results") : new JSONObject();

                // When there is no "toolbar" section, the saved toolbar is a title-only object
                // built from the account name; a missing button section is saved as an empty
                // object. updateToolbar then reads both back through ButtonConfig.load.
                ButtonConfig.save(home.activity, toolbar, toolbarButton);

                home.updateToolbar();

                // Load unread notification count
                if (result.has("unread_notification_count")) {
                    // Cached for applyBalanceMenu, which shows this count when neither top-menu
                    // variant loads.
                    home.prefs.getPrefs().edit().putInt("notification_count", result
                            .getJSONObject("unread_notification_count").getInt("result")).apply();
                }

                if (result.has("bottom_menu") && result.getJSONObject("bottom_menu")
                        .getBoolean("success")) {
                    JSONObject bottomMenu = result.getJSONObject("bottom_menu")
                            .getJSONObject("results");

                    // Comparing the serialized JSON with the cached string means the bottom bar is
                    // rebuilt only when the server's menu actually changed.
                    if (!home.prefs.getPrefs().getString("custom_bottom_menu", "")
                            .equals(bottomMenu.toString())) {

                        home.prefs.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        MenuHelper.applyBottomMenu(home.activity, home.bottomNavigation, bottomMenu);
                    }
                } else {
                    // Clearing the key does not reset the bar already on screen; onCreate falls
                    // back to the default bar on the next launch.
                    home.prefs.getPrefs().edit().remove("custom_bottom_menu").apply();
                }

                // Show Popup
                if (result.has("popup") && result.get("popup") instanceof JSONObject
                        && result.getJSONObject("popup").getBoolean("success")) {

                    // The popup section must be an object with "success" true; showPopupDialog
                    // itself returns early when "message" is absent.
                    home.showPopupDialog(result.getJSONObject("popup").getJSONObject("results"));
                }

                // These values let the next cold start fill the drawer header and balance view
                // before the network answers.
                SharedPreferences.Editor editor = home.prefs.getPrefs().edit();
                editor.putString("balance_str", accountResults.getString("balance_str"))
                        .putString("user_name", accountResults.getString("name"))
                        .putString("user_email", accountResults.getString("email"))
                        .putString("user_phone", accountResults.getString("phone"))
                        .apply();

                // Update Top Menu
                if (result.has("top_menu_v5") && result.getJSONObject("top_menu_v5")
                        .getBoolean("success")) {
                    home.prefs.getPrefs().edit().putString("custom_top_menu_v5", result
                            .getJSONObject("top_menu_v5").getJSONObject("results").toString()).apply();
                } else {
                    home.prefs.getPrefs().edit().remove("custom_top_menu_v5").apply();
                }

                // These older top-menu keys are cleared on every successful load, so only
                // custom_top_menu_v5 and custom_top_menu are left for loadTopMenu to find.
                home.prefs.getPrefs().edit().remove("custom_top_menu_v4").apply();
                home.prefs.getPrefs().edit().remove("custom_top_menu_v3").apply();
                home.prefs.getPrefs().edit().remove("custom_top_menu_v2").apply();

                if (result.has("top_menu") && result.getJSONObject("top_menu")
                        .getBoolean("success")) {
                    JSONObject topMenu = result.getJSONObject("top_menu")
                            .getJSONObject("results");

                    home.prefs.getPrefs().edit().putString("custom_top_menu", topMenu.toString()).apply();
                } else {
                    home.prefs.getPrefs().edit().remove("custom_top_menu").apply();
                }

                // Build Navigation Menu
                if (result.has("navigation_menu") && result.getJSONObject("navigation_menu")
                        .getBoolean("success")) {
                    if (result.getJSONObject("navigation_menu").has("override")) {
                        // The override flag is read but not applied
                        result.getJSONObject("navigation_menu").getBoolean("override");
                    }

                    // The menu is rebuilt only when the section reports success;
                    // buildNavigationMenu ignores an empty array.
                    home.buildNavigationMenu(result.getJSONObject("navigation_menu").getJSONArray("results"));
                }

                // Load Payments
                if (result.has("payments")) {
                    home.prefs.savePayments(result.getJSONObject("payments").getJSONArray("results"));
                }

                // Load Payment Group
                if (result.has("payment_group")) {
                    home.prefs.savePaymentGroups(result.getJSONObject("payment_group").getJSONObject("results"));
                }

                // privacy_policy is only requested on a non-resume load while show_privacy_policy
                // is still true. When present, it is shown with mustAccept, and the review prompt
                // is skipped for that load.
                if (result.has("privacy_policy")) {
                    home.showPrivacyPolicy(result.getJSONObject("privacy_policy").getString("content"), true);
                } else {
                    // Example: a balance of 0 on first load, or any resume refresh, never reaches
                    // the review flow.
                    if (!fromResume && accountResults.getLong("balance") > 0) {
                        ReviewManager reviewManager = ReviewManagerFactory.create(home);

                        // The result of the review flow is ignored; failures of either task
                        // produce no visible effect.
                        reviewManager.requestReviewFlow().addOnSuccessListener(reviewInfo -> reviewManager
                                .launchReviewFlow(home, reviewInfo)
                                .addOnSuccessListener(unused -> {
                                }));
                    }

                }

                // Called last so it reads every preference written above; true replaces item 0 of
                // screenHost instead of appending a second top menu.
                home.loadTopMenu(true);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Network errors are ignored, so the screen keeps whatever it showed from cache.
     */
    @Override
    public void onError(String message) {
    }
}
