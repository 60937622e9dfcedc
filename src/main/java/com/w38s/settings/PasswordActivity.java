package com.w38s.settings;

import android.os.Bundle;

import com.w38s.BaseActivity;
import com.w38s.R;

/** Change-password screen, opened from the settings' security section. */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_password);
    }
}
