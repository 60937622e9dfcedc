/*
 * Builds a settings screen from a JSON array that mixes named built-in sections and server-defined
 * categories, and sends changes back to the server. buildScreen walks settingsItems: string
 * entries add the built-in display, pin, print and security groups, and object entries become
 * categories whose items the add*Preference methods turn into typed rows. Each server row's change
 * listener either calls saveSetting directly or opens an OTP dialog whose callback calls it with
 * the code. saveSetting posts the change, reverts the row through applyDefaultValue when the
 * server refuses, and rebuilds the screen when refreshOnChange is set. onCreatePreferences must
 * run first, because it sets the fields the builders read.
 */
package app.settings;

import checkout.OtpDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import core.Account;
import core.Session;

import com.w38s.R;
import com.w38s.SettingsActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import androidx.activity.result.contract.ActivityResultContracts;

import utils.ApiClient;
import utils.Toaster;

import util.Strings;

import dialogs.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Read from the fragment arguments. The security section reads its OTP and switch states from
     * this account and updates them after a successful save.
     */
    Account account;
    Activity activity;
    Session session;
    ApiClient apiClient;
    /**
     * Section list that buildScreen walks. saveSetting replaces it with the server's "results"
     * array, so the next rebuild shows the layout the server returned.
     */
    JSONArray settingsItems;
    /**
     * Image picker registered in onCreatePreferences. The logo row launches it with an image MIME
     * filter.
     */
    ActivityResultLauncher resultLauncher;
    /**
     * Recreated by every addPrintPreferences call. The picker result updates whichever instance
     * was built last.
     */
    ImagePreference logoPreference;

    /**
     * Shows a new value as the row summary. For a list, the value is looked up among the entry
     * values and the matching label is shown; for example, a value at index 1 shows entries[1],
     * and an unknown value gives an empty summary. Text rows show the raw text, and any other type
     * is left alone. Returning true lets the library keep the value.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Runs the listener once with the value stored in the default shared preferences under the row
     * key, or an empty string if there is none. This fills the summary before any edit.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(preference.getKey(), ""));
    }

    /**
     * Turns a bitmap into PNG bytes, then into Base64 text that can be kept in the session prefs.
     * addPrintPreferences decodes this text again to show the logo.
     */
    private String encodeLogo(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Builds a checkbox from a server setting object. "key", "title", "enable", "summary" and
     * "defaultValue" must be present, or getString and getBoolean throw JSONException and the
     * whole build stops. "pinVerification" and "refreshOnChange" are optional and default to
     * false.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        CheckBoxPreference checkBox = new CheckBoxPreference(activity);
        String key = setting.getString("key");
        // The "custom_set_" prefix separates server-defined keys from the built-in ones. The
        // server itself receives the bare key, and saveSetting clears the same prefixed key.
        checkBox.setKey("custom_set_" + key);
        checkBox.setTitle(setting.getString("title"));
        checkBox.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            checkBox.setSummary(setting.getString("summary"));
        }
        applyDefaultValue(checkBox, setting);
        checkBox.setIconSpaceReserved(false);
        // Tapping the row removes any stored copy of this setting from the session prefs.
        // Returning false leaves the normal click handling in place.
        checkBox.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(checkBox.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        // The box is set by hand and false is returned, so the library does not persist the
        // change. With pinVerification, an OTP dialog collects a code first, and
        // CheckBoxPinCallback reverts the box on cancel. Without it, the value is saved at once
        // with an empty pin.
        checkBox.setOnPreferenceChangeListener((preference, newValue) -> {
            checkBox.setChecked((Boolean) newValue);
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new CheckBoxPinCallback(this, checkBox, key, setting, newValue, refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(checkBox, key, setting, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(checkBox);
    }

    /**
     * Adds the theme picker. Its entries and its values are both the theme names from the session.
     * The stored theme id is an index into that array, and an out-of-range id falls back to index
     * 0; for example, id 5 with three names shows and selects the first name.
     */
    private void addDisplayPreferences(PreferenceScreen screen) {
        PreferenceCategory categoryLayout = new PreferenceCategory(activity);
        categoryLayout.setTitle(R.string.display);
        categoryLayout.setIconSpaceReserved(false);
        screen.addPreference(categoryLayout);
        String[] themeNames = session.getThemeNames();
        int themeId = session.getPrefs().getInt("app_theme_id", Session.defaultThemeId);
        ListPreference themeListPreference = new ListPreference(activity);
        themeListPreference.setKey("app_theme_name");
        themeListPreference.setTitle(R.string.theme);
        themeListPreference.setDialogTitle(R.string.theme);
        themeListPreference.setIconSpaceReserved(false);
        themeListPreference.setSummary((themeId < themeNames.length) ? themeNames[themeId] : themeNames[0]);
        themeListPreference.setEntries(themeNames);
        themeListPreference.setEntryValues(themeNames);
        themeListPreference.setValueIndex((themeId < themeNames.length) ? themeId : 0);
        // Names equal to the light, dark and system strings map to ids 0, 1 and 2 for
        // SettingsActivity.applyTheme. The listener returns false in every case, so nothing is
        // stored here. The cast requires the host activity to be a SettingsActivity.
        themeListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (newValue.toString().equals(getString(R.string.theme_light))) {
                ((SettingsActivity) activity).applyTheme(0);
                return false;
            }
            if (newValue.toString().equals(getString(R.string.theme_dark))) {
                ((SettingsActivity) activity).applyTheme(1);
                return false;
            }
            if (newValue.toString().equals(getString(R.string.theme_system))) {
                ((SettingsActivity) activity).applyTheme(2);
                return false;
            }
            return false;
        });
        categoryLayout.addPreference(themeListPreference);
    }

    /**
     * A dropdown with no "items" is skipped entirely, so no row appears for it. Otherwise the row
     * is built like the checkbox, except that its value is a string chosen from the item values.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        if (setting.getJSONArray("items").length() == 0) {
            return;
        }
        DropDownPreference dropDown = new DropDownPreference(activity);
        String key = setting.getString("key");
        dropDown.setKey("custom_set_" + key);
        dropDown.setTitle(setting.getString("title"));
        dropDown.setDialogTitle(dropDown.getTitle());
        if (!setting.getString("summary").isEmpty()) {
            dropDown.setSummary(setting.getString("summary"));
        }
        dropDown.setEnabled(setting.getBoolean("enable"));
        applyDefaultValue(dropDown, setting);
        dropDown.setIconSpaceReserved(false);
        dropDown.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(dropDown.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        dropDown.setOnPreferenceChangeListener((preference, newValue) -> {
            // The selection is applied to the widget directly, because false is returned below and
            // the library would otherwise not show it.
            dropDown.setValue(newValue.toString());
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new DropDownPinCallback(this, dropDown, key, setting, newValue, refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(dropDown, key, setting, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(dropDown);
    }

    /**
     * Text settings have no "items" check. Their "defaultValue" becomes the starting text, and the
     * dialog title repeats the row title.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        EditTextPreference editText = new EditTextPreference(activity);
        String key = setting.getString("key");
        editText.setKey("custom_set_" + key);
        editText.setTitle(setting.getString("title"));
        editText.setDialogTitle(setting.getString("title"));
        editText.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            editText.setSummary(setting.getString("summary"));
        }
        applyDefaultValue(editText, setting);
        editText.setIconSpaceReserved(false);
        editText.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(editText.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        // The typed text is put into the field, then either confirmed with an OTP or saved right
        // away. Returning false keeps the library from storing it under the prefixed key.
        editText.setOnPreferenceChangeListener((preference, newValue) -> {
            editText.setText(newValue.toString());
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new EditTextPinCallback(this, editText, key, setting, newValue, refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(editText, key, setting, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(editText);
    }

    /**
     * An empty "items" array skips the setting without adding a row, the same as for dropdowns.
     */
    private void addListPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        if (setting.getJSONArray("items").length() == 0) {
            return;
        }
        ListPreference listPreference = new ListPreference(activity);
        String key = setting.getString("key");
        listPreference.setKey("custom_set_" + key);
        listPreference.setTitle(setting.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());
        if (!setting.getString("summary").isEmpty()) {
            listPreference.setSummary(setting.getString("summary"));
        }
        listPreference.setEnabled(setting.getBoolean("enable"));
        applyDefaultValue(listPreference, setting);
        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(listPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        // The same flow as the dropdown: apply the new value, then save it directly or after an
        // OTP, and return false so that nothing is persisted locally.
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            listPreference.setValue(newValue.toString());
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new ListPinCallback(this, listPreference, key, setting, newValue, refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(listPreference, key, setting, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(listPreference);
    }

    /**
     * A multi-select has no empty-items guard. An empty "items" array simply gives a row with no
     * choices.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        MultiSelectListPreference multiSelect = new MultiSelectListPreference(activity);
        String key = setting.getString("key");
        multiSelect.setKey("custom_set_" + key);
        multiSelect.setTitle(setting.getString("title"));
        multiSelect.setDialogTitle(multiSelect.getTitle());
        if (!setting.getString("summary").isEmpty()) {
            multiSelect.setSummary(setting.getString("summary"));
        }
        multiSelect.setEnabled(setting.getBoolean("enable"));
        applyDefaultValue(multiSelect, setting);
        multiSelect.setIconSpaceReserved(false);
        multiSelect.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(multiSelect.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        // The selected set is copied into an array and joined with commas, in the set's iteration
        // order; for example, {"a","b"} can become "a,b". That string is what the server receives,
        // and what the OTP callback carries.
        multiSelect.setOnPreferenceChangeListener((preference, newValue) -> {
            Set<String> set = (Set<String>) newValue;
            multiSelect.setValues(set);
            String[] array = new String[set.size()];
            int i = 0;
            for (String s : set) {
                array[i++] = s;
            }
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new MultiSelectPinCallback(this, multiSelect, key, setting, Strings.join(array, ","), refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(multiSelect, key, setting, Strings.join(array, ","), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(multiSelect);
    }

    /**
     * Arguments that are null are left out of the bundle. onCreatePreferences then treats a
     * missing account or settings string as an error and leaves the screen.
     */
    public static SettingsFragment newInstance(Account account, String settings) {
        Bundle args = new Bundle();
        if (account != null) {
            args.putSerializable("account", account);
        }
        if (settings != null) {
            args.putString("settings", settings);
        }
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void addPinCategory(PreferenceScreen screen) {
        addPinPreferences(screen);
    }

    /**
     * Adds two plain rows that only start activities. They hold no value and send nothing to the
     * server.
     */
    private void addPinPreferences(PreferenceScreen screen) {
        PreferenceCategory categoryPinAdd = new PreferenceCategory(activity);
        categoryPinAdd.setTitle(R.string.pin_add);
        categoryPinAdd.setIconSpaceReserved(false);
        screen.addPreference(categoryPinAdd);
        Preference pinAddTrx = new Preference(activity);
        pinAddTrx.setTitle(R.string.pin_trx_push);
        pinAddTrx.setIconSpaceReserved(false);
        pinAddTrx.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PinTrxActivity.class));
            return false;
        });
        categoryPinAdd.addPreference(pinAddTrx);
        Preference pinAddApp = new Preference(activity);
        pinAddApp.setTitle(R.string.pin_add_app);
        pinAddApp.setIconSpaceReserved(false);
        pinAddApp.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PinAppActivity.class));
            return false;
        });
        categoryPinAdd.addPreference(pinAddApp);
    }

    /**
     * Adds the print section: paper size, header, footer, a form switch and the logo picker.
     */
    private void addPrintPreferences(PreferenceScreen screen) {
        PreferenceCategory categoryPrint = new PreferenceCategory(activity);
        categoryPrint.setTitle(R.string.print);
        categoryPrint.setIconSpaceReserved(false);
        screen.addPreference(categoryPrint);
        ListPreference printSizePreference = new ListPreference(activity);
        printSizePreference.setKey("print_size");
        printSizePreference.setTitle(R.string.print_size);
        // The stored size defaults to "58mm". Index 0 is selected only for "58mm", and any other
        // stored value selects index 1.
        String print_size = session.getPrefs().getString("print_size", "58mm");
        printSizePreference.setSummary(print_size);
        printSizePreference.setEntries(session.getPrintSizes());
        printSizePreference.setEntryValues(session.getPrintSizes());
        printSizePreference.setDialogTitle(R.string.print_size);
        printSizePreference.setValueIndex(!print_size.equals("58mm") ? 1 : 0);
        printSizePreference.setIconSpaceReserved(false);
        // Only the summary is handled here. Because the listener returns true, the library keeps
        // the chosen size under "print_size".
        printSizePreference.setOnPreferenceChangeListener(summaryListener);
        categoryPrint.addPreference(printSizePreference);

        EditTextPreference printHeaderPreference = new EditTextPreference(activity);
        printHeaderPreference.setKey("print_header");
        printHeaderPreference.setTitle(R.string.print_header_);
        printHeaderPreference.setDialogTitle(R.string.print_header_);
        // The summary is first taken from the session prefs. bindSummary then resets it from the
        // default shared preferences under the same key.
        printHeaderPreference.setSummary(session.getPrefs().getString("print_header", ""));
        printHeaderPreference.setIconSpaceReserved(false);
        bindSummary(printHeaderPreference);
        categoryPrint.addPreference(printHeaderPreference);

        EditTextPreference printFooterPreference = new EditTextPreference(activity);
        printFooterPreference.setKey("print_footer");
        printFooterPreference.setDialogTitle(getString(R.string.print_footer));
        printFooterPreference.setTitle(getString(R.string.print_footer));
        printFooterPreference.setSummary(session.getPrefs().getString("print_footer", ""));
        printFooterPreference.setIconSpaceReserved(false);
        bindSummary(printFooterPreference);
        categoryPrint.addPreference(printFooterPreference);

        // No listener is attached, so the library alone stores the switch under "print_show_form".
        Preference printFormPreference = new SwitchPreferenceCompat(activity);
        printFormPreference.setKey("print_show_form");
        printFormPreference.setTitle(getString(R.string.show_form));
        printFormPreference.setSummary(getString(R.string.show_form_summary));
        printFormPreference.setIconSpaceReserved(false);
        categoryPrint.addPreference(printFormPreference);

        // The logo row shows the kept logo and opens the image picker registered in
        // onCreatePreferences.
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(R.string.print_logo);
        logoPreference.setCaption(getString(R.string.print_logo_summary), false);
        logoPreference.setIconSpaceReserved(false);
        // The logo is shown only when "print_use_logo" is true and a logo string is stored. That
        // string is the Base64 PNG written by the picker callback in onCreatePreferences.
        String logo = session.getPrefs().getString("logo", "");
        if (session.getPrefs().getBoolean("print_use_logo", false) && !logo.isEmpty()) {
            byte[] logoBytes = Base64.decode(logo, Base64.DEFAULT);
            logoPreference.setImage(BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length), false);
        }
        logoPreference.setOnPreferenceClickListener(preference -> {
            resultLauncher.launch("image/*");
            return false;
        });
        categoryPrint.addPreference(logoPreference);
    }

    /**
     * Sends all three security values in one request, so every change carries the full current
     * state. For example, turning login notification on with OTP "email" and verification off
     * sends otp=email, login_notify=1 and password_verify=no. The row stays disabled until the
     * request ends, and it is enabled again on both error and success.
     */
    private void updateSecurity(Preference preference, String pinType, boolean notification, boolean completeVerification) {
        preference.setEnabled(false);
        Map request = this.session.getRequestParams();
        request.put("otp", pinType);
        request.put("login_notify", notification ? "1" : "0");
        request.put("password_verify", completeVerification ? "yes" : "no");
        this.apiClient.post(this.session.getApiUrl("update-security"), request, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                preference.setEnabled(true);
                Toaster.make(activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String baseResponse) {
                preference.setEnabled(true);
                try {
                    JSONObject response = new JSONObject(baseResponse);
                    // A response with success false shows the server message and leaves the
                    // account unchanged. Only a successful response copies the three values into
                    // the account's security object.
                    if (!response.getBoolean("success")) {
                        Toaster.make(activity, response.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    } else {
                        account.getSecurity().set(pinType, notification, completeVerification);
                    }
                } catch (JSONException e) {
                    Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }

            }
        });
    }

    /**
     * Adds the password row, the OTP choice and two switches. Their stored state lives on the
     * server and in the account, not in local prefs.
     */
    private void addSecurityPreferences(PreferenceScreen screen) {
        PreferenceCategory categorySecurity = new PreferenceCategory(activity);
        categorySecurity.setTitle(R.string.security);
        categorySecurity.setIconSpaceReserved(false);
        screen.addPreference(categorySecurity);

        Preference changePasswordPreference = new Preference(activity);
        changePasswordPreference.setTitle(R.string.change_password);
        changePasswordPreference.setSummary(R.string.change_password_summary);
        changePasswordPreference.setIconSpaceReserved(false);
        changePasswordPreference.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        categorySecurity.addPreference(changePasswordPreference);

        // For one specific domain, the word "SMS" in the OTP label is replaced with another
        // channel name.
        String app_server_otp = getString(R.string.app_server_otp);
        if (session.getDomain().equals("partner-shop.example")) {
            app_server_otp = app_server_otp.replace("SMS", "WhatsApp");
        }
        // Labels and values are parallel arrays. The position of a value in data_otp_value picks
        // the label shown as the summary.
        String[] data_otp = new String[]{getString(R.string.e_mail), app_server_otp, getString(R.string.none)};
        String[] data_otp_value = new String[]{"email", "sms", "none"};
        ListPreference pinListPreference = new ListPreference(activity);
        pinListPreference.setKey("pref_otp");
        pinListPreference.setTitle(R.string.transaction_pin);
        pinListPreference.setDialogTitle(R.string.transaction_pin);
        // A null or empty OTP on the account is shown as "none". The summary lookup relies on the
        // value being one of the three entries in data_otp_value.
        pinListPreference.setValue((account.getSecurity().getOtp() != null && !account.getSecurity().getOtp().isEmpty()) ? account.getSecurity().getOtp() : "none");
        pinListPreference.setSummary(data_otp[Arrays.asList(data_otp_value).indexOf(pinListPreference.getValue())]);
        pinListPreference.setIconSpaceReserved(false);
        pinListPreference.setEntries(data_otp);
        pinListPreference.setEntryValues(data_otp_value);
        categorySecurity.addPreference(pinListPreference);

        SwitchPreference loginNotification = new SwitchPreference(activity);
        loginNotification.setKey("pref_login_notify");
        loginNotification.setTitle(R.string.login_notification);
        loginNotification.setIconSpaceReserved(false);
        loginNotification.setSummary(R.string.login_notification_summary);
        // The starting state comes from the account through setDefaultValue, rather than being set
        // directly.
        loginNotification.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotification.setChecked(loginNotification.isChecked());
        categorySecurity.addPreference(loginNotification);

        SwitchPreference completeVerification = new SwitchPreference(activity);
        completeVerification.setKey("pref_order_verify");
        completeVerification.setTitle(R.string.order_verify);
        completeVerification.setIconSpaceReserved(false);
        completeVerification.setSummary(R.string.order_verify_summary);
        completeVerification.setDefaultValue(account.getSecurity().isPasswordVerify());
        completeVerification.setChecked(completeVerification.isChecked());
        categorySecurity.addPreference(completeVerification);

        // Set up listeners to update server settings if changed
        pinListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            pinListPreference.setValue(newValue.toString());
            pinListPreference.setSummary(data_otp[Arrays.asList(data_otp_value).indexOf(newValue.toString())]);
            session.getPrefs().edit().remove(pinListPreference.getKey()).apply();
            // The other two values are read from their widgets at the time of the change, so
            // updateSecurity always gets the complete set. Returning false leaves storage to the
            // server round trip.
            updateSecurity(pinListPreference, pinListPreference.getValue(), loginNotification.isChecked(), completeVerification.isChecked());
            return false;
        });

        // The switch is flipped by hand, its local key is cleared, and the new state is sent
        // together with the current OTP choice and the verification switch.
        loginNotification.setOnPreferenceChangeListener((preference, newValue) -> {
            loginNotification.setChecked((Boolean) newValue);
            session.getPrefs().edit().remove(loginNotification.getKey()).apply();
            updateSecurity(loginNotification, pinListPreference.getValue(), loginNotification.isChecked(), completeVerification.isChecked());
            return false;
        });

        // This mirrors the login switch: it sends its own new state along with the other two
        // current values.
        completeVerification.setOnPreferenceChangeListener((preference, newValue) -> {
            completeVerification.setChecked((Boolean) newValue);
            session.getPrefs().edit().remove(completeVerification.getKey()).apply();
            updateSecurity(completeVerification, pinListPreference.getValue(), loginNotification.isChecked(), completeVerification.isChecked());
            return false;
        });
    }

    /**
     * Resets a row to the setting's "defaultValue". For choice types it also reloads the entries
     * from the "items" label and value pairs. It is called while building a row, when an OTP is
     * cancelled, and when the server rejects a change. A null setting does nothing. A
     * DropDownPreference is also a ListPreference, so the first branch catches it before the list
     * branch.
     */
    final void applyDefaultValue(Preference preference, JSONObject setting) throws JSONException {
        if (setting == null) {
            return;
        }
        if (preference instanceof DropDownPreference) {
            DropDownPreference dropDownPreference = (DropDownPreference) preference;
            // An empty item list returns early, leaving the entries and value untouched.
            JSONArray items = setting.getJSONArray("items");
            if (items.length() == 0) {
                return;
            }
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                entryValues[i] = item.getString("value");
            }
            dropDownPreference.setEntries(entries);
            dropDownPreference.setEntryValues(entryValues);
            dropDownPreference.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            switchPreference.setDefaultValue(setting.getBoolean("defaultValue"));
            switchPreference.setChecked(setting.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            checkBoxPreference.setDefaultValue(setting.getBoolean("defaultValue"));
            checkBoxPreference.setChecked(setting.getBoolean("defaultValue"));
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            JSONArray options = setting.getJSONArray("items");
            // Empty options leave the list as it is, the same as the dropdown case.
            if (options.length() <= 0) {
                return;
            }
            String[] labels = new String[options.length()];
            String[] values = new String[options.length()];
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                labels[i] = option.getString("label");
                values[i] = option.getString("value");
            }
            listPreference.setEntries(labels);
            listPreference.setEntryValues(values);
            listPreference.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            // The default is split on commas; for example, "a,b" gives {"a","b"}. An empty default
            // gives a set that holds one empty string.
            HashSet<String> defaultValues = new HashSet<>(Arrays.asList(setting.getString("defaultValue").split(",")));
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                entries[i] = item.getString("label");
                entryValues[i] = item.getString("value");
            }
            multiSelectListPreference.setEntries(entries);
            multiSelectListPreference.setEntryValues(entryValues);
            multiSelectListPreference.setValues(defaultValues);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(setting.getString("defaultValue"));
        }
    }

    /**
     * Posts one setting to the "get" endpoint under requests[settings], with "set" as the action.
     * The pin is empty when no OTP was asked for, and refresh is sent as "1" or "0". While the
     * request runs, a non-cancelable loading dialog covers the screen if refreshOnChange is set;
     * otherwise only this row is disabled, and a null preference skips that step.
     */
    final void saveSetting(Preference preference, final String keySettings, final JSONObject settingsObject, final String newValue, final String pin, final boolean refreshOnChange, final ChangeCallback callback) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.data_changed))
                .setCancelable(false)
                .build();

        if (refreshOnChange) {
            loadingDialog.show();
        } else if (preference != null) {
            preference.setEnabled(false);
        }

        Map request = session.getRequestParams();
        request.put("requests[settings][action]", "set");
        request.put("requests[settings][key]", keySettings);
        request.put("requests[settings][value]", newValue);
        request.put("requests[settings][pin]", pin);
        request.put("requests[settings][refresh]", refreshOnChange ? "1" : "0");
        apiClient.post(session.getApiUrl("get"), request, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // Both outcomes remove the prefixed key, so the session prefs keep no local copy
                // of the setting. Both outcomes also undo the busy state set before the post.
                session.getPrefs().edit().remove("custom_set_" + keySettings).apply();
                if (refreshOnChange) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }
                Toaster.make(activity, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }

            @Override
            public void onSuccess(String baseResponse) {
                session.getPrefs().edit().remove("custom_set_" + keySettings).apply();
                if (refreshOnChange) {
                    loadingDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }

                try {
                    JSONObject response = new JSONObject(baseResponse);
                    // When the outer success flag is false, the server message is shown and the
                    // method stops there, with no revert and no rebuild.
                    if (!response.getBoolean("success")) {
                        Toaster.make(activity, response.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        return;
                    }
                    // Inside the "settings" block, success can replace settingsItems with
                    // "results" and show a non-empty message as a success toast. Failure reverts
                    // the row from settingsObject and shows any non-empty message as an error.
                    if (response.has("settings")) {
                        if (response.getJSONObject("settings").getBoolean("success")) {
                            if (response.getJSONObject("settings").has("results")) {
                                settingsItems = response.getJSONObject("settings").getJSONArray("results");
                            }
                            if (response.getJSONObject("settings").has("message")) {
                                if (!response.getJSONObject("settings").getString("message").isEmpty()) {
                                    Toaster.make(activity, response.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                                }
                            }
                        } else {
                            if (preference != null) {
                                applyDefaultValue(preference, settingsObject);
                            }
                            if (response.getJSONObject("settings").has("message")) {
                                if (!response.getJSONObject("settings").getString("message").isEmpty()) {
                                    Toaster.make(activity, response.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                                }
                            }
                        }
                    }
                    // The rebuild uses the settingsItems that may have just been replaced. A
                    // JSONException thrown from buildScreen ends up in the catch below as a toast.
                    if (refreshOnChange) {
                        buildScreen();
                    }
                } catch (JSONException e) {
                    Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        });
    }

    /**
     * Builds a switch in the same way as the checkbox: it needs the same required fields, has the
     * same optional flags, and uses SwitchPinCallback when an OTP is needed.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);
        String key = setting.getString("key");
        switchPreference.setKey("custom_set_" + key);
        switchPreference.setTitle(setting.getString("title"));
        switchPreference.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            switchPreference.setSummary(setting.getString("summary"));
        }
        applyDefaultValue(switchPreference, setting);
        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener(preference -> {
            session.getPrefs().edit().remove(switchPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            switchPreference.setChecked((Boolean) newValue);
            if (pinVerification) {
                new OtpDialog(activity)
                        .setListener(new SwitchPinCallback(this, switchPreference, key, setting, newValue, refreshOnChange, preference))
                        .open();
            } else {
                saveSetting(switchPreference, key, setting, newValue.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(switchPreference);
    }

    /**
     * A link row has no key and stores nothing. Its "defaultValue" holds the link that
     * session.openUrl opens on each tap.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        Preference urlPreference = new Preference(activity);
        urlPreference.setTitle(setting.getString("title"));
        urlPreference.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            urlPreference.setSummary(setting.getString("summary"));
        }
        urlPreference.setIconSpaceReserved(false);
        String urlLink = setting.getString("defaultValue");
        urlPreference.setOnPreferenceClickListener(preference -> {
            session.openUrl(urlLink);
            return false;
        });
        category.addPreference(urlPreference);
    }

    /**
     * If no list is set, the four built-in sections are used in display, pin, print and security
     * order.
     */
    public void buildScreen() throws JSONException {

        if (settingsItems == null) {
            settingsItems = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing the screen first lets a rebuild after saveSetting replace the rows instead of
        // adding them a second time.
        screen.removeAll();

        ArrayList<String> namedSections = new ArrayList<>();

        for (int i = 0; i < settingsItems.length(); i++) {
            // Every string is recorded in namedSections, including strings that match no case.
            // Those unmatched strings add nothing to the screen.
            if (settingsItems.get(i) instanceof String) {
                namedSections.add(settingsItems.getString(i));
                switch (settingsItems.getString(i)) {
                    case "security":
                        addSecurityPreferences(screen);
                        break;
                    case "pin":
                        addPinCategory(screen);
                        break;
                    case "print":
                        addPrintPreferences(screen);
                        break;
                    case "display":
                        addDisplayPreferences(screen);
                        break;
                }
            } else if (settingsItems.get(i) instanceof JSONObject) {
                JSONObject section = settingsItems.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(section.getString("title"));
                category.setEnabled(section.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);
                JSONArray itemsArray = section.getJSONArray("items");
                for (int j = 0; j < itemsArray.length(); j++) {
                    JSONObject setting = itemsArray.getJSONObject(j);
                    switch (setting.getString("type")) {
                        case "multiSelectList":
                            addMultiSelectPreference(category, setting);
                            break;
                        case "switch":
                            addSwitchPreference(category, setting);
                            break;
                        case "dropDown":
                            addDropDownPreference(category, setting);
                            break;
                        case "url":
                            addUrlPreference(category, setting);
                            break;
                        case "list":
                            addListPreference(category, setting);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(category, setting);
                            break;
                        case "editText":
                            addEditTextPreference(category, setting);
                            break;
                    }
                }
            }
        }

        // A built-in section that was not named is added at the end. Naming it with a leading
        // underscore, for example "_print", suppresses it completely, because the switch has no
        // case for that name.
        if (!namedSections.contains("display") && !namedSections.contains("_display")) {
            addDisplayPreferences(screen);
        }

        if (!namedSections.contains("pin") && !namedSections.contains("_pin")) {
            addPinCategory(screen);
        }

        if (!namedSections.contains("print") && !namedSections.contains("_print")) {
            addPrintPreferences(screen);
        }

        if (!namedSections.contains("security") && !namedSections.contains("_security")) {
            addSecurityPreferences(screen);
        }

    }

    /**
     * Sets the fields first, because the builders and the callbacks use them. The arguments must
     * give both an account and a settings array.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

        this.activity = requireActivity();
        this.session = Session.getInstance(getContext());
        this.apiClient = new ApiClient(activity);

        Bundle args = getArguments();
        if (args != null) {
            account = (Account)args.getSerializable("account");
            // Malformed JSON is ignored, which leaves settingsItems null and leads to the error
            // exit below.
            if (args.getString("settings") != null)
                try {
                    settingsItems = new JSONArray(args.getString("settings"));
                } catch (JSONException ignored) {
                }
        }

        // If either value is missing, an error toast is shown and the screen is left through the
        // back dispatcher.
        if (settingsItems == null || account == null) {
            Toaster.make(activity, "Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, Toaster.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // The launcher is registered before any row uses it. The picked image is scaled to keep
        // its aspect ratio; for example, a 1000x500 image (ratio 2.0) gives a 252x126 copy for
        // display and a 320x160 copy that is stored as Base64 PNG. Storing it also sets
        // "print_use_logo". A read error leaves everything unchanged.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                try {
                    Bitmap logoBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    float ratio = (float) logoBitmap.getWidth() / logoBitmap.getHeight();
                    Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap, 252, Math.round(252 / ratio), false);
                    Bitmap scaledOriginal = Bitmap.createScaledBitmap(logoBitmap, 320, Math.round(320 / ratio), false);
                    session.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeLogo(scaledOriginal)).apply();
                    logoPreference.setCaption(SpannableString.valueOf(getString(R.string.logo_is_changed)), true);
                    logoPreference.setImage(scaledLogo, true);
                } catch (IOException ignored) {

                }
            }
        });


        // The XML supplies the PreferenceScreen that buildScreen then clears and refills.
        setPreferencesFromResource(R.xml.settings, rootKey);

        // A setting object missing a required field throws here. The user sees the JSON message,
        // and the screen is left.
        try {
            buildScreen();
        } catch (JSONException e) {
            Toaster.make(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }

    }

    /**
     * Interface for callback after preference change
     */
    interface ChangeCallback {

    }

}
