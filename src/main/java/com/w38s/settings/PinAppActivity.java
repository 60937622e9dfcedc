/*
 * Has no layout of its own: it opens a PinDialog at once and finishes when that dialog is
 * dismissed, whether saved or cancelled.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.w38s.BaseActivity;
import com.w38s.R;

import components.PinDialog;

/** Sets the app PIN through PinDialog and closes when the dialog does. */
public class PinAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pin_add_app);
        new PinDialog(this).setOnDismissListener(dialog -> finish()).open();
    }
}
