/*
 * Answers purchase form events from the details screen. A purchase request goes straight to
 * PurchaseFlow.submitOrder. A finished transaction reopens TransactionDetailsActivity for the new
 * id, adding the response as "data" only when it is not null, and then finishes this screen. Both
 * the name and phone icons open the contact picker.
 */
package com.w38s;

import checkout.PurchaseFlow;
import checkout.ToastHelper;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class FormWatcherCallback implements PurchaseFlow.PurchaseCallback {
    final TransactionDetailsActivity activity;
    FormWatcherCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchase(PurchaseFlow flow, Map params) {
        flow.submitOrder(params);
    }

    @Override
    public void onNameIconClick(TextInputEditText input) {
        // Only the picked value is written into the tapped field, through setTextKeepSelection.
        // The label and extra from the picker are ignored.
        activity.pickContact(input, (value, label, extra) -> activity.setTextKeepSelection(input, value));
    }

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
        activity.pickContact(input, (value, label, extra) -> activity.setTextKeepSelection(input, value));
    }

    @Override
    public void onError(String msg) {
        ToastHelper.show(activity.context, msg, false);
    }
}
