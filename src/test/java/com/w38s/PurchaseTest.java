/*
 * Drives PurchaseFlow end to end under Robolectric against the server that StandInTestCase
 * provides. Each test starts signed in, with start-up data saved into Session, the voucher list
 * fetched and ProductChoicesActivity open as host. Tests then build flows with flow() and step
 * through their dialogs with helpers that find views in the newest showing dialog, type or click,
 * and idle through waitFor so posted work and replies finish before asserting. State runs across a
 * test's steps: the events list, the favourites listener, server balances and settings, and
 * transaction ids that count up from 1001.
 */
package com.w38s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import checkout.PurchaseFlow;
import core.Session;
import models.Voucher;

/** Buying through PurchaseFlow against the stand-in: the steps, the order, its refusals and inquiries. */
public class PurchaseTest extends StandInTestCase {

    /**
     * Activity every PurchaseFlow is built on; activities the flows start are read from its
     * shadow.
     */
    Activity host;
    /**
     * The vouchers_by_id reply; flow() scans its "results" array for the wanted id.
     */
    JSONObject vouchers;
    /**
     * Null unless a test sets it; flow() reads it when building, so it must be set before that
     * call.
     */
    PurchaseFlow.FavoriteListener favourites;
    /**
     * Filled by log in arrival order, so a test's index checks count every error and result since
     * its start.
     */
    final List<String> events = new ArrayList<>();

    /** A host's callback: submits at once and logs errors and results. */
    final PurchaseFlow.PurchaseCallback log = new PurchaseFlow.PurchaseCallback() {
        // Icon clicks do nothing here, so no contact picker is opened.
        public void onPhoneIconClick(TextInputEditText input) {
        }

        public void onNameIconClick(TextInputEditText input) {
        }

        // Sends the order as soon as the flow hands over its params; flows built with log depend
        // on this to reach the server.
        public void onPurchase(PurchaseFlow flow, Map<String, String> params) {
            flow.submitOrder(params);
        }

        public void onError(String message) {
            events.add(message);
        }

        public void onTransactionDone(int id, String data) {
            // Stored as id, a space, then data, so tests can match a prefix such as "1001 {".
            events.add(id + " " + data);
        }
    };

    /**
     * keepStartupData runs first so Session holds the start-up data before vouchers are fetched
     * and the activity opens with product ids 1 and 2.
     */
    @Before
    public void setUp() throws Exception {
        keepStartupData(this);
        // One batch holding every voucher id the tests pass to flow().
        vouchers = new JSONObject(post("get", "requests[vouchers_by_id][id]=1,2,3,6,7,8,9,11,13,15,19"))
                .getJSONObject("vouchers_by_id");
        host = launch(ProductChoicesActivity.class, new Intent(context, ProductChoicesActivity.class)
                .putExtra("title", "Pulsa").putExtra("product", "[1, 2]"));
    }

    /** Keeps what StartupDataCallback keeps from the start-up `get`. */
    static void keepStartupData(StandInTestCase test) throws Exception {
        // Takes the test as a parameter, so any StandInTestCase can call it. One get carries six
        // request keys, and each part is saved under its own key.
        test.signIn("demo", "demo123");
        JSONObject get = new JSONObject(test.post("get", "requests[0]=products&requests[1]=payments"
                + "&requests[2]=payment_group&requests[3]=regional&requests[4]=config&requests[5]=account"));
        Session s = Session.getInstance(test.context);
        s.saveProducts(get.getJSONObject("products").getJSONArray("results"));
        s.savePayments(get.getJSONObject("payments").getJSONArray("results"));
        s.savePaymentGroups(get.getJSONObject("payment_group").getJSONObject("results"));
        s.setRegional(get.getJSONObject("regional").getJSONArray("results"));
        // Config is saved from the whole reply, not from one sub-object.
        s.saveConfig(get);
        s.getPrefs().edit().putString("balance_str", get.getJSONObject("account").getJSONObject("results")
                .getString("balance_str")).apply();
    }

    /**
     * If no voucher has that id, setProduct is never called; with duplicate ids the last match
     * wins. A null phone, customer id or callback is passed on unchanged, and the closing waitFor
     * lets the dialog and its first requests settle.
     */
    void flow(int voucherId, String customerId, String phone, PurchaseFlow.PurchaseCallback callback)
            throws Exception {
        PurchaseFlow flow = new PurchaseFlow(host);
        for (int i = 0; i < vouchers.getJSONArray("results").length(); i++)
            if (vouchers.getJSONArray("results").getJSONObject(i).getInt("id") == voucherId)
                flow.setProduct(Voucher.fromJson(context, vouchers.getJSONArray("results").getJSONObject(i)));
        flow.setFavoriteListener(favourites);
        flow.setCustomerId(customerId);
        flow.setPhoneNumber(phone);
        flow.setCallback(callback);
        flow.show();
        waitFor(() -> true);
    }

    /** The view of that id in the topmost showing dialog that has one. */
    static <T extends View> T find(int id) {
        // Walks the shown dialogs newest first and skips closed ones, so a view from an earlier
        // flow() does not hide the one in the newest dialog. Returns null when none has the id,
        // and callers then fail on the cast or dereference.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            T view = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * Sets the whole text at once, then idles so work posted by text watchers runs.
     */
    static void type(int id, String text) {
        ((TextView) find(id)).setText(text);
        waitFor(() -> true);
    }

    static void click(View view) {
        // Asserting true makes the test fail when the view has no click listener.
        assertTrue(view.performClick());
        waitFor(() -> true);
    }

    static void click(int id) {
        click(find(id));
    }

    static CharSequence error(int id) {
        // Expects the field to sit two levels inside its TextInputLayout; any other nesting fails
        // the cast.
        return ((TextInputLayout) find(id).getParent().getParent()).getError();
    }

    /** Whether a showing dialog shows that text. */
    static boolean shows(String text) {
        // Checks every showing dialog, not only the topmost, for an exact match of the whole text.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    static View withText(View v, String text) {
        // Depth-first search over shown views only, returning the first exact match in child
        // order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the row that shows that text in the topmost dialog. */
    static void clickText(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View v = withText(shown.get(shown.size() - 1).getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    static void clickItem(int position) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ListView list = ((AlertDialog) shown.get(shown.size() - 1)).getListView();
        // The position doubles as the id. getChildAt counts rows on screen, so this only works
        // while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(() -> true);
    }

    static void pin(String pin) {
        // Puts the whole PIN into otp_view in one step; the tests expect the flow to move on after
        // it.
        type(R.id.otp_view, pin);
    }

    /** Buys and waits for TransactionDetailsActivity; returns its "data". */
    static String buyAndWait(Activity host) {
        // "123456" is the accepted PIN, while "111111" is refused in the refusal test. The id
        // check relies on transaction ids starting at 1001.
        click(R.id.buy_btn);
        pin("123456");
        // Polls until any activity start is recorded, then nextStarted takes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = nextStarted(host);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getIntExtra("id", 0) > 1000);
        return next.getStringExtra("data");
    }

    @Test
    public void purchaseFromProductChoices() {
        // Passes through the product list, the contact icon, the empty-phone error and number
        // normalisation. "+62 812-3456-7890" becomes "081234567890": +62 turns into 0 and the
        // spaces and dashes are dropped. The payment is then switched by its label.
        RecyclerView list = host.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        click(list.getChildAt(0).findViewById(R.id.product_buy));
        // Granted before the click so the icon starts the picker instead of asking for permission.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(((View) find(R.id.phone_number).getParent().getParent()).findViewById(R.id.text_input_end_icon));
        assertEquals(Intent.ACTION_PICK, nextStarted(host).getAction());
        click(R.id.fab);
        assertEquals("Nomor HP wajib diisi", error(R.id.phone_number).toString());
        type(R.id.phone_number, "+62 812-3456-7890");
        click(R.id.fab);
        assertEquals("Telkomsel 5.000", text(R.id.product_description));
        assertEquals("081234567890", text(R.id.phone_number));
        assertEquals("Rp5.850", text(R.id.total_price));
        assertEquals("Saldo", text(R.id.payment));
        click(R.id.payment_more);
        assertTrue(shows("Saldo Akun") && shows("Rp500.000") && shows("QRIS"));
        clickText("Transfer BCA");
        assertEquals("Transfer BCA", text(R.id.payment));
        String data = buyAndWait(host);
        assertTrue(data, data.contains("\"phone\":\"081234567890\"") && data.contains("\"payment\":\"bca\""));
        // The host closes once the purchase hands off to the details screen.
        assertTrue(host.isFinishing());
    }

    @Test
    public void voucherWithUrlOnlyOpensIt() throws Exception {
        // A voucher with a url never shows a dialog. show() opens the url with voucher_id, the
        // phone with its dash removed ("0812-555" becomes "0812555") and an empty customer_id,
        // because none was set.
        PurchaseFlow flow = new PurchaseFlow(host);
        flow.setProduct(Voucher.fromJson(context, new JSONObject("{id: 7, product_id: 'data', name: 'Paket', price: 1, url: 'https://pay.example/v?a=1'}")));
        flow.setPhoneNumber("0812-555");
        flow.show();
        assertEquals("https://pay.example/v?a=1&voucher_id=7&phone=0812555&customer_id=",
                shadowOf(host.getApplication()).getNextStartedActivity().getDataString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void inquiryPanelPollsUntilRowsHtmlOrTimeout() throws Exception {
        // With check_timeout 1 the panel hides without a result. With 10, the polls go on until
        // both the name and the row text show.
        server.put("server", "check_timeout", 1);
        flow(9, "123456789013", null, null);
        waitFor(() -> find(R.id.checking_layout).getVisibility() == View.GONE);
        server.put("server", "check_timeout", 10);
        flow(9, "123456789013", null, null);
        waitFor(() -> {
            // Each check moves the main looper clock forward 200 ms so delayed repeat polls fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shows("ANDI WIJAYA") && shows("R1/2200 VA");
        });
        flow(13, null, "085700009999", null);
        waitFor(() -> text(R.id.message_result).equals("Nomor 085700009999 tidak ditemukan."));
        // Stopping the server makes the next inquiry fail; the panel must still hide and show no
        // name.
        server.stop();
        flow(13, null, "085700001111", null);
        waitFor(() -> find(R.id.checking_layout).getVisibility() == View.GONE);
        assertFalse(shows("RINA WATI"));
    }

    @Test
    public void chosenCouponGoesOutWithTheOrder() throws Exception {
        // Voucher 6 lists both coupons. Choosing HEMAT1K gives a discount of 1000 and a total of
        // 14000.
        flow(6, null, null, null);
        waitFor(() -> shows("HEMAT1K") && shows("ONGKIR5K"));
        clickText("HEMAT1K");
        type(R.id.phone_number, "081234567890");
        click(R.id.fab);
        String data = buyAndWait(host);
        assertTrue(data, data.contains("\"discount\":1000") && data.contains("\"total\":14000"));
        // Uses log so the coupon refusal lands in events; the coupon is typed and applied, not
        // picked.
        flow(7, null, "081234567890", log);
        type(R.id.search_et, "ONGKIR5K");
        click(R.id.action_btn);
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> events.contains("Kupon tidak berlaku untuk transaksi ini."));
    }

    @Test
    public void refusalsConfirmationAndPushedToken() throws Exception {
        // Runs these in order: a wrong PIN gives an error, the right one gives 1001, and a repeat
        // of the same voucher and number asks to continue, giving 1002. A balance of 100 is
        // refused. A pushed token then completes an order as 1003, costing 10850 of 50000.
        flow(1, null, "081234567890", log);
        click(R.id.buy_btn);
        pin("111111");
        waitFor(() -> events.contains("PIN transaksi salah."));
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> events.size() == 2 && events.get(1).startsWith("1001 {"));
        flow(1, null, "081234567890", log);
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> shows("Lanjutkan"));
        clickText("Lanjutkan");
        waitFor(() -> events.size() == 3 && events.get(2).startsWith("1002 "));
        server.user("demo").put("balance", 100);
        flow(2, null, "081200000000", log);
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> events.contains("Saldo tidak mencukupi. Saldo Anda Rp100."));
        server.user("demo").put("balance", 50000);
        // The package is set so only this app's receiver gets the token.
        context.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(context.getPackageName()).putExtra("token", "t1"));
        waitFor(() -> events.get(events.size() - 1).startsWith("1003 "));
        assertEquals(50000 - 10850, server.user("demo").getLong("balance"));
        server.put("pages", "rusak/api/order", "bukan JSON"); // an order reply that is no JSON
        flow(2, null, "081200000002", log);
        click(R.id.buy_btn);
        // Switched after the buy click and before the PIN, so only the calls that follow PIN entry
        // reach the page that returns no JSON.
        Session.getInstance(context).getPrefs().edit().putString(Session.SERVER_URL, server.url() + "rusak/").commit();
        int before = events.size();
        pin("123456");
        waitFor(() -> events.size() > before);
        // After the failed order, no receiver is left for the token action.
        assertTrue(shadowOf(host.getApplication()).getReceiversForIntent(new Intent("com.w38s.TOKEN_RECEIVER")).isEmpty());
        Session.getInstance(context).getPrefs().edit().putString(Session.SERVER_URL, server.url()).commit();
        // No callback here; with the server stopped, the failure shows as a toast and the dialog
        // keeps the product.
        flow(3, null, "081200000001", null);
        server.stop();
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(shows("Telkomsel 25.000"));
    }

    @Test
    public void inquiryBillOpensItsPaymentFlow() throws Exception {
        // The inquiry voucher changes the button label. After the PIN it opens a bill flow for
        // voucher 12, where 152,000 plus 2,500 gives the 154,500 total.
        flow(11, "512345678901", null, null);
        waitFor(() -> shows("AHMAD FAUZI"));
        assertEquals("Cek Sekarang", text(R.id.buy_btn));
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> shows("Bayar Tagihan PLN") && shows("Rp152.000"));
        assertEquals("Rp154.500", text(R.id.total_price));
        String data = buyAndWait(host);
        assertTrue(data, data.contains("\"voucher_id\":12") && data.contains("\"total\":154500"));
    }

    @Test
    public void productChoiceGoesBackForTheTransaction() throws Exception {
        // After the PIN a list of products appears. Choosing row 1 processes the order at 25,000,
        // and transaction 1001 records voucher 17.
        flow(8, null, "081234567890", null);
        waitFor(() -> shows("HEMAT1K"));
        click(R.id.action_btn);
        click(R.id.buy_btn);
        pin("123456");
        waitFor(() -> shows("Paket Spesial 10 GB / 30 hari - Rp25.000"));
        clickItem(1);
        waitFor(() -> "Pilihan disimpan, transaksi diproses.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(500000 - 25000, server.user("demo").getLong("balance"));
        assertTrue(post("get", "requests[transaction_details][id]=1001").contains("\"voucher_id\":17"));
    }

    @Test
    public void confirmSheetRules() throws Exception {
        // Covers the required customer id, the details page url, the favourite toggle and its
        // database row, and a 7-digit SMS number ("0812345") refused before any PIN prompt. It
        // ends with out-of-stock voucher 19, whose buy button is disabled.
        flow(15, null, null, null);
        click(R.id.fab);
        assertEquals("User ID (Zone ID) wajib diisi", error(R.id.cust_id).toString());
        boolean[] favourite = {false};
        // Set before flow() because the flow takes the listener when it is built.
        favourites = (id, state) -> favourite[0] = state;
        flow(15, "12345", null, null);
        assertEquals(server.url() + "product-details?voucher_id=15", shadowOf((android.webkit.WebView) find(R.id.web_details)).getLastLoadedUrl());
        click(R.id.favorite_btn);
        assertTrue(favourite[0]);
        // try-with-resources closes the helper after counting the row.
        try (utils.VoucherDbHelper db = new utils.VoucherDbHelper(context)) {
            assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "favorites", "voucher_id=15", null));
        }
        click(R.id.favorite_btn);
        assertFalse(favourite[0]);
        ((android.widget.CheckBox) find(R.id.check_transaction)).setChecked(true);
        type(R.id.sms_phone_number, "0812345");
        click(R.id.buy_btn);
        assertEquals("Nomor HP minimal 8 digit", error(R.id.sms_phone_number).toString());
        assertFalse(shows("Masukkan PIN transaksi"));
        flow(19, null, "081234567890", null);
        assertFalse(find(R.id.buy_btn).isEnabled());
        assertEquals("Stok Habis", text(R.id.buy_btn));
    }
}
