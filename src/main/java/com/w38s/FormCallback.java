package com.w38s;

import checkout.PurchaseFlow;
import checkout.ToastHelper;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

/**
 * Purchase callbacks that fill the name and phone fields from the current transaction.
 */
class FormCallback implements PurchaseFlow.PurchaseCallback {
    final TransactionDetailsActivity activity;
    FormCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPurchase(PurchaseFlow flow, Map params) {
        flow.submitOrder(params);
    }

    @Override
    public void onNameIconClick(TextInputEditText input) {
        input.setText(activity.transaction.getCustomerId());
    }

    /**
     * Reopens the details screen for the new transaction id, adding the transaction response as "data" only
     * when present. It then finishes this screen so the old one is not left behind.
     */
    @Override
    public void onTransactionDone(int id, String data) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onPhoneIconClick(TextInputEditText input) {
        input.setText(activity.transaction.getPhone());
    }

    @Override
    public void onError(String msg) {
        ToastHelper.show(activity.context, msg, false);
    }
}
