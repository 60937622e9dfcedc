/*
 * Shows an unverified-account screen whose only button opens PhoneVerificationActivity. On
 * returning from that screen, onRestart starts StartupActivity in a fresh task and finishes this
 * one, so the account check runs again from the start.
 */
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

    /** Back from a verification screen: the start screen checks the account again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing the task removes this screen and everything beneath it, so Back cannot return
        // here.
        startActivity(new Intent(activity, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
