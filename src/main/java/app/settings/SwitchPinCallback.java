/*
 * Lets a switch change wait for an OTP. SettingsFragment creates this listener with the switch's
 * new Boolean state and opens the dialog. On confirm, the dialog closes and saveSetting sends the
 * state as text, such as "true", with the code as the pin. On cancel, the switch goes back to the
 * setting's default.
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SwitchPinCallback handles pin verification for switch preferences
 */
class SwitchPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final SwitchPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    SwitchPinCallback(SettingsFragment fragment, SwitchPreference preference, String key,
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
        // The switch was flipped before the dialog opened, so cancelling sets it back to
        // "defaultValue". A JSON error here is dropped, and the dialog closes regardless.
        try {
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
