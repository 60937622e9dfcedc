/*
 * Fetches one deposit from the "get" endpoint and fills the detail fields, or shows a message in
 * their place. The loader is hidden on every outcome, and the details block appears only after all
 * fields are set.
 */
package com.w38s;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import utils.ApiClient;

/** One balance top-up, named by the int extra "id": its amount, payment, status and date. */
public class DepositDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_details);
        setTitle(R.string.deposit_details);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives 0, so the server is asked for id 0 and its answer decides what is
        // shown.
        loadDetails(getIntent().getIntExtra("id", 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen, the same as going back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void loadDetails(int id) {
        Map<String, String> params = prefs.getRequestParams();
        // Asks for the deposit_details section with its id in the nested key form that the server
        // reads.
        params.put("requests[deposit_details][id]", String.valueOf(id));
        new ApiClient(this).post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // Hidden first, so a failure below never leaves the spinner running.
                findViewById(R.id.loading).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(body);
                    // Two checks: the outer success covers the request as a whole and the inner
                    // one covers this deposit, and each can carry its own message.
                    if (!json.getBoolean("success")) {
                        showMessage(json.optString("message"));
                        return;
                    }
                    JSONObject details = json.getJSONObject("deposit_details");
                    if (!details.getBoolean("success")) {
                        showMessage(details.optString("message"));
                        return;
                    }
                    // Any missing field throws before the details block is made visible, so a
                    // partial record shows only the error message.
                    JSONObject results = details.getJSONObject("results");
                    ((TextView) findViewById(R.id.deposit_id)).setText("#" + results.getInt("id"));
                    ((TextView) findViewById(R.id.deposit_amount)).setText(results.getString("amount_str"));
                    ((TextView) findViewById(R.id.deposit_payment)).setText(results.getString("payment_name"));
                    ((TextView) findViewById(R.id.deposit_status)).setText(results.getString("status"));
                    ((TextView) findViewById(R.id.deposit_date)).setText(results.getString("date"));
                    // Revealed only here, after all five fields have been filled.
                    findViewById(R.id.details).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                showMessage(message);
            }
        });
    }

    void showMessage(String message) {
        TextView view = findViewById(R.id.message);
        // optString returns an empty string for a missing message, and this falls back to the
        // generic deposit failure text; for example a reply of {"success":false} shows that text.
        view.setText(message == null || message.isEmpty() ? getString(R.string.deposit_details_failed) : message);
        view.setVisibility(View.VISIBLE);
    }
}
