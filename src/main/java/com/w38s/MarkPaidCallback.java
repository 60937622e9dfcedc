/*
 * Handles the server's reply to marking a transaction paid. Every outcome first closes the loading
 * dialog. Only a JSON body with a true "success" flag also closes the confirmation dialog, records
 * the payment time in the store and shows the message as a success toast. Other replies show an
 * error message and leave the confirmation dialog open.
 */
package com.w38s;

import dialogs.LoadingDialog;

import checkout.ToastHelper;

import android.content.DialogInterface;
import android.widget.Toast;

import utils.ApiClient;
import utils.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class MarkPaidCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;
    final DialogInterface confirmDialog;
    MarkPaidCallback(TransactionDetailsActivity activity, LoadingDialog dialog, DialogInterface confirmDialog) {
        this.activity = activity;
        this.dialog = dialog;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onError(String error) {
        dialog.dismiss();
        ToastHelper.show(activity.context, error, false);
    }

    @Override
    public void onSuccess(String body) {
        dialog.dismiss();
        try {
            JSONObject json = new JSONObject(body);
            if (json.getBoolean("success")) {
                confirmDialog.dismiss();
                // The payment time is passed in Unix seconds using integer division, so 12,345 ms
                // becomes 12.
                activity.store.markPaid(System.currentTimeMillis() / 1000);
                Toaster.make(
                    activity.context,
                    json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS)
                    .show();
            } else {
                ToastHelper.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            ToastHelper.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
