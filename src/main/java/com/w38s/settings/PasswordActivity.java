/*
 * Change-password form. save reads the three fields through SettingsForm and marks each invalid
 * one. Only when all pass does it post the current and new password to the "update-password"
 * endpoint. The retyped value is checked locally and never sent.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.BaseActivity;
import com.w38s.R;

import java.util.Map;

/**
 * Change-password screen, opened from the settings' security section: the current password and
 * the new one typed twice, sent to "update-password".
 */
public class PasswordActivity extends BaseActivity {
    TextInputEditText currentInput;
    TextInputEditText newInput;
    TextInputEditText retypeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_password);
        setContentView(R.layout.activity_password);
        currentInput = findViewById(R.id.password_current);
        newInput = findViewById(R.id.password_new);
        retypeInput = findViewById(R.id.password_retype);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        String current = SettingsForm.text(currentInput);
        String password = SettingsForm.text(newInput);
        String retype = SettingsForm.text(retypeInput);
        // The new-password check runs even if the first one failed, so all field errors appear at
        // once rather than one per tap.
        boolean valid = SettingsForm.check(currentInput, SettingsForm.required(this, current, R.string.current_password));
        valid &= SettingsForm.check(newInput, SettingsForm.required(this, password, R.string.new_password));
        String retypeError = SettingsForm.required(this, retype, R.string.retype_password);
        // The match is tested only once the retype is non-empty, so an empty field shows the
        // required error, not the mismatch.
        if (retypeError == null && !retype.equals(password)) retypeError = getString(R.string.err_password_not_matched);
        // check runs first so the retype error is set or cleared before the combined result can
        // end the save.
        if (!SettingsForm.check(retypeInput, retypeError) || !valid) return;

        Map<String, String> params = prefs.getRequestParams();
        params.put("password", current);
        params.put("new_password", password);
        SettingsForm.send(this, "update-password", params);
    }
}
