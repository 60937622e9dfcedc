package com.w38s;

import android.os.Bundle;
import android.widget.TextView;

import utils.ApiClient;
import utils.Toaster;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The account's balance: the one kept at start, refreshed from the server. */
public class BalanceActivity extends BaseActivity {

    TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_balance);
        setContentView(R.layout.activity_balance);
        balanceView = findViewById(R.id.balance_value);
        balanceView.setText(prefs.getPrefs().getString("balance_str", ""));
        loadBalance();
    }

    private void loadBalance() {
        Map<String, String> map = prefs.getRequestParams();
        map.put("requests[0]", "account");
        new ApiClient(this).post(prefs.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        String balance = json.getJSONObject("account").getJSONObject("results").getString("balance_str");
                        prefs.getPrefs().edit().putString("balance_str", balance).apply();
                        balanceView.setText(balance);
                    } else Toaster.make(activity, json.getString("message"), 0, Toaster.ERROR).show();
                } catch (JSONException e) {
                    Toaster.make(activity, e.getMessage(), 0, Toaster.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                Toaster.make(activity, message, 0, Toaster.ERROR).show();
            }
        });
    }
}
