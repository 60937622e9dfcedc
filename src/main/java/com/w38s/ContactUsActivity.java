package com.w38s;

import android.os.Bundle;

/** The contact screen, reached from the home drawer: its title in the action bar. */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_contact_us);
    }
}
