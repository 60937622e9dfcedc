/*
 * Finishes or undoes a text preference change that needs an OTP. SettingsFragment builds this with
 * the typed text as value and sets it as the dialog's listener. On confirm, the dialog closes
 * first and saveSetting posts the text together with the code. On cancel, the field is reset from
 * the setting's "defaultValue".
 */
package app.settings;

import checkout.OtpDialog;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EditTextPinCallback handles pin verification for editText preferences
 */
class EditTextPinCallback implements OtpDialog.OtpListener {
    final SettingsFragment fragment;
    final EditTextPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refreshOnChange;
    final Preference pinPreference;

    EditTextPinCallback(SettingsFragment fragment, EditTextPreference preference, String key,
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
        // The field already holds the typed text, set by the change listener, so cancelling writes
        // the default text back. Any JSON failure while doing that is ignored so that the dialog
        // can still be closed.
        try {
            fragment.applyDefaultValue(pinPreference, setting);
        } catch (JSONException e) {
        }
        dialog.close();
    }
}
