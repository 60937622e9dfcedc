/*
 * Holds a dropdown selection while the user enters an OTP. It stores the arguments that
 * saveSetting needs at construction time. Confirming closes the dialog and saves the chosen value
 * as a string, with the entered code as the pin. Cancelling reloads the row's entries and value
 * from the setting object.
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DropDownPinCallback handles pin verification for dropdown preferences
 */
class DropDownPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final DropDownPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    DropDownPinCallback(SettingsFragment fragment, DropDownPreference preference, String key,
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
        // The dropdown already shows the new value, because the change listener set it before
        // opening the dialog. applyDefaultValue restores the entries and the "defaultValue". A
        // JSONException from that call is swallowed, and the dialog is closed afterwards in both
        // cases.
        try {
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
