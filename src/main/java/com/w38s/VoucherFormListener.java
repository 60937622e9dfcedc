/*
 * Receives the purchase form events for a product chosen in ProductChoicesActivity, reaching that
 * activity through the ProductItemListener that created it. A submitted form is passed straight to
 * submitOrder. The name and phone icons both fill their field from the contact picker. A finished
 * transaction opens its details screen and closes the product list, and errors become toasts.
 */
package com.w38s;

import checkout.PurchaseFlow;
import checkout.ToastHelper;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class VoucherFormListener implements PurchaseFlow.PurchaseCallback {
    final ProductItemListener productItemListener;

    VoucherFormListener(ProductItemListener listener) {
        productItemListener = listener;
    }

    @Override
    public void onPurchase(PurchaseFlow purchaseFlow, Map parameters) {
        // Parameters go to submitOrder unchanged; this listener adds no checks of its own.
        purchaseFlow.submitOrder(parameters);
    }

    @Override
    public void onNameIconClick(TextInputEditText field) {
        // The picked contact's name and photo are ignored; only the number is written into the field.
        productItemListener.productChoicesActivity.pickContact(field, (number, name, photoUri) -> productItemListener.productChoicesActivity.setTextKeepSelection(field, number));
    }

    @Override
    public void onTransactionDone(int id, String data) {
        // The transaction id is always passed; "data" is added only when present, so the details
        // screen can tell whether it was supplied.
        Intent intent = new Intent(productItemListener.productChoicesActivity.activity, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (data != null) intent.putExtra("data", data);
        productItemListener.productChoicesActivity.startActivity(intent);
        // Closing the product list means going back from the transaction details skips it.
        productItemListener.productChoicesActivity.finish();
    }

    @Override
    public void onPhoneIconClick(TextInputEditText field) {
        // Same as the name icon: only the picked number is written into the field, and the text is
        // set through setTextKeepSelection.
        productItemListener.productChoicesActivity.pickContact(field, (number, name, photoUri) -> productItemListener.productChoicesActivity.setTextKeepSelection(field, number));
    }

    @Override
    public void onError(String message) {
        // Purchase errors are reported through the shared toast helper on the product list
        // activity.
        ToastHelper.show(productItemListener.productChoicesActivity.activity, message, false);
    }

}
