/*
 * Shows the stored balance string, then refreshes it through the shared account request, which
 * saves a new balance_str and calls showBalance again.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

/** The account's balance: the one kept at start, refreshed from the server. */
public class BalanceActivity extends BaseActivity {

    TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_balance);
        setContentView(R.layout.activity_balance);
        balanceView = findViewById(R.id.balance_value);
        showBalance();
        // The balance is saved with the account details, so this request covers both and a failure
        // leaves the shown value unchanged.
        AccountActivity.refresh(this, this::showBalance);
    }

    private void showBalance() {
        balanceView.setText(prefs.getPrefs().getString("balance_str", ""));
    }
}
