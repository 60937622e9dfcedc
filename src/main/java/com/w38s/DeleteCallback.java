/*
 * Handles the server's reply to a request to delete a transaction from the details screen. Every
 * outcome first closes the loading dialog. A JSON body whose "success" flag is true shows its
 * message as a success toast, opens the transactions list and finishes the details screen. A false
 * flag, a transport error or unparseable JSON only shows a message and leaves the screen open.
 */
package com.w38s;

import dialogs.LoadingDialog;

import checkout.ToastHelper;

import android.content.Intent;
import android.widget.Toast;

import utils.ApiClient;
import utils.Toaster;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;
    DeleteCallback(TransactionDetailsActivity activity, LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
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
                Toaster.make(
                    activity.context,
                    json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS)
                    .show();
                // Finishing right after starting the list keeps the deleted transaction's screen
                // out of the back stack.
                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                activity.finish();
            } else {
                ToastHelper.show(activity.context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            ToastHelper.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
