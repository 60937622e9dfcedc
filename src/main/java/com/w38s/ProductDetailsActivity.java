/*
 * Shows one voucher passed as a serialized extra, closing at once when the extra is missing. The
 * image loads through Picasso with a placeholder on error, and the image and description views are
 * hidden when their values are empty.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.squareup.picasso.Picasso;

import models.Voucher;

/** Shows the voucher it is handed in the extra "productModel": image, name, provider, price and description. */
public class ProductDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Voucher voucher = (Voucher) getIntent().getSerializableExtra("productModel");
        // The screen finishes before any layout is set, so no view lookup below runs without a
        // voucher.
        if (voucher == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_product_details);
        setTitle(voucher.getName());
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView image = findViewById(R.id.details_image);
        String url = prefs.resolveUrl(voucher.getImage());
        // An empty resolved URL hides the image view rather than leaving a blank space or a
        // placeholder.
        if (url.isEmpty()) image.setVisibility(View.GONE);
        else Picasso.get().load(url).error(R.drawable.ic_product_placeholder).into(image);

        ((TextView) findViewById(R.id.details_name)).setText(voucher.getName());
        ((TextView) findViewById(R.id.details_provider)).setText(voucher.getProviderName());
        ((TextView) findViewById(R.id.details_price)).setText(voucher.getPriceText());
        TextView description = findViewById(R.id.details_description);
        // An empty description hides its view; otherwise the text is rendered as HTML in legacy
        // mode.
        if (voucher.getDescription().isEmpty()) description.setVisibility(View.GONE);
        else description.setText(HtmlCompat.fromHtml(voucher.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes this screen and returns to the one that opened it.
        finish();
        return true;
    }
}
