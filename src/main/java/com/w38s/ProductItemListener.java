/*
 * Handles taps on rows of ProductChoicesActivity's product list. Tapping a row opens
 * ProductDetailsActivity with that row's item. The buy button starts a PurchaseFlow for the item
 * with no preset phone number or customer, routes the flow's results to VoucherFormListener, and
 * first sets the activity's contact-encryption flag from the product's user profile.
 */
package com.w38s;

import adapters.ProductAdapter;

import checkout.PurchaseFlow;

import android.content.Intent;

class ProductItemListener implements ProductAdapter.ItemListener {

    /**
     * Owning activity; it supplies the adapter, prefs, contact picking and navigation.
     */
    final ProductChoicesActivity productChoicesActivity;

    ProductItemListener(ProductChoicesActivity activity) {
        productChoicesActivity = activity;
    }

    @Override
    public void onItemClick(int itemPosition) {
        Intent intent = new Intent(productChoicesActivity.activity, ProductDetailsActivity.class);
        intent.putExtra("productModel", productChoicesActivity.productAdapter.getItem(itemPosition));
        productChoicesActivity.startActivity(intent);
    }

    @Override
    public void onBuyClick(int itemPosition) {
        PurchaseFlow purchaseFlow = new PurchaseFlow(productChoicesActivity);
        purchaseFlow.setProduct(productChoicesActivity.productAdapter.getItem(itemPosition));
        // No phone number or customer is preset, so the form opens empty.
        purchaseFlow.setPhoneNumber(null);
        purchaseFlow.setCustomerId(null);
        purchaseFlow.setCallback(new VoucherFormListener(this));
        // Favorite toggles made inside the purchase form are ignored on this screen.
        purchaseFlow.setFavoriteListener((voucherId, favorite) -> {});
        // Picked numbers are encrypted only for products whose profile asks for it.
        productChoicesActivity.setEncryptEnabled(productChoicesActivity.prefs.getUserProfile(productChoicesActivity.productAdapter.getItem(itemPosition).getProductId()).isEncryptEnabled());
        // Shown only after the encryption flag is set, so any contact picked from the form uses
        // it.
        purchaseFlow.show();
    }

}
