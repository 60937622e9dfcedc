/*
 * Shows a product choice list built from an inquiry's items and posts the picked value with the
 * transaction id to "product-choice". A loading dialog covers the request, and the server's
 * message then appears as a toast, error-styled when success is false or the request fails.
 */
package com.w38s;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import checkout.ToastHelper;
import core.Session;
import dialogs.LoadingDialog;
import utils.ApiClient;

/**
 * Lists the product choices an inquiry transaction returned ({"items": [{"label", "value"}]}); the
 * picked value is sent back to the server for that transaction and its answer is shown.
 */
public class ProductChoiceDialog {

    private final Activity activity;
    private final int transactionId;
    private final JSONObject productChoices;

    public ProductChoiceDialog(Activity activity, int transactionId, JSONObject productChoices) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.productChoices = productChoices;
    }

    public void open() {
        JSONArray items = productChoices.optJSONArray("items");
        // A missing items array gives an empty list, so the dialog offers only Cancel.
        if (items == null) items = new JSONArray();
        String[] labels = new String[items.length()];
        String[] values = new String[items.length()];
        for (int i = 0; i < items.length(); i++) {
            // An item may be an object or a plain string. For ["5GB"] the label and the value are
            // both "5GB", while {"label":"5 GB","value":"p5"} shows "5 GB" and sends "p5".
            JSONObject item = items.optJSONObject(i);
            labels[i] = item != null ? item.optString("label") : items.optString(i);
            values[i] = item != null ? item.optString("value") : items.optString(i);
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.product_choice_title)
                .setCancelable(false)
                .setItems(labels, (dialog, which) -> sendChoice(values[which]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void sendChoice(String choice) {
        Session session = Session.getInstance(activity);
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.loading_text)).setCancelable(false).build();
        loading.show();
        Map<String, String> params = session.getRequestParams();
        params.put("id", String.valueOf(transactionId));
        params.put("choice", choice);
        new ApiClient(activity).post(session.getApiUrl("product-choice"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    // optString gives an empty string for a missing message, and success false
                    // switches the toast to its long error style.
                    ToastHelper.show(activity, json.optString("message"), !json.getBoolean("success"));
                } catch (JSONException e) {
                    // A parse failure shows the exception text as an error.
                    ToastHelper.show(activity, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                ToastHelper.show(activity, message, true);
            }
        });
    }
}
