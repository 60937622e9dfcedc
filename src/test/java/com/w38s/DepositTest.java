/*
 * Robolectric tests of the deposit screens against the test server. They cover DepositActivityV2
 * (amount input, presets, payment chooser, confirm sheet, history list with paging and
 * pull-to-refresh, remembered payment) and DepositDetailsActivity, reached from a list row, a new
 * deposit or a notification tap. The helpers sign in and keep payments as start-up does, launch
 * the screen and wait for its first load, advance the main looper, find views by text and drive
 * the amount-to-sheet path. Server state changes through server.put, server.stop and direct post
 * calls, and results are read from toasts, dialogs and started intents.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import core.Session;

public class DepositTest extends StandInTestCase {

    /** Signs the demo account in and keeps the payments and their groups as start-up does. */
    private void signInAndKeepPayments() throws Exception {
        Session session = Session.getInstance(context);
        signIn("demo", "demo123");
        // The batched get returns one object per request name, each holding results, and these are
        // saved into the session the way start-up saves them.
        JSONObject kept = new JSONObject(post("get", "requests[0]=payments&requests[1]=payment_group"));
        session.savePayments(kept.getJSONObject("payments").getJSONArray("results"));
        session.savePaymentGroups(kept.getJSONObject("payment_group").getJSONObject("results"));
    }

    /** Opens the screen (signed in first if need be) and lets the first load and the menu finish. */
    private DepositActivityV2 open() throws Exception {
        // An empty token means no one is signed in yet; tests that signed in themselves, or that
        // set a bad token, are left as they are.
        if (Session.getInstance(context).getToken().isEmpty()) signInAndKeepPayments();
        DepositActivityV2 activity = launch(DepositActivityV2.class, new Intent(context, DepositActivityV2.class));
        waitFor(() -> !activity.loading);
        // The extra 300 ms lets work posted after loading, such as the balance menu item, run.
        idle(300);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View find(View view, String text) {
        // A depth-first search in child order for a TextView whose text equals the given text
        // exactly; returns the first match, or null when there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the amount, presses the button and picks the payment in the chooser: the confirm sheet. */
    private static BottomSheetDialog sheet(DepositActivityV2 activity, String amount, String payment) {
        activity.amountInput.setText(amount);
        activity.submitButton.performClick();
        idle(100);
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), payment);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle(100);
        // Picking the payment replaces the chooser with the confirm sheet, which is now the latest
        // dialog.
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog sheet) {
        sheet.findViewById(R.id.choice_positive).performClick();
    }

    private static void expectToast(String message) {
        // Waits rather than asserts because the toast follows a server reply that arrives on a
        // background thread.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openShowsTermsBalanceAndHistoryOrTheEmptyView() throws Exception {
        DepositActivityV2 empty = open();
        // The terms come from the server's defaults: a minimum of 10.000, a maximum of 10.000.000
        // and four payments; the balance shows in the menu as Rp500.000.
        assertEquals(10000, empty.depositTerms.getMin());
        assertEquals(10000000, empty.depositTerms.getMax());
        assertEquals(4, empty.depositTerms.getPayments().size());
        assertEquals("Rp500.000", empty.balanceMenuItem.getTitle().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.deposit_history_empty).getVisibility());

        // A deposit made straight through the API appears as the only history row after reopening,
        // and tapping it opens its details with the same id.
        int id = new JSONObject(post("deposit", "amount=50000&payment=bca")).getJSONObject("results").getInt("id");
        DepositActivityV2 activity = open();
        RecyclerView history = activity.findViewById(R.id.deposit_history);
        assertEquals(1, history.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.deposit_history_empty).getVisibility());
        View row = history.getChildAt(0);
        assertEquals("Isi saldo via Transfer BCA", text(row, R.id.deposit_title));
        assertEquals("Rp50.000", text(row, R.id.deposit_amount));
        assertEquals("Menunggu pembayaran", text(row, R.id.deposit_status));
        row.performClick();
        Intent next = nextStarted(activity);
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
    }

    @Test
    public void amountIsGroupedPresetsAddUpToTheCapAndDoneSubmits() throws Exception {
        DepositActivityV2 activity = open();
        activity.amountInput.setText("1500000");
        // The input groups thousands with dots as it is typed: 1500000 shows as 1.500.000.
        assertEquals("1.500.000", activity.amountInput.getText().toString());

        activity.amountInput.setText("");
        for (int id : new int[]{R.id.depositAmountLow1, R.id.depositAmountMed1, R.id.depositAmountLow2,
                R.id.depositAmountMed2, R.id.depositAmountHigh1, R.id.depositAmountHigh2})
            activity.findViewById(id).performClick();
        // Each preset adds its amount to the current one; starting from empty, the six presets sum
        // to 1.910.000.
        assertEquals("1.910.000", activity.amountInput.getText().toString());
        activity.amountInput.setText("999990000");
        activity.findViewById(R.id.depositAmountHigh2).performClick();
        // Presets stop at 999.999.999: 999.990.000 plus the largest preset would go past it, so
        // the amount is capped there.
        assertEquals("999.999.999", activity.amountInput.getText().toString());

        activity.amountInput.setText("50000");
        // The keyboard's done action submits like the button and opens the payment chooser.
        activity.amountInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Transfer Mandiri") != null);
    }

    @Test
    public void submitGoesThroughChooserAndSheetToTheNewDeposit() throws Exception {
        DepositActivityV2 activity = open();
        BottomSheetDialog sheet = sheet(activity, "1500000", "Transfer BCA");
        assertEquals("Rp1.500.000", text(sheet.getWindow().getDecorView(), R.id.choice_menu_value));
        assertEquals("Transfer BCA", text(sheet.getWindow().getDecorView(), R.id.selected_payment_name));
        assertEquals("Rekening BCA 1234567890 a.n. PT Contoh Digital.",
                text(sheet.getWindow().getDecorView(), R.id.selected_payment_template));
        confirm(sheet);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = nextStarted(activity);
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        JSONObject made = new JSONObject(post("get", "requests[deposit_details][id]=" + next.getIntExtra("id", 0)))
                .getJSONObject("deposit_details").getJSONObject("results");
        assertEquals(1500000, made.getInt("amount"));
        assertEquals("bca", made.getString("payment"));
        // Confirming dismisses the sheet, and the server holds the deposit with the typed amount
        // and payment.
        assertFalse(sheet.isShowing());

        server.put("deposit_terms", "max", 5000000000L); // a maximum past the int range
        DepositActivityV2 large = open();
        confirm(sheet(large, "3000000000", "Transfer BCA"));
        waitFor(() -> shadowOf(large).peekNextStartedActivity() != null);
        assertEquals(DepositDetailsActivity.class.getName(), nextStarted(large).getComponent().getClassName());
    }

    @Test
    public void amountRulesAndPaymentLimitsShowTheirMessage() throws Exception {
        server.put("deposit_terms", "min", 1000);
        DepositActivityV2 activity = open();
        // With min set to 1000 and the default maximum, an empty amount, 500 and 10.000.001 all
        // get the range message.
        String range = "Masukkan jumlah isi saldo antara Rp1.000 dan Rp10.000.000.";
        activity.submitButton.performClick();
        assertEquals(range, ShadowToast.getTextOfLatestToast());
        for (String amount : new String[]{"500", "10000001"}) {
            activity.amountInput.setText(amount);
            activity.submitButton.performClick();
            assertEquals(range, ShadowToast.getTextOfLatestToast());
        }
        activity.amountInput.setText("10500");
        activity.submitButton.performClick();
        // 10.500 is in range but not a multiple of 1.000, the step named in the message.
        assertEquals("Jumlah isi saldo harus kelipatan Rp1.000.", ShadowToast.getTextOfLatestToast());

        confirm(sheet(activity, "5000", "Transfer BCA"));
        // The sheet also checks each payment's own limits: 5.000 passes the screen's minimum but
        // not the Transfer BCA minimum of 10.000, and 3.000.000 is over the QRIS maximum of
        // 2.000.000.
        assertEquals("Isi saldo melalui Transfer BCA minimal Rp10.000.", ShadowToast.getTextOfLatestToast());
        confirm(sheet(activity, "3000000", "QRIS"));
        assertEquals("Isi saldo melalui QRIS harus antara Rp10.000 dan Rp2.000.000.", ShadowToast.getTextOfLatestToast());
        idle(500);
        // An empty history shows that none of the refused amounts reached the server.
        assertEquals(0, new JSONObject(post("get", "requests[deposit_history][page]=1"))
                .getJSONObject("deposit_history").getJSONArray("results").length());

        server.put("deposit_terms", "payments", new JSONArray());
        DepositActivityV2 none = open();
        none.amountInput.setText("50000");
        none.submitButton.performClick();
        // With no payments in the terms, submitting a valid amount shows a message instead of the
        // chooser.
        assertEquals("Belum ada metode pembayaran untuk isi saldo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedDepositsShowTheConfiguredOrTheDefaultMessage() throws Exception {
        server.put("deposit_terms", "allow_deposit", false);
        DepositActivityV2 activity = open();
        Session session = Session.getInstance(context);
        // The closed message is taken from the config kept in the session, so the config is
        // fetched and saved before confirming.
        session.saveConfig(new JSONObject(post("get", "requests[0]=config")));
        BottomSheetDialog sheet = sheet(activity, "50000", "Transfer BCA");
        confirm(sheet);
        assertEquals("Isi saldo sedang ditutup, silakan coba lagi nanti.", ShadowToast.getTextOfLatestToast());

        server.put("config", "deposit_closed_message", "");
        session.saveConfig(new JSONObject(post("get", "requests[0]=config")));
        confirm(sheet);
        // An empty configured message falls back to the app's own deposit_closed string, and the
        // sheet stays open for another try.
        assertEquals(context.getString(R.string.deposit_closed), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
    }

    @Test
    public void submitRefusalsAndFailuresShowTheMessageAndKeepTheSheet() throws Exception {
        DepositActivityV2 activity = open();
        BottomSheetDialog sheet = sheet(activity, "50000", "Transfer Mandiri");
        // Deposits are closed only after the sheet is open, so the refusal comes from the server's
        // reply to the submit.
        server.put("deposit_terms", "allow_deposit", false);
        confirm(sheet);
        expectToast("Isi saldo sedang ditutup, silakan coba lagi nanti.");
        assertTrue(sheet.isShowing());

        // A wrong token makes the server refuse, and its message is shown as given.
        Session.getInstance(context).saveToken("salah");
        confirm(sheet);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Token tidak benar"));

        server.stop();
        int shown = ShadowToast.shownToastCount();
        confirm(sheet);
        // With the server stopped any failure toast counts; the sheet stays open and no screen is
        // started.
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertTrue(sheet.isShowing());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }

    @Test
    public void openRefusedOrOfflineShowsTheMessage() throws Exception {
        signIn("demo", "demo123");
        Session.getInstance(context).saveToken("salah");
        open();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Token tidak benar"));

        server.stop();
        int shown = ShadowToast.shownToastCount();
        DepositActivityV2 offline = open();
        assertTrue(ShadowToast.shownToastCount() > shown);
        // When offline, the loading shimmer is hidden and pull-to-refresh stays enabled so the
        // load can be retried.
        assertEquals(View.GONE, offline.findViewById(R.id.shimmer_view_container).getVisibility());
        assertTrue(offline.refreshLayout.isEnabled());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        signInAndKeepPayments();
        // Twelve deposits from 20.000 to 31.000; the first page shows ten of them.
        for (int i = 0; i < 12; i++) post("deposit", "amount=" + (20000 + i * 1000) + "&payment=bca");
        DepositActivityV2 activity = open();
        assertEquals(10, activity.adapter.getItemCount());
        NestedScrollView scroll = activity.findViewById(R.id.root_container_deposit2);
        scroll.scrollTo(0, 100000);
        waitFor(() -> activity.adapter.getItemCount() == 12);
        idle(300);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        idle(300);
        // Scrolling to the end again after the last page loads nothing more: the page stays 2, the
        // count stays 12, and the progress bar is hidden.
        assertEquals(2, activity.currentPage);
        assertEquals(12, activity.adapter.getItemCount());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheScreen() throws Exception {
        DepositActivityV2 activity = open();
        post("deposit", "amount=50000&payment=bca");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.deposit_history_refresh);
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // A downward drag from y 20 to 400 in steps of 20 px, long enough to trigger the refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 400; y += 20)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        idle(500);
        assertTrue(refresh.isRefreshing());
        // Robolectric runs the spinner's animation but not the view's end callback the library waits for.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) animationEnd.invoke(refresh.getChildAt(i));
        Intent next = nextStarted(activity);
        assertEquals(DepositActivityV2.class.getName(), next.getComponent().getClassName());
        // A refresh restarts the screen: it starts a new DepositActivityV2 and finishes itself,
        // and the new one loads the single deposit.
        assertTrue(activity.isFinishing());
        DepositActivityV2 reloaded = launch(DepositActivityV2.class, next);
        waitFor(() -> reloaded.adapter.getItemCount() == 1);
    }

    @Test
    public void rememberedPaymentIsShownWithItsImageAndUsedDirectly() throws Exception {
        Session session = Session.getInstance(context);
        signInAndKeepPayments();
        // The remembered payment is for client-a.example: the app talks to that host through a proxy
        // that is the stand-in itself (its HTTP server answers absolute-form request URIs).
        session.getPrefs().edit().putString(Session.SERVER_URL, "http://client-a.example/").commit();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(server.url()).getPort()));
        try {
            DepositActivityV2 first = open();
            // With no remembered payment the payment row stays hidden.
            assertEquals(View.GONE, first.findViewById(R.id.payment_row).getVisibility());
            sheet(first, "50000", "Transfer BCA").findViewById(R.id.choice_negative).performClick();
            // Choosing a payment and then cancelling the sheet is enough to remember it under
            // last_selected_payment_id.
            assertEquals("bca", session.getPrefs().getString("last_selected_payment_id", ""));

            DepositActivityV2 activity = open();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.payment_row).getVisibility());
            assertEquals("Transfer BCA", text(activity.getWindow().getDecorView(), R.id.selected_payment_name));
            assertEquals(activity.getString(R.string.deposit_payment), activity.submitButton.getText().toString());
            ImageView image = activity.findViewById(R.id.selected_payment_image);
            waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

            activity.amountInput.setText("50000");
            activity.submitButton.performClick();
            idle(100);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet instanceof BottomSheetDialog);
            // With a remembered payment, submitting goes straight to the confirm sheet, and the
            // sheet hides its payment choice.
            assertEquals(View.GONE, sheet.findViewById(R.id.payment_choice).getVisibility());
            confirm(sheet);
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(DepositDetailsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        } finally {
            // The proxy properties are system-wide, so they are cleared even when the test fails,
            // keeping other tests off the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void detailsShowTheDepositTheIdNamesAlsoFromTheNotification() throws Exception {
        signIn("demo", "demo123");
        int id = new JSONObject(post("deposit", "amount=75000&payment=mandiri")).getJSONObject("results").getInt("id");
        // The user needs a device token for confirmPayment to queue a push. The push data is then
        // copied onto a StartupActivity intent, as a notification tap would deliver it.
        server.user("demo").put("fcm_token", "test-device");
        server.confirmPayment("deposit", id);
        Intent tap = new Intent(context, StartupActivity.class);
        for (Map.Entry<String, String> entry : server.takePushes().get(0).data.entrySet())
            tap.putExtra(entry.getKey(), entry.getValue());
        StartupActivity startup = launch(StartupActivity.class, tap);
        waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null);
        Intent next = nextStarted(startup);
        // Start-up reads the push data and routes to the deposit's details.
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());

        DepositDetailsActivity details = launch(DepositDetailsActivity.class, next);
        waitFor(() -> details.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        View root = details.getWindow().getDecorView();
        assertEquals("Rp75.000", text(root, R.id.deposit_amount));
        assertEquals("Transfer Mandiri", text(root, R.id.deposit_payment));
        assertEquals("Sukses", text(root, R.id.deposit_status));

        DepositDetailsActivity missing = launch(DepositDetailsActivity.class,
                new Intent(context, DepositDetailsActivity.class).putExtra("id", id + 1));
        waitFor(() -> missing.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        // An id with no deposit shows the not-found message and keeps the details hidden.
        assertEquals("Data isi saldo tidak ditemukan.", text(missing.getWindow().getDecorView(), R.id.message));
        assertNotEquals(View.VISIBLE, missing.findViewById(R.id.details).getVisibility());
    }
}
