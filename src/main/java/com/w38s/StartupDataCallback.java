/*
 * Processes the batched startup data answer and fills the stored caches that later screens read.
 * On success it saves account details, main page, products, menus, config, product layout, toolbar
 * settings and payments, builds an optional SplashConfig, and passes it to showSplashImage. A
 * success flag of false leads to verification, login or an alert. A network error shows an alert
 * with an exit button and, in one case, a retry button.
 */
package com.w38s;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import config.ButtonConfig;

import utils.ApiClient;
import utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

class StartupDataCallback implements ApiClient.ApiCallback {

    final StartupActivity startup;

    StartupDataCallback(StartupActivity startup) {
        this.startup = startup;
    }

    @Override
    public void onError(String msg) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(startup.activity);
        alert.setTitle(R.string.alert);
        alert.setMessage(msg);
        alert.setNegativeButton(R.string.exit, (dialog, which) -> ExitActivity.exitApp(startup.activity));
        // Retry is offered only when regional data is already stored. It skips the data step and
        // continues with no splash config.
        if (!startup.prefs.getRegional().isEmpty()) {
            alert.setPositiveButton(R.string.retry, (dialogInterface, i) -> startup.showSplashImage(null));
        }
        alert.setCancelable(false);
        alert.create().show();
    }

    @Override
    public void onSuccess(String response) {
        // Cached products, main page, payments and product_info are cleared before parsing, so a
        // response that fails to parse leaves them empty rather than stale.
        startup.prefs.clearProducts();
        startup.prefs.clearMainPage();
        startup.prefs.clearPayments();
        startup.prefs.getPrefs().edit().remove("product_info").apply();
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // The account, main_page, products and payments keys are required. org.json's
                // getJSONObject throws for an absent key, which lands in the catch block after the
                // earlier writes have already taken effect.
                JSONObject account = json.getJSONObject("account").getJSONObject("results");
                startup.prefs.getPrefs().edit()
                        .putString("balance_str", account.getString("balance_str"))
                        .putString("user_name", account.getString("name"))
                        .putString("user_email", account.getString("email"))
                        .putString("user_phone", account.getString("phone"))
                        .apply();

                JSONObject mainPage = json.getJSONObject("main_page");
                startup.prefs.saveMainPage(mainPage.getJSONArray("results"));

                JSONObject products = json.getJSONObject("products");
                startup.prefs.saveProducts(products.getJSONArray("results"));

                // Optional sections are stored only when present. Each menu section must also
                // carry success true; otherwise its stored copy is removed, so an old menu does
                // not linger.
                if (json.has("regional")) {
                    startup.prefs.setRegional(json.getJSONObject("regional").getJSONArray("results"));
                }

                if (json.has("other_menu")) {
                    startup.prefs.getPrefs().edit()
                            .putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString())
                            .apply();
                }

                if (json.has("top_menu_v5") && json.getJSONObject("top_menu_v5").getBoolean("success")) {
                    JSONObject top_menu = json.getJSONObject("top_menu_v5").getJSONObject("results");
                    startup.prefs.getPrefs().edit()
                            .putString("custom_top_menu_v5", top_menu.toString())
                            .apply();
                } else startup.prefs.getPrefs().edit().remove("custom_top_menu_v5").apply();

                // old top menu
                startup.prefs.getPrefs().edit().remove("custom_top_menu_v4").apply();
                startup.prefs.getPrefs().edit().remove("custom_top_menu_v3").apply();
                startup.prefs.getPrefs().edit().remove("custom_top_menu_v2").apply();

                if (json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                    JSONObject top_menu = json.getJSONObject("top_menu").getJSONObject("results");
                    startup.prefs.getPrefs().edit()
                            .putString("custom_top_menu", top_menu.toString())
                            .apply();
                } else startup.prefs.getPrefs().edit().remove("custom_top_menu").apply();

                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenu = json.getJSONObject("bottom_menu").getJSONObject("results");
                    startup.prefs.getPrefs().edit()
                            .putString("custom_bottom_menu", bottomMenu.toString())
                            .apply();
                } else startup.prefs.getPrefs().edit().remove("custom_bottom_menu").apply();

                startup.prefs.saveConfig(json);
                // Below Android 7.0 (API 24) the layout is always list. From API 24 on, the
                // server's result is used, with list as the default when the key is absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (json.has("product_layout")) {
                        startup.prefs.setProductLayout(json.getJSONObject("product_layout").getString("result"));
                    } else {
                        startup.prefs.setProductLayout("list");
                    }
                } else {
                    startup.prefs.setProductLayout("list");
                }

                // Absent toolbar sections are saved as empty objects rather than skipped.
                JSONObject toolbar = json.has("toolbar") ? json.getJSONObject("toolbar").getJSONObject("results") : new JSONObject();
                JSONObject toolbarButton = json.has("toolbar_button") ? json.getJSONObject("toolbar_button").getJSONObject("results") : new JSONObject();
                ButtonConfig.save(startup.activity, toolbar, toolbarButton);

                StartupActivity.SplashConfig config = null;
                // A splash config is built only when splash_screen is present with success true.
                // Its URL goes through resolveUrl, and expired is read as an int and stored in the
                // long expiry.
                if (json.has("splash_screen") && json.getJSONObject("splash_screen").getBoolean("success")) {
                    JSONObject result = json.getJSONObject("splash_screen").getJSONObject("results");
                    config = new StartupActivity.SplashConfig();
                    config.setImageUrl(startup.prefs.resolveUrl(result.getString("image_url")));
                    config.setTimeout(result.getInt("timeout"));
                    config.setExpiry(result.getInt("expired"));
                }

                JSONObject payments = json.getJSONObject("payments");
                startup.prefs.savePayments(payments.getJSONArray("results"));

                if (json.has("payment_group")) {
                    JSONObject paymentGroup = json.getJSONObject("payment_group");
                    startup.prefs.savePaymentGroups(paymentGroup.getJSONObject("results"));
                }

                startup.showSplashImage(config);
            } else {
                // An error_code of unverified shows the message as a warning toast and sends the
                // user to verification; return stops any further handling.
                if (json.has("error_code") && json.getString("error_code").equals("unverified")) {
                    Toaster.make(startup.activity, json.getString("message"), Toast.LENGTH_SHORT, Toaster.WARNING).show();

                    startup.finish();
                    startup.startActivity(new Intent(startup.activity, VerificationsActivity.class));
                    return;
                }

                // A message starting with this fixed text clears the stored token and opens login.
                // Any other failure message appears in an alert that cannot be cancelled, offering
                // exit or login.
                if (json.getString("message").startsWith("Token tidak benar")) {
                    startup.prefs.saveToken("");
                    startup.openLogin();
                } else {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(startup.activity);
                    alert.setMessage(json.getString("message"));
                    alert.setCancelable(false);
                    alert.setNegativeButton(R.string.exit, (dialog, which) -> ExitActivity.exitApp(startup.activity));
                    alert.setPositiveButton(R.string.login, (dialog, which) -> startup.openLogin());
                    alert.setTitle(R.string.alert);
                    alert.show();
                }
            }
        } catch (JSONException e) {
            // A parse failure shows the exception text and still continues to the next screen,
            // without a splash config.
            Toaster.make(startup.activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            startup.showSplashImage(null);
        }
    }
}
