package com.w38s;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shown when the server reports the account as unverified; leads to the phone verification.
 */
public class VerificationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifications);
        setTitle(R.string.verification_title);

        findViewById(R.id.btn_verify_phone).setOnClickListener(v -> startActivity(new Intent(activity, PhoneVerificationActivity.class)));
    }
}
