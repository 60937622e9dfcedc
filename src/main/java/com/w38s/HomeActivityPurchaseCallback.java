/*
 * Bridges purchase events from the home screen's items back to HomeActivity: orders go straight to
 * PurchaseFlow, icon taps fill a field from the contact picker, and errors become toasts.
 */
package com.w38s;

import checkout.PurchaseFlow;
import checkout.ToastHelper;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class HomeActivityPurchaseCallback implements PurchaseFlow.PurchaseCallback {
    final HomeActivity home;

    HomeActivityPurchaseCallback(HomeActivity homeActivity) {
        home = homeActivity;
    }

    @Override
    public void onPurchase(PurchaseFlow flow, Map data) {
        flow.submitOrder(data);
    }

    @Override
    public void onNameIconClick(TextInputEditText nameView) {
        // Both icon handlers insert only the phone number, even into the name field.
        home.pickContact(nameView, (phone, name, photoUri) ->
                home.setTextKeepSelection(nameView, phone));
    }

    @Override
    public void onPhoneIconClick(TextInputEditText phoneView) {
        home.pickContact(phoneView, (phone, name, photoUri) ->
                home.setTextKeepSelection(phoneView, phone));
    }

    @Override
    public void onTransactionDone(int transactionId, String data) {
        Intent intent = new Intent(home.activity, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);

        if (data != null) {
            intent.putExtra("data", data);
        }

        home.startActivity(intent);
        // The home activity is finished after opening the transaction details.
        home.finish();
    }

    @Override
    public void onError(String message) {
        ToastHelper.show(home.activity, message, false);
    }
}
