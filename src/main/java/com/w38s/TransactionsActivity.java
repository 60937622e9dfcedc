/*
 * Lists the user's transactions from the "get" API in a two-line list, and a tapped row opens the
 * details screen. loadTransactions posts one request, and its callback refills the shared rows and
 * ids lists. The two lists stay index-aligned, so a tapped position maps straight to a transaction
 * id. The same load runs on create and again on every restart. showEmpty covers refusals, parse
 * failures and empty results with a message in the empty view.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import checkout.ToastHelper;
import utils.ApiClient;

/** The user's latest transactions; a tap opens one. */
public class TransactionsActivity extends BaseActivity {

    ListView listView;
    View loadingView;
    TextView emptyView;
    /**
     * Backing data of the SimpleAdapter; each map carries the "title" and "subtitle" keys that
     * fill text1 and text2.
     */
    final ArrayList<Map<String, String>> rows = new ArrayList<>();
    /**
     * Transaction ids in the same order as rows, so ids.get(position) is the id of the tapped row.
     */
    final ArrayList<Integer> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        setTitle(R.string.transactions);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.list);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty);
        // The adapter holds the rows list itself, so a later refill only needs
        // notifyDataSetChanged, not a new adapter.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, rowId) ->
                startActivity(new Intent(this, TransactionDetailsActivity.class).putExtra("id", ids.get(position))));
        loadTransactions();
    }

    /** Back from a transaction (paid, deleted) the list is read again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void loadTransactions() {
        Map<String, String> params = prefs.getRequestParams();
        // The page requested is always 1 here.
        params.put("requests[transactions][page]", "1");
        new ApiClient(this).post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // Both indicators are hidden first; the branches below show the empty view again
                // when needed.
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(body);
                    // There are two levels of success: the outer flag for the whole request and
                    // the inner one for the transactions section. If either is false, that level's
                    // message is shown.
                    if (!json.getBoolean("success")) {
                        showEmpty(json.optString("message"));
                        return;
                    }
                    JSONObject transactions = json.getJSONObject("transactions");
                    if (!transactions.getBoolean("success")) {
                        showEmpty(transactions.optString("message"));
                        return;
                    }
                    JSONArray results = transactions.getJSONArray("results");
                    // Cleared only once the response has parsed this far, so a refusal at either
                    // level leaves the earlier rows in place.
                    rows.clear();
                    ids.clear();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject item = results.getJSONObject(i);
                        Map<String, String> row = new HashMap<>();
                        // Example: product "A" with price_str "10.000" gives the title "A
                        // 10.000", with two spaces between.
                        row.put("title", item.optString("product") + "  " + item.optString("price_str"));
                        row.put("subtitle", item.optString("customer_id") + " · " + item.optString("status") + " · " + item.optString("date"));
                        rows.add(row);
                        ids.add(item.getInt("id"));
                    }
                    ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // An empty result list passes "" so showEmpty falls back to the
                    // transactions_empty string.
                    if (rows.isEmpty()) showEmpty("");
                } catch (JSONException e) {
                    // Any missing key or wrong type ends here, and the parser's message is shown
                    // in the empty view.
                    showEmpty(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loadingView.setVisibility(View.GONE);
                // The error reaches the user as a toast and, through showEmpty(""), as the default
                // empty text.
                ToastHelper.show(TransactionsActivity.this, message, false);
                showEmpty("");
            }
        });
    }

    void showEmpty(String message) {
        // Null or "" falls back to the transactions_empty string.
        emptyView.setText(message == null || message.isEmpty() ? getString(R.string.transactions_empty) : message);
        emptyView.setVisibility(View.VISIBLE);
    }
}
