/*
 * Fetches the account and the settings list in one server request while a cancelable loading
 * dialog is shown, then puts a SettingsFragment built from whatever parsed into the content area.
 * The fragment is also the path back in: applyTheme is called with the fragment's theme index,
 * stores it and asks that same fragment to rebuild. The loading dialog is created in loadSettings
 * and dismissed by either reply or by onDestroy, so it never outlives the screen.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.settings.SettingsFragment;
import core.Account;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.Toaster;

/**
 * The settings screen: asks the server for the account's security and the settings list, then
 * hosts SettingsFragment, which closes the screen when either is missing.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Created by loadSettings only, so it stays null when the screen is recreated with its
     * fragment already in place.
     */
    private LoadingDialog loadingDialog;

    /**
     * Only a fresh start hits the network; after recreation the fragment manager has already
     * restored SettingsFragment into android.R.id.content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        // A recreated screen gets its fragment back from the saved state.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
            loadSettings();
    }

    /**
     * Dismissing a showing dialog before the window goes away keeps Android from reporting a
     * leaked window when the screen closes during loading.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * One post carries two requests, "account" and "settings", and the reply holds one section per
     * request, each with its own success flag and results.
     */
    private void loadSettings() {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.loading))
                .setCancelable(true)
                .build();
        // Cancelling the dialog with back closes the whole screen, since there is nothing to show
        // without the reply.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.show();
        Map<String, String> params = prefs.getRequestParams();
        params.put("requests[0]", "account");
        params.put("requests[1]", "settings");
        new ApiClient(this).post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // The reply can arrive after the user has left; touching the dialog or the
                // fragment manager then would act on a dead activity.
                if (isFinishing() || isDestroyed())
                    return;
                loadingDialog.dismiss();
                // Both start as null and stay null when their section is missing, failed, or has
                // no results, and SettingsFragment receives these nulls as they are.
                Account account = null;
                String settings = null;
                // A JSONException part way through keeps whatever was parsed before it, so the
                // account can be set while settings stays null.
                try {
                    JSONObject response = new JSONObject(body);
                    // Only a failed top-level reply shows the server message and closes the
                    // screen; a failed section alone still opens the fragment.
                    if (!response.optBoolean("success")) {
                        Toaster.make(SettingsActivity.this, response.optString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        finish();
                        return;
                    }
                    JSONObject accountSection = response.optJSONObject("account");
                    if (accountSection != null && accountSection.optBoolean("success") && accountSection.optJSONObject("results") != null)
                        account = Account.fromJson(accountSection.getJSONObject("results"));
                    JSONObject settingsSection = response.optJSONObject("settings");
                    if (settingsSection != null && settingsSection.optBoolean("success") && settingsSection.optJSONArray("results") != null)
                        settings = settingsSection.getJSONArray("results").toString();
                } catch (JSONException ignored) {
                }
                // Committed now: a queued commit would still be running when the fragment presses
                // back to close the screen, and the fragment manager refuses that.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, SettingsFragment.newInstance(account, settings))
                        .commitNowAllowingStateLoss();
            }

            @Override
            public void onError(String message) {
                if (isFinishing() || isDestroyed())
                    return;
                // Network failures always end the screen after the error toast, unlike a failed
                // section.
                loadingDialog.dismiss();
                Toaster.make(SettingsActivity.this, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
                finish();
            }
        });
    }

    /**
     * Keeps the theme chosen in SettingsFragment (0 light, 1 dark, 2 system) as the app_theme_id
     * BaseActivity reads (1 light, 2 dark, 0 system), applies it and redraws the screen so the
     * choice is shown.
     */
    public void applyTheme(int theme) {
        // Maps the fragment's index to the stored id, e.g. 1 (dark) becomes 2, which the next line
        // turns into MODE_NIGHT_YES; any index other than 0 or 1 becomes 0, follow system.
        int themeId = theme == 0 ? 1 : theme == 1 ? 2 : 0;
        prefs.getPrefs().edit().putInt("app_theme_id", themeId).apply();
        AppCompatDelegate.setDefaultNightMode(themeId == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : themeId == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The fragment may be absent if the settings never loaded, in which case only the
        // preference and night mode change.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof SettingsFragment) {
            try {
                ((SettingsFragment) fragment).buildScreen();
            } catch (JSONException ignored) {
            }
        }
    }
}
