/*
 * Holds a checkbox change while the OTP dialog is open, then finishes it. SettingsFragment opens
 * the dialog from the checkbox's change listener and passes this listener in. onConfirmed closes
 * the dialog and hands the new value to saveSetting, using the entered code as the pin.
 * onCancelled instead puts the row back to the setting's default state.
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckBoxPinCallback handles pin verification for checkbox preferences
 */
class CheckBoxPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final CheckBoxPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    CheckBoxPinCallback(SettingsFragment fragment, CheckBoxPreference preference, String key,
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
        // The change listener has already set the box to the new value, so a cancel has to revert
        // it. pinPreference is that listener's own preference argument, which is the same row. A
        // JSON error during the revert is dropped, and the dialog closes either way.
        try {
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
