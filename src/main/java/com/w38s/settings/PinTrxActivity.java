package com.w38s.settings;

import android.os.Bundle;

import com.w38s.BaseActivity;
import com.w38s.R;

/** Transaction PIN screen, opened from the settings' PIN section. */
public class PinTrxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pin_trx_push);
    }
}
