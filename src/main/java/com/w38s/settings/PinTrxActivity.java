/*
 * Transaction PIN form. save checks the PIN format against the session's PIN length, then the
 * retype and the password, showing every field error. Only when all pass does it post the password
 * and PIN to "update-pin" through SettingsForm.send.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.BaseActivity;
import com.w38s.R;

import java.util.Map;

/**
 * Transaction PIN screen, opened from the settings' PIN section: the new PIN of pin_length digits
 * typed twice and the account password, sent to "update-pin".
 */
public class PinTrxActivity extends BaseActivity {
    TextInputEditText pinInput;
    TextInputEditText retypeInput;
    TextInputEditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pin_trx_push);
        setContentView(R.layout.activity_pin_trx);
        pinInput = findViewById(R.id.pin_trx_new);
        retypeInput = findViewById(R.id.pin_trx_retype);
        passwordInput = findViewById(R.id.pin_trx_password);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        String pin = SettingsForm.text(pinInput);
        String password = SettingsForm.text(passwordInput);
        int length = prefs.getPinLength();
        // The length comes from the session; e.g. 6 builds "[0-9]{6}", so "12345" and "12a456"
        // fail and "123456" passes.
        boolean valid = SettingsForm.check(pinInput, pin.matches("[0-9]{" + length + "}") ? null : getString(R.string.pin_trx_invalid, length));
        // An empty retype matches only an empty PIN, which the format check already refuses.
        valid &= SettingsForm.check(retypeInput, SettingsForm.text(retypeInput).equals(pin) ? null : getString(R.string.pin_dialog_mismatch));
        // The password is checked before the combined result, so its error shows even when the PIN
        // fields already failed.
        if (!SettingsForm.check(passwordInput, SettingsForm.required(this, password, R.string.password)) || !valid) return;

        Map<String, String> params = prefs.getRequestParams();
        params.put("password", password);
        params.put("pin", pin);
        SettingsForm.send(this, "update-pin", params);
    }
}
