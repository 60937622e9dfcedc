/*
 * Handles taps on favourite cards: a tap opens the product details screen, and the buy button
 * starts a PurchaseFlow for that voucher with no preset phone number or customer id, reporting
 * back through a DetailsDialogListener.
 */
package com.w38s;

import adapters.ProductAdapter;

import checkout.PurchaseFlow;

import android.content.Intent;

import models.Voucher;

class ProductListener implements ProductAdapter.ItemListener {
    final FavoritesActivity activity;

    ProductListener(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(activity.activity, ProductDetailsActivity.class);
        intent.putExtra("productModel", activity.adapter.getItem(position));
        activity.startActivity(intent);
    }

    @Override
    public void onBuyClick(int position) {
        Voucher voucher = activity.adapter.getItem(position);
        PurchaseFlow purchaseFlow = new PurchaseFlow(activity);
        purchaseFlow.setProduct(voucher);
        purchaseFlow.setPhoneNumber(null);
        purchaseFlow.setCustomerId(null);
        purchaseFlow.setCallback(new DetailsDialogListener(this, voucher));
        // Favourite changes made inside the purchase flow are ignored here.
        purchaseFlow.setFavoriteListener((voucherId, favorite) -> {});
        purchaseFlow.show();
    }
}
