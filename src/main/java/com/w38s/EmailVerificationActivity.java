/*
 * Shows a fixed layout telling the user to follow the link sent by e-mail, with nothing loaded or
 * sent.
 */
package com.w38s;

import android.os.Bundle;

/**
 * The e-mail verification screen: it only tells the user to follow the link sent by e-mail.
 */
public class EmailVerificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setTitle(R.string.email_verification_title);
    }
}
