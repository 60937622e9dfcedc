/*
 * Exercises the app's start-up screen and its PIN lock against a StandInServer: which screen the
 * app opens for each account and stored state, how it asks for a server or local PIN, and what it
 * shows when the server cannot be reached. It also covers splash, notification extras, the contact
 * list and the theme. Each test signs in through post, changes the server's config with server.put
 * or the stored preferences, then launches a screen and waits on the main looper for the screen
 * that screen starts. Started screens are consumed one at a time, so each call to next reads a
 * newer one.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mukesh.OtpView;
import com.w38s.services.W38sService;

import core.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartupTest extends StandInTestCase {

    @Test
    public void launchWithoutAccountGoesToLogin() {
        session().getPrefs().edit().remove("fcm_token").commit(); // no Firebase here: the start goes on
        StartupActivity activity = launch(StartupActivity.class, new Intent(context, StartupActivity.class));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The server's helper text is stored even though no one is signed in.
        assertEquals("Masukkan PIN transaksi Anda untuk melanjutkan.", session().getConfig("pin_helper", ""));
    }

    @Test
    public void dataKeptThenSecondStartAsksServerPinAndKeepsRegional() throws Exception {
        signIn("demo", "demo123");
        // The first start after sign-in needs no PIN and goes straight home, storing the server's
        // data on the way.
        assertEquals(HomeActivity.class.getName(), cls(next(start(new Intent()))));
        Session s = session();
        assertEquals("Demo Pengguna", s.getPrefs().getString("user_name", ""));
        assertTrue(s.getMainPage().startsWith("[{") && s.getRegional().startsWith("[{"));
        // More than two characters rules out an empty "[]" or "{}".
        for (String key : new String[]{"products", "payments", "payment_group", "config", "custom_bottom_menu", "toolbar_button"})
            assertTrue(key, s.getPrefs().getString(key, "").length() > 2);
        assertEquals("grid", s.getPrefs().getString("product_layout", ""));
        // A marker value: if the second start fetched regional data again, this value would be
        // overwritten.
        s.getPrefs().edit().putString("regional", "[{\"id\":0}]").commit();

        StartupActivity a = start(new Intent());
        waitFor(() -> a.pinLayout.getVisibility() == View.VISIBLE);
        assertEquals("Masukkan PIN transaksi Anda untuk melanjutkan.", text(a, R.id.pin_helper));
        OtpView otp = a.findViewById(R.id.otp_view);
        // The server asks for a six digit PIN, so the field has six boxes.
        assertEquals(6, otp.getItemCount());
        // A full PIN is sent without pressing done.
        otp.setText("123456");
        assertEquals(HomeActivity.class.getName(), cls(next(a)));
        // The marker is still there, so this start loaded without replacing the regional data.
        assertEquals("[{\"id\":0}]", s.getRegional());
    }

    @Test
    public void serverPinWrongAndNetworkFailure() throws Exception {
        signIn("demo", "demo123");
        // The stored config asks for a five digit PIN, and the field follows that length.
        session().getPrefs().edit().putString("config", "{\"pin_required\":true,\"pin_length\":5}").commit();
        StartupActivity a = start(new Intent());
        waitFor(() -> a.pinLayout.getVisibility() == View.VISIBLE);
        OtpView otp = a.findViewById(R.id.otp_view);
        assertEquals(5, otp.getItemCount());
        otp.setText("1234");
        // Four digits do not fill the field, so done is pressed to send them anyway.
        otp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> a.findViewById(R.id.private_code).isShown());
        assertEquals("PIN yang Anda masukkan salah.", text(a, R.id.private_code));
        assertEquals(context.getColor(android.R.color.holo_red_dark), otp.getCurrentTextColor());
        // After half a second of looper time, the wrong entry has been cleared.
        idle(500);
        assertEquals("", otp.getText().toString());

        deadServer();
        otp.setText("12345");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("", otp.getText().toString());
        // On a network failure the screen stays put, shows a toast and clears the entry.
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void localAppPinRightLoadsData() throws Exception {
        signIn("demo", "demo123");
        // A local app PIN makes the start ask for it without the server, and the field takes its
        // four digit length.
        session().getPrefs().edit().putString("pref_use_pin_app", "4321").commit();
        StartupActivity a = start(new Intent());
        waitFor(() -> a.pinLayout.getVisibility() == View.VISIBLE);
        OtpView otp = a.findViewById(R.id.otp_view);
        assertEquals(4, otp.getItemCount());
        a.findViewById(R.id.show).performClick();
        // The show button removes the mask and relabels itself hide; a second press brings the
        // mask back.
        assertNull(otp.getMaskingChar());
        assertEquals(a.getString(R.string.hide), text(a, R.id.show));
        a.findViewById(R.id.show).performClick();
        assertEquals("●", otp.getMaskingChar());
        otp.setText("4321");
        idle(200);
        assertEquals(HomeActivity.class.getName(), cls(next(a)));
    }

    @Test
    public void localAppPinWrongBackAndLogout() throws Exception {
        signIn("demo", "demo123");
        session().getPrefs().edit().putString("pref_use_pin_app", "4321").commit();
        StartupActivity a = start(new Intent());
        waitFor(() -> a.pinLayout.getVisibility() == View.VISIBLE);
        OtpView otp = a.findViewById(R.id.otp_view);
        // A wrong local PIN is checked at once, so the error shows without any waiting.
        otp.setText("1111");
        assertTrue(a.findViewById(R.id.private_code).isShown());
        assertEquals(context.getColor(android.R.color.holo_red_dark), otp.getCurrentTextColor());
        // By 1.5 seconds the entry is cleared and the error is hidden again.
        idle(1500);
        assertEquals("", otp.getText().toString());
        assertFalse(a.findViewById(R.id.private_code).isShown());
        a.findViewById(R.id.backbutton).performClick();
        // Back leaves the app through ExitActivity rather than closing only this screen.
        assertEquals(ExitActivity.class.getName(), cls(nextStarted(a)));
        a.findViewById(R.id.logout).performClick();
        // Logout asks first; confirming opens login and finishes this screen.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), cls(nextStarted(a)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void failureAlertOffersRetryOnlyWithRegionalKept() throws Exception {
        signIn("demo", "demo123");
        deadServer();
        StartupActivity a = start(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // With no regional data kept, the alert has no positive button, only a way out through
        // ExitActivity.
        assertEquals(View.GONE, dialogButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ExitActivity.class.getName(), cls(nextStarted(a)));

        // With regional data kept, the positive button appears and leads home, even though the
        // server is still unreachable.
        session().getPrefs().edit().putString("regional", "[{\"id\":0}]").commit();
        StartupActivity b = start(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogButton(AlertDialog.BUTTON_POSITIVE).isShown());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), cls(next(b)));
    }

    @Test
    public void refusalsOfStartupData() throws Exception {
        // This account's phone number is unverified, so the start sends it to verification with a
        // toast and finishes.
        signIn("tono", "tono123");
        StartupActivity a = start(new Intent());
        assertEquals(VerificationsActivity.class.getName(), cls(next(a)));
        assertEquals("Nomor HP Anda belum diverifikasi.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        signIn("demo", "demo123");
        session().saveToken("salah");
        // A rejected token sends the user to login and clears the stored token.
        assertEquals(LoginActivity.class.getName(), cls(next(start(new Intent()))));
        assertEquals("", session().getToken());

        signIn("demo", "demo123");
        server.put("splash_screen", "enabled", true);
        // A splash timeout that is not a number ends in an alert whose positive button opens
        // login.
        server.put("splash_screen", "timeout", "x");
        StartupActivity c = start(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), cls(next(c)));
    }

    @Test
    public void homeBackgroundAndSplashScreen() throws Exception {
        signIn("demo", "demo123");
        server.put("config", "pin_required", false);
        server.put("config", "home_bg_image_url", "images/bg.png");
        server.put("splash_screen", "enabled", true);
        StartupActivity a = start(new Intent());
        waitFor(() -> {
            idle(50); // Picasso's dispatcher batches its replies for 200 ms
            System.gc(); // collected while the image downloads, the start still goes on
            return a.splashLayout.isShown();
        });
        // The background image is downloaded and stored before the splash shows.
        assertFalse(session().getPrefs().getString("home_bg_image", "").isEmpty());
        assertNull(shadowOf(a).peekNextStartedActivity());
        // The splash holds the start; after two seconds, home opens.
        idle(2000);
        assertEquals(HomeActivity.class.getName(), cls(next(a)));

        // An expired splash is skipped, and home opens without it.
        server.put("splash_screen", "expired", 1);
        StartupActivity b = start(new Intent());
        assertEquals(HomeActivity.class.getName(), cls(next(b)));
        assertFalse(b.splashLayout.isShown());
        server.put("splash_screen", "expired", 0);
        // An image that cannot be loaded does not block the start.
        server.put("splash_screen", "image_url", "missing.png");
        StartupActivity c = start(new Intent());
        waitFor(() -> {
            idle(50);
            return shadowOf(c).peekNextStartedActivity() != null;
        });
        assertEquals(HomeActivity.class.getName(), cls(nextStarted(c)));
    }

    @Test
    public void notificationExtrasOpenTheirScreens() throws Exception {
        signIn("demo", "demo123");
        server.put("config", "pin_required", false);
        Intent details = next(start(new Intent().putExtra("transaction_id", "7")));
        assertEquals(TransactionDetailsActivity.class.getName(), cls(details));
        // Notification ids arrive as strings and are passed on as int extras named id.
        assertEquals(7, details.getIntExtra("id", 0));
        Intent deposit = next(start(new Intent().putExtra("deposit_id", "3")));
        assertEquals(DepositDetailsActivity.class.getName(), cls(deposit));
        assertEquals(3, deposit.getIntExtra("id", 0));
        Intent home = next(start(new Intent().putExtra("popup_webview", "tos")));
        assertEquals(HomeActivity.class.getName(), cls(home));
        // This extra goes home and is handed on unchanged.
        assertEquals("tos", home.getStringExtra("popup_webview"));
    }

    @Test
    public void lockScreenAfterFiveMinutesAway() throws Exception {
        signIn("demo", "demo123");
        session().getPrefs().edit().putString("pref_use_pin_app", "4321").commit();
        BalanceActivity away = launch(BalanceActivity.class, new Intent(context, BalanceActivity.class));
        // Calls the process observer directly, as the app going to the background and coming back.
        away.lifecycleObserver.onStop(away);
        // Moving the stop time back by 301 locks, while 299 in the next test does not, which
        // brackets the five minute limit in seconds.
        away.lastStopTime -= 301;
        away.lifecycleObserver.onStart(away);
        Intent lock = next(away);
        assertEquals(PinActivity.class.getName(), cls(lock));
        // The lock screen receives the PIN to check and the class name of the screen it covers.
        assertEquals("4321", lock.getStringExtra("pin"));
        assertEquals(BalanceActivity.class.getName(), lock.getStringExtra("activity"));

        PinActivity p = launch(PinActivity.class, lock);
        OtpView otp = p.findViewById(R.id.otp_view);
        otp.setText("1111");
        // A wrong PIN shows the chip, and the entry is cleared within half a second.
        assertTrue(p.findViewById(R.id.chip).isShown());
        idle(500);
        assertEquals("", otp.getText().toString());
        p.findViewById(R.id.button_show_hide_password).performClick();
        assertNull(otp.getMaskingChar());
        p.onBackPressed();
        // Back is ignored on the lock screen.
        assertFalse(p.isFinishing());
        p.findViewById(R.id.button_exit).performClick();
        Intent exit = nextStarted(p);
        assertEquals(ExitActivity.class.getName(), cls(exit));
        // ExitActivity finishes as soon as it is built.
        assertTrue(launch(ExitActivity.class, exit).isFinishing());
        p.findViewById(R.id.button_logout).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), cls(nextStarted(p)));
        otp.setText("4321");
        idle(200);
        // The right PIN finishes the lock screen.
        assertTrue(p.isFinishing());
    }

    @Test
    public void noLockWhenBackSoonWithoutPinOrExempt() throws Exception {
        signIn("demo", "demo123");
        BalanceActivity a = launch(BalanceActivity.class, new Intent(context, BalanceActivity.class));
        a.lifecycleObserver.onStop(a);
        // Without a local PIN, even 301 away does not lock.
        a.lastStopTime -= 301;
        a.lifecycleObserver.onStart(a);
        session().getPrefs().edit().putString("pref_use_pin_app", "4321").commit();
        a.lifecycleObserver.onStop(a);
        // With the PIN set, 299 away is too short to lock.
        a.lastStopTime -= 299;
        a.lifecycleObserver.onStart(a);
        idle(0);
        assertNull(shadowOf(a).peekNextStartedActivity());
        // The start screen, and a lock screen opened without a PIN, register no observer; the
        // latter finishes at once.
        assertNull(start(new Intent()).lifecycleObserver);
        PinActivity noPin = launch(PinActivity.class, new Intent(context, PinActivity.class));
        assertNull(noPin.lifecycleObserver);
        assertTrue(noPin.isFinishing());
    }

    @Test
    public void screenStaysUntilBackAndLeavesNoObserverBehind() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        ActivityController<SMActivity> sm = Robolectric.buildActivity(SMActivity.class).setup();
        assertFalse(sm.get().isFinishing());
        // Building the screen adds one observer to the process lifecycle, and destroying it
        // removes that observer again.
        assertEquals(observers + 1, process.getObserverCount());
        // Here back finishes the screen rather than being ignored.
        sm.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(sm.get().isFinishing());
        sm.pause().stop().destroy();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void contactListFilledWhenConfigAsks() throws Exception {
        signIn("demo", "demo123");
        server.put("config", "pin_required", false);
        server.put("config", "custom_contact_list", true);
        // An empty cached list with custom_contact_list set makes the start hand the work to
        // W38sService and drop the cache.
        session().getPrefs().edit().putString("contact_list", "[]").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Served under the contacts authority, so the service reads the fixed rows of Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        next(start(new Intent()));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(W38sService.class.getName(), cls(service));
        assertNull(session().getPrefs().getString("contact_list", null));
        // Runs the started service by hand, since the test harness only records that it was
        // started.
        Robolectric.buildService(W38sService.class, service).create().startCommand(0, 1);
        waitFor(() -> session().getPrefs().contains("contact_list"));
        // Expected: entries ordered by name, with numbers reduced to digits only and no photo.
        assertEquals("[{\"name\":\"Ani\",\"phone\":\"085700001111\",\"photo\":\"\"},{\"name\":\"Budi\",\"phone\":\"6281234567890\",\"photo\":\"\"}]", session().getPrefs().getString("contact_list", ""));
    }

    @Test
    public void themeSetBeforeTheScreenIsBuilt() {
        session().getPrefs().edit().putInt("app_theme_id", 2).commit();
        // Theme id 2 forces night mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightOf(start(new Intent())));
        // The system is set to night before each check, so id 1 must override it and id 0 must
        // follow it.
        RuntimeEnvironment.setQualifiers("+night");
        session().getPrefs().edit().putInt("app_theme_id", 1).commit();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightOf(start(new Intent())));
        RuntimeEnvironment.setQualifiers("+night");
        session().getPrefs().edit().putInt("app_theme_id", 0).commit();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightOf(start(new Intent())));
    }

    private Session session() {
        return Session.getInstance(context);
    }

    private StartupActivity start(Intent extras) {
        // Keeps the caller's extras and only sets the target class.
        return launch(StartupActivity.class, extras.setClass(context, StartupActivity.class));
    }

    private void deadServer() {
        // Port 1 on the loopback address, where connections are refused.
        session().getPrefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
    }

    private static Intent next(Activity a) {
        // Waits until a start is recorded, then consumes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return nextStarted(a);
    }

    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(int which) {
        dialogButton(which).performClick();
        // Idles so the work the click posts runs before the caller checks.
        idle(0);
    }

    private static View dialogButton(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static int nightOf(Activity a) {
        // Only the night bits of uiMode are compared.
        return a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms, running tasks due in that time; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
