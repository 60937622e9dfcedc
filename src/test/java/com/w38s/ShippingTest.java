/*
 * Buys product 18, a shipped voucher, through PurchaseFlow on a ProductChoicesActivity host, using
 * PurchaseTest's static helpers to type, click and read the flow's views. setUp keeps the startup
 * data, fetches the product with a "get" request, and launches the host that each flow is shown
 * on. Each test then saves or inserts a shipping address, enters a quantity, picks the address and
 * a courier, and checks either the order the server receives or the refusal toast.
 */
package com.w38s;

import static com.w38s.PurchaseTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import checkout.PurchaseFlow;
import models.Voucher;
import utils.VoucherDbHelper;

/** Shipped products: the address form, quantity, address, courier and the shipped order. */
public class ShippingTest extends StandInTestCase {

    Activity host;
    Voucher shirt;

    @Before
    public void setUp() throws Exception {
        keepStartupData(this);
        shirt = Voucher.fromJson(context, new JSONObject(post("get", "requests[vouchers_by_id][id]=18"))
                .getJSONObject("vouchers_by_id").getJSONArray("results").getJSONObject(0));
        host = launch(ProductChoicesActivity.class, new Intent(context, ProductChoicesActivity.class)
                .putExtra("title", "Belanja").putExtra("product", "[18]"));
    }

    /**
     * A new flow is built and shown on every call, so the second call in a test sees the address
     * saved in between.
     */
    void buyShirt() {
        PurchaseFlow flow = new PurchaseFlow(host);
        flow.setProduct(shirt);
        flow.show();
        waitFor(() -> true);
    }

    static void fill(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    @Test
    public void addressAddedThenShippedProductBought() {
        buyShirt();
        // With no saved address the flow asks for one first, and its action button starts the
        // address form in add mode.
        assertTrue(shows("Belum ada alamat tersimpan. Tambahkan alamat pengiriman terlebih dahulu."));
        click(R.id.action_btn);
        Intent add = nextStarted(host);
        assertTrue(add.getBooleanExtra("add", false));
        ShippingAddressActivity form = launch(ShippingAddressActivity.class, add);
        ((Spinner) form.findViewById(R.id.province)).setSelection(1);
        // Cities load only after a province is picked; two entries means the list has arrived and
        // index 1 exists.
        waitFor(() -> ((Spinner) form.findViewById(R.id.city)).getCount() == 2);
        ((Spinner) form.findViewById(R.id.city)).setSelection(1);
        fill(form, R.id.address_name, "Budi");
        fill(form, R.id.address_phone, "081299990000");
        fill(form, R.id.postal_code, "16424");
        fill(form, R.id.address, "Jl. Margonda 1");
        click(form.findViewById(R.id.save_btn));
        assertTrue(form.isFinishing());
        buyShirt();
        // An empty quantity and 6 both fall outside 1 to 5; only the empty case's error text is
        // checked, and 6 keeps the quantity field on screen.
        type(R.id.quantity, "");
        click(R.id.fab);
        assertEquals("Jumlah harus antara 1 dan 5", error(R.id.quantity).toString());
        type(R.id.quantity, "6");
        click(R.id.fab);
        assertNotNull(find(R.id.quantity));
        type(R.id.quantity, "2");
        click(R.id.fab);
        assertTrue(shows("Jl. Margonda 1, Kota Depok, Jawa Barat 16424"));
        // Tapping the first saved address loads courier rates; the wait holds until the courier
        // and its price are shown.
        click(((RecyclerView) find(R.id.recyclerView)).getChildAt(0));
        waitFor(() -> shows("SiCepat BEST") && shows("Rp17.500"));
        clickText("SiCepat BEST");
        assertEquals("Budi", text(R.id.ship_name));
        assertEquals("1-2 hari", text(R.id.courier_etd_val));
        // Two units at Rp75.000 give Rp150.000, and the Rp17.500 courier fee makes Rp167.500, sent
        // as total 167500 with the address's city_id and the courier name.
        assertEquals("Rp75.000 x 2 = Rp150.000", text(R.id.total_price));
        assertEquals("Rp167.500", text(R.id.payment_amount));
        String data = buyAndWait(host);
        assertTrue(data, data.contains("\"total\":167500") && data.contains("\"city_id\":\"3276\"")
                && data.contains("\"courier\":\"SiCepat BEST\""));
    }

    @Test
    public void addressFormAndShippingCostRefusal() {
        ShippingAddressActivity form = launch(ShippingAddressActivity.class,
                new Intent(context, ShippingAddressActivity.class).putExtra("add", true));
        fill(form, R.id.address_name, "Budi");
        click(form.findViewById(R.id.save_btn));
        assertFalse(form.isFinishing());
        // Saving with only a name stops at the postal code, whose error sits on the
        // TextInputLayout two parents above the field.
        assertEquals("Kode pos wajib diisi", ((com.google.android.material.textfield.TextInputLayout)
                form.findViewById(R.id.postal_code).getParent().getParent()).getError().toString());
        // The address is written straight into the local table with city 9999, which the server
        // does not know, so no form validation is involved.
        ContentValues row = new ContentValues();
        row.put("name", "Sari");
        row.put("phone", "0811");
        row.put("province_id", 32);
        row.put("city_id", 9999);
        row.put("postal_code", "1");
        row.put("address", "Jl. Lama");
        try (VoucherDbHelper db = new VoucherDbHelper(context)) {
            db.getWritableDatabase().insert("shipping_address", null, row);
        }
        buyShirt();
        // The quantity field is left as shown; the server refuses the shipping cost for the
        // unknown city with a toast.
        click(R.id.fab);
        click(((RecyclerView) find(R.id.recyclerView)).getChildAt(0));
        waitFor(() -> "Kota tujuan tidak dikenal.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
