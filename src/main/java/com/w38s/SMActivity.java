package com.w38s;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

/**
 * Screen whose back press plays a custom transition before closing.
 */
public class SMActivity extends ContactPickerActivity {

    MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sm);

        // Registered enabled, so this callback handles every back press while the activity is
        // alive.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });

        // Only a query: the screen stays open until the user presses back.
        getOnBackPressedDispatcher().hasEnabledCallbacks();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Default Item ID is 0
        menuItem = menu.add(R.string.edit);
        // Setting Item to show in toolbar
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setCheckable(false);

        return super.onCreateOptionsMenu(menu);
    }
}
