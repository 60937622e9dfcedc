package com.w38s;

import checkout.PurchaseFlow;
import checkout.ToastHelper;

import android.content.Intent;

import models.UserProfile;
import models.Voucher;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

/**
 * Purchase callbacks for a single voucher bought from the favourites list. They reach the activity
 * through the ProductListener.
 */
class DetailsDialogListener implements PurchaseFlow.PurchaseCallback {
    final ProductListener productListener;
    final Voucher voucher;

    DetailsDialogListener(ProductListener productListener, Voucher voucher) {
        this.productListener = productListener;
        this.voucher = voucher;
    }

    @Override
    public void onPurchase(PurchaseFlow purchaseFlow, Map options) {
        purchaseFlow.submitOrder(options);
    }

    @Override
    public void onNameIconClick(final TextInputEditText textInputEditText) {
        // The encryption setting follows the voucher owner's profile when one exists; otherwise
        // the previous setting stays. Both icons fill the field with the picked number (the first
        // argument), not the contact name.
        UserProfile profile = productListener.activity.prefs.getUserProfile(voucher.getProductId());
        if (profile != null) {
            productListener.activity.setEncryptEnabled(profile.isEncryptEnabled());
        }
        productListener.activity.pickContact(textInputEditText, (phone, name, photoUri) -> {
            productListener.activity.setTextKeepSelection(textInputEditText, phone);
        });
    }

    @Override
    public void onTransactionDone(int transactionId, String data) {
        // After a transaction, the details screen opens and the favourites screen closes. "data"
        // is added only when the transaction response exists.
        Intent intent = new Intent(productListener.activity.activity, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        if (data != null) {
            intent.putExtra("data", data);
        }
        productListener.activity.startActivity(intent);
        productListener.activity.finish();
    }

    @Override
    public void onPhoneIconClick(final TextInputEditText textInputEditText) {
        UserProfile profile = productListener.activity.prefs.getUserProfile(voucher.getProductId());
        if (profile != null) {
            productListener.activity.setEncryptEnabled(profile.isEncryptEnabled());
        }
        productListener.activity.pickContact(textInputEditText, (phone, name, photoUri) -> {
            productListener.activity.setTextKeepSelection(textInputEditText, phone);
        });
    }

    @Override
    public void onError(String error) {
        ToastHelper.show(productListener.activity.activity, error, false);
    }
}
