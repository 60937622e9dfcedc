/*
 * Completes a multi-select change once an OTP has been entered. Here value is the comma-joined
 * string that SettingsFragment builds from the chosen set, not the set itself. Confirming closes
 * the dialog and saves that string with the code as the pin. Cancelling resets the selection to
 * the setting's comma-separated default.
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MultiSelectPinCallback handles pin verification for multi-select preferences
 */
class MultiSelectPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final MultiSelectListPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    MultiSelectPinCallback(SettingsFragment fragment, MultiSelectListPreference preference, String key,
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
        try {
            // The selection was already applied to the row before the dialog opened, so cancelling
            // restores the default set and the entries from "items". A JSON failure is ignored,
            // and the dialog still closes.
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
