/*
 * Shows the signed-in account from stored preferences, then asks the server for fresh data and
 * redraws. The shared refresh stores the reply under the same keys that the show methods read, so
 * BalanceActivity reuses it for the balance.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import utils.ApiClient;
import utils.Toaster;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account: the details kept at start, refreshed from the server. */
public class AccountActivity extends BaseActivity {

    TextView nameView;
    TextView usernameView;
    TextView emailView;
    TextView phoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_account);
        setContentView(R.layout.activity_account);
        nameView = findViewById(R.id.acc_name);
        usernameView = findViewById(R.id.acc_username);
        emailView = findViewById(R.id.acc_email);
        phoneView = findViewById(R.id.acc_phone);
        // Shows the stored values first, so the screen is filled before the request returns.
        showAccount();
        // On any failure only a toast appears, and the values already shown stay in place.
        refresh(this, this::showAccount);
    }

    private void showAccount() {
        nameView.setText(prefs.getPrefs().getString("user_name", ""));
        usernameView.setText(prefs.getUsername());
        emailView.setText(prefs.getPrefs().getString("user_email", ""));
        phoneView.setText(prefs.getPrefs().getString("user_phone", ""));
    }

    /** Asks the server for the account, keeps it as the start does, then shows it again. */
    static void refresh(BaseActivity screen, Runnable show) {
        Map<String, String> map = screen.prefs.getRequestParams();
        map.put("requests[0]", "account");
        new ApiClient(screen).post(screen.prefs.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The account fields sit under account.results. A missing field throws,
                        // and then nothing is saved, because apply comes only after every
                        // getString.
                        JSONObject account = json.getJSONObject("account").getJSONObject("results");
                        screen.prefs.getPrefs().edit()
                                .putString("balance_str", account.getString("balance_str"))
                                .putString("user_name", account.getString("name"))
                                .putString("user_email", account.getString("email"))
                                .putString("user_phone", account.getString("phone"))
                                .apply();
                        show.run();
                    } else Toaster.make(screen, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                } catch (JSONException e) {
                    // A parse failure shows the exception's own message, not a generic text.
                    Toaster.make(screen, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                Toaster.make(screen, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }
}
