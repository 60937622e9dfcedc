/*
 * Bridges the OTP dialog and saveSetting for list preferences. The constructor keeps the row, the
 * bare server key, the setting object, the chosen value and the refresh flag. Confirmation closes
 * the dialog and saves the value with the entered code. Cancellation restores the list's entries
 * and its default selection.
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListPinCallback handles pin verification for list preferences
 */
class ListPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final ListPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    ListPinCallback(SettingsFragment fragment, ListPreference preference, String key,
                    JSONObject setting, Object value, boolean refreshOnChange, Preference pinPreference) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.setting = setting;
        this.value = value;
        this.refreshOnChange = refreshOnChange;
        this.pinPreference = pinPreference;
    }

    @Override
    public void onConfirmed(OtpDialog dialog, String otp) {
        dialog.close();
        fragment.saveSetting(preference, key, setting, value.toString(), otp, refreshOnChange, null);
    }

    @Override
    public void onCancelled(OtpDialog dialog) {
        // The list was already switched to the chosen value before the dialog opened, so a cancel
        // reverts it through applyDefaultValue. JSON errors are dropped here, and the dialog is
        // closed last.
        try {
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
