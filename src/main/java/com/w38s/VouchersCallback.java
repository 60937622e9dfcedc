/*
 * Handles the server's reply to a voucher lookup for the current transaction. The reply needs a
 * top-level "success" and a nested "vouchers_by_id" object with its own "success" and "results"
 * array, and a failure at either level shows that level's message. For each result whose id
 * matches the transaction's selected voucher id, a Voucher is built and its purchase dialog shown.
 * Descriptions from results that have one are saved to the store, keyed by id.
 */
package com.w38s;

import dialogs.LoadingDialog;

import checkout.ToastHelper;

import models.Voucher;

import utils.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VouchersCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;
    VouchersCallback(TransactionDetailsActivity activity, LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onError(String error) {
        // A transport error only closes the loading dialog, and no message is shown.
        dialog.dismiss();
    }

    @Override
    public void onSuccess(String body) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(body);
            if (json.getBoolean("success")) {
                if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray array = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map<String, String> map = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // The loop does not stop at a match, so each result carrying the selected
                        // id opens its own purchase dialog.
                        if (activity.transaction.getSelectedVoucherId() == obj.getInt("id")) {
                            Voucher v = Voucher.fromJson(activity.context, obj);
                            activity.createPurchase(v).show();
                        }
                        if (obj.has("description")) {
                            // Ids are stored as strings, so id 7 is saved under the key "7".
                            map.put(String.valueOf(obj.getInt("id")), obj.getString("description"));
                        }
                    }
                    // When no result has a description, the map is empty and the store is not
                    // called.
                    if (!map.isEmpty()) {
                        activity.store.saveVoucherDescriptions(map);
                    }
                } else {
                    ToastHelper.show(activity.context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                ToastHelper.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            ToastHelper.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
