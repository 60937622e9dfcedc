/*
 * Robolectric tests of the transaction details screen, run against a server reached through
 * post(). Each test places orders as the demo user, then opens TransactionDetailsActivity in one
 * of two ways: with a kept transaction_details reply in the "data" extra, or with none, so the
 * activity must fetch the reply itself. Dialogs are always reached through ShadowDialog's latest
 * dialog, so steps have to follow the order in which the screen opens them. idle moves the main
 * looper's clock on, and waitFor is given the condition that shows the asynchronous work has
 * finished.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import core.Session;

public class TransactionDetailsTest extends StandInTestCase {

    /**
     * Pays from balance with quantity 1 and returns results.id from the reply; a reply without it
     * throws JSONException and fails the test. The values are not URL-encoded, so they must hold
     * no & or = characters.
     */
    int order(int voucher, String customer, String phone) throws Exception {
        signIn("demo", "demo123");
        return new JSONObject(post("order", "voucher_id=" + voucher + "&id_plgn=" + customer + "&phone=" + phone
                + "&quantity=1&payment=balance&pin=123456")).getJSONObject("results").getInt("id");
    }

    /** The transaction_details reply, as PurchaseFlow keeps it (each look moves it on). */
    String look(int id) throws Exception {
        return post("get", "requests[transaction_details][id]=" + id);
    }

    TransactionDetailsActivity open(int id, String data) {
        TransactionDetailsActivity a = launch(TransactionDetailsActivity.class,
                new Intent(context, TransactionDetailsActivity.class).putExtra("id", id).putExtra("data", data));
        // Waits for either the content or the message view, so callers can check a loaded receipt
        // or an error text alike.
        waitFor(() -> a.contentView.isShown() || a.messageView.isShown());
        return a;
    }

    static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs whatever is due by then, so
        // posted delays fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        // The latest dialog must be an androidx AlertDialog; a bottom sheet here throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks that the click posted before the test goes on.
        idle(0);
    }

    static String receipt(Activity a) {
        return ((TextView) a.findViewById(R.id.receipt)).getText().toString();
    }

    static void waitForToast(int count) {
        // Counts every toast shown so far, so callers pass the count already seen. For example, 0
        // before the first toast makes each call wait for exactly the next one.
        waitFor(() -> ShadowToast.shownToastCount() > count);
    }

    @Test
    public void opensTheReceiptFromTheKeptReplyOrFromTheServer() throws Exception {
        int id = order(2, "", "081211112222");
        // With 5000 recorded against this order, the receipt should show Rp10.850 total, Rp5.000
        // paid and Rp5.850 left (10.850 - 5.000).
        post("record-payment", "id=" + id + "&amount=5000&status=dp&source=kasir");
        TransactionDetailsActivity kept = open(id, look(id));
        String r = receipt(kept);
        for (String part : new String[]{"Transaksi #" + id, "Telkomsel 10.000", "081211112222", "Rp10.850", "Diproses", "Rp5.000", "Rp5.850"})
            assertTrue(part, r.contains(part));
        // Mark-paid is offered while part of the amount is still owed.
        assertTrue(kept.markPaidButton.isShown());

        // With no data the activity fetches the reply itself; by then the order reads Sukses and
        // has one image thumbnail.
        TransactionDetailsActivity asked = open(id, null);
        assertTrue(receipt(asked).contains("Sukses"));
        assertEquals(1, asked.imagesLayout.getChildCount());
    }

    @Test
    public void deleteConfirmedOpensTheListWithoutIt() throws Exception {
        int id = order(2, "", "081211112222");
        int other = order(4, "", "085700001111");
        TransactionDetailsActivity a = open(id, null);
        // One more look moves the order past the state in which deleting is refused (see
        // refusedOrFailedDeleteAndMarkPaidKeepTheScreen).
        look(id);
        a.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(a::isFinishing);
        assertEquals("Transaksi berhasil dihapus.", ShadowToast.getTextOfLatestToast());
        // The intent the finishing activity started is launched here to check that the list now
        // holds only the other order.
        TransactionsActivity list = launch(TransactionsActivity.class, nextStarted(a));
        waitFor(() -> !list.loadingView.isShown());
        assertEquals(1, list.listView.getCount());
        assertEquals(other, (int) list.ids.get(0));
    }

    @Test
    public void markPaidClosesTheConfirmationAndShowsItPaid() throws Exception {
        int id = order(2, "", "081211112222");
        TransactionDetailsActivity a = open(id, look(id));
        a.markPaidButton.performClick();
        AlertDialog confirmation = dialog();
        confirm();
        // The confirmation closes only after the server has accepted the change.
        waitFor(() -> !confirmation.isShowing());
        assertEquals("Transaksi ditandai lunas.", ShadowToast.getTextOfLatestToast());
        assertTrue(receipt(a).contains("Lunas"));
        assertFalse(a.markPaidButton.isShown());
        // The next reply must carry a paid field that starts with a digit from 1 to 9, i.e. not 0.
        assertTrue(new JSONObject(look(id)).toString().matches(".*\"paid\":[1-9].*"));
    }

    void keepStartupData() throws Exception {
        // Fetches products, payments, payment groups and config in one request and saves each into
        // the Session singleton before the screen opens.
        JSONObject g = new JSONObject(post("get", "requests[0]=products&requests[1]=payments&requests[2]=payment_group&requests[3]=config"));
        Session session = Session.getInstance(context);
        session.saveConfig(g);
        session.saveProducts(g.getJSONObject("products").getJSONArray("results"));
        session.savePayments(g.getJSONObject("payments").getJSONArray("results"));
        session.savePaymentGroups(g.getJSONObject("payment_group").getJSONObject("results"));
    }

    /**
     * Set by buyAgain and read by the buy-again test when it waits for the screen to finish, so
     * buyAgain must run first.
     */
    TransactionDetailsActivity a;

    BottomSheetDialog buyAgain(int id) throws Exception {
        keepStartupData();
        a = open(id, look(id));
        a.buyAgainButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    static void tapEndIcon(EditText field) {
        ((View) field.getParent().getParent()).findViewById(R.id.text_input_end_icon).performClick();
    }

    @Test
    public void buyAgainCopiesTheCustomerAndOpensTheNewTransaction() throws Exception {
        int id = order(9, "123456789012", "081211112222");
        BottomSheetDialog sheet = buyAgain(id);
        EditText customer = sheet.findViewById(R.id.cust_id);
        tapEndIcon(customer);
        // The end icon fills in the customer number of the earlier order.
        assertEquals("123456789012", customer.getText().toString());
        sheet.findViewById(R.id.fab).performClick();
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_btn).performClick();
        idle(0);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText("123456");
        // Waits past the OTP dialog until a plain AlertDialog without an OTP view is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
                && dialog().findViewById(R.id.otp_view) == null);
        confirm(); // the stand-in asks whether to repeat an order made minutes ago
        waitFor(() -> {
            // Each check moves the clock on 500 ms, so the delayed finish can come due.
            idle(500);
            return a.isFinishing();
        });
        Intent next = nextStarted(a);
        // The repeated order is expected to get the next id, id + 1.
        assertEquals(id + 1, next.getIntExtra("id", 0));
        assertTrue(receipt(open(id + 1, next.getStringExtra("data"))).contains("123456789012"));
    }

    @Test
    public void tappedImageOpensFullSizeAndSaves() throws Exception {
        int id = order(2, "", "081211112222");
        // The look moves the order on before the activity fetches it, so the fetched reply has an
        // image.
        look(id);
        TransactionDetailsActivity a = open(id, null);
        ImageView thumbnail = (ImageView) a.imagesLayout.getChildAt(0);
        waitFor(() -> {
            // The thumbnail loads asynchronously, so the clock is moved on 200 ms per check until
            // it has a drawable.
            idle(200);
            return thumbnail.getDrawable() != null;
        });
        thumbnail.performClick();
        waitFor(() -> {
            idle(200);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing();
        });
        confirm();
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("struk-" + id + ".png", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/struk.png");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Registering the stream makes the activity's write to target land in memory, where its
        // size can be checked.
        shadowOf(a.getContentResolver()).registerOutputStream(target, file);
        // Hands the picked document back as if the user chose target.
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("Gambar disimpan", ShadowToast.getTextOfLatestToast());
        assertTrue(file.size() > 0);
    }

    @Test
    public void listOpensTheTappedTransaction() throws Exception {
        order(2, "", "081211112222");
        int second = order(4, "", "085700001111");
        TransactionsActivity list = launch(TransactionsActivity.class, new Intent(context, TransactionsActivity.class));
        waitFor(() -> list.listView.getCount() == 2);
        ListView view = list.listView;
        // Position 0 is the second, newer order, so the list is expected to show the newest first.
        view.performItemClick(null, 0, 0);
        assertEquals(second, nextStarted(list).getIntExtra("id", 0));
    }

    @Test
    public void refusedOrFailedDeleteAndMarkPaidKeepTheScreen() throws Exception {
        int id = order(2, "", "081211112222");
        TransactionDetailsActivity a = open(id, look(id));
        a.findViewById(R.id.btn_delete).performClick();
        confirm();
        // First toast: the order that was looked at once is still processing, so delete is
        // refused.
        waitForToast(0);
        assertEquals("Transaksi yang sedang diproses tidak dapat dihapus.", ShadowToast.getTextOfLatestToast());
        // Marks it paid straight on the server, so the screen's own mark-paid is refused and the
        // confirmation stays open.
        post("mark-paid", "id=" + id);
        a.markPaidButton.performClick();
        AlertDialog confirmation = dialog();
        confirm();
        waitForToast(1);
        assertEquals("Transaksi sudah ditandai lunas.", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmation.isShowing());

        // With the server stopped, the retried mark-paid and then the delete each fail with a
        // toast (third and fourth), and the screen stays as it was.
        server.stop();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(2);
        assertTrue(confirmation.isShowing());
        confirmation.dismiss();
        a.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitForToast(3);
        assertFalse(a.isFinishing());
        assertTrue(a.markPaidButton.isShown());
    }

    @Test
    public void receiptAsksTheServerWhenTheKeptReplyIsRefusedAndTellsWhyItCannot() throws Exception {
        int id = order(2, "", "081211112222");
        // The outer reply succeeds but its transaction_details has success false, so the activity
        // asks the server and still shows the receipt.
        TransactionDetailsActivity refused = open(id, "{\"success\":true,\"transaction_details\":{\"success\":false,\"message\":\"x\"}}");
        assertTrue(receipt(refused).contains("Telkomsel 10.000"));

        TransactionDetailsActivity unknown = open(999, null);
        assertTrue(unknown.messageView.getText().toString().startsWith("Transaksi tidak ditemukan."));
        server.stop();
        // Data that is not JSON, with the server down, leaves only the retry message showing.
        TransactionDetailsActivity offline = open(id, "not json");
        assertTrue(offline.messageView.getText().toString().contains("Ketuk untuk mencoba lagi"));
        assertFalse(offline.contentView.isShown());
    }
}
