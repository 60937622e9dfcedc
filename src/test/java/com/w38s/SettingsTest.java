/*
 * Drives the settings screen through Robolectric against the `server` demo account. `open` signs
 * in, builds SettingsActivity and waits until the fragment has added its "pref_otp" entry. The
 * helpers then find preferences by key or by title, scroll their rows into view and tap them, and
 * answer the list, text and PIN dialogs this opens, idling the main looper after each step so
 * posted work runs. Assertions read three places: the preference widgets, the session's
 * SharedPreferences, and the demo user's "security" and "settings" JSON on the server. Several
 * tests point Session.SERVER_URL at a local port expected to refuse connections, to reach the
 * failure paths.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import app.settings.SettingsFragment;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import core.Session;

public class SettingsTest extends StandInTestCase {

    /**
     * Kept as a field so tests can read the current activity and drive its lifecycle;
     * leavingBeforeTheReplyStillToasts destroys it mid-request.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity activity() {
        return controller.get();
    }

    /**
     * setup() runs create, start and resume before returning, so the activity sees only the
     * session state present at that moment: sign-in or prefs edits must come before this call.
     */
    private void start() {
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
    }

    /**
     * The screen closes itself without an account, so sign-in comes first. Waiting for "pref_otp"
     * and not only for the fragment ensures the preference tree is built before the key lookups
     * run.
     */
    private void open() throws Exception {
        signIn("demo", "demo123");
        start();
        waitFor(() -> fragment() != null && fragment().findPreference("pref_otp") != null);
    }

    /**
     * Looked up on every call rather than cached, because a theme change recreates the activity
     * and some saves rebuild the screen, replacing the fragment; it returns null for an activity
     * that finished without one.
     */
    private SettingsFragment fragment() {
        return (SettingsFragment) activity().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The generic return lets callers assign straight to ListPreference and similar types; a key
     * of another type fails with ClassCastException at that assignment.
     */
    private <T extends Preference> T pref(String key) {
        return fragment().findPreference(key);
    }

    private Preference titled(String title) {
        return find(fragment().getPreferenceScreen(), title);
    }

    /**
     * Depth-first: a group's children are searched before the group's own title is compared, so a
     * match inside a category is returned even if the category bears the same title.
     * String.valueOf turns a null title into "null" instead of throwing. Returns null when nothing
     * matches.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i), found = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
            if (found != null || title.equals(String.valueOf(p.getTitle()))) return found != null ? found : p;
        }
        return null;
    }

    private SharedPreferences prefs() {
        return Session.getInstance(context).getPrefs();
    }

    /**
     * optJSONObject returns null when the demo user has no such section, so callers must only ask
     * for sections the test expects to exist.
     */
    private JSONObject demo(String section) {
        return server.user("demo").optJSONObject(section);
    }

    /**
     * Robolectric's paused main looper runs posted tasks only when idled, so every helper that
     * triggers UI work calls this afterwards.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preference's row on screen, scrolled to. */
    private View row(Preference preference) {
        // The preference adapter implements PreferencePositionCallback, which maps a preference to
        // its adapter position.
        RecyclerView list = fragment().getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled to and the looper idled before the lookup.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(Preference preference) {
        row(preference).performClick();
        idle();
    }

    /**
     * Idles first so that a dialog shown from a posted task is already counted; the result is the
     * latest dialog shown, even if it has since been dismissed.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens a list preference's dialog and taps the entries, as the user does; a multi-select is confirmed with OK. */
    private void choose(Preference preference, int... entries) {
        click(preference);
        AlertDialog dialog = dialog();
        // Position and id are both the entry index. A single-choice list commits and closes on the
        // tap, while a multi-select toggles each listed entry, so passing an index twice unchecks
        // it again.
        for (int entry : entries) dialog.getListView().performItemClick(null, entry, entry);
        // Only the multi-select needs OK; a single-choice dialog has already stored the value.
        if (preference instanceof MultiSelectListPreference) press(dialog, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    /**
     * Fills the EditTextPreference dialog's android.R.id.edit field and confirms with OK, which
     * stores the text and updates the summary.
     */
    private void type(Preference preference, String text) {
        click(preference);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the OtpDialog the change opened: a PIN and OK, or Cancel when pin is null. */
    private static void answerPin(String pin) {
        // Asserting on R.id.otp_view makes the helper fail fast if the change opened some other
        // dialog. For a PIN no button is pressed: the test only sets the text and idles before
        // waiting for the save.
        AlertDialog dialog = dialog();
        assertNotNull(dialog.findViewById(R.id.otp_view));
        if (pin == null) press(dialog, DialogInterface.BUTTON_NEGATIVE);
        else ((EditText) dialog.findViewById(R.id.otp_view)).setText(pin);
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithTheAccountSecurityAndTheServerSettings() throws Exception {
        signIn("demo", "demo123");
        // The security values are posted before opening, so the screen must show the server's
        // state rather than a default: email OTP, login notification on, order verification off.
        post("update-security", "otp=email&login_notify=1&password_verify=no");
        open();
        ListPreference otp = pref("pref_otp");
        assertEquals("email", otp.getValue());
        assertEquals("Email", otp.getSummary());
        assertTrue(((TwoStatePreference) pref("pref_login_notify")).isChecked());
        assertFalse(((TwoStatePreference) pref("pref_order_verify")).isChecked());
        assertNotNull(titled("Transaksi"));
        // The receipt language is read from the server settings, which hold "id" unless a test
        // changes them.
        assertEquals("id", ((ListPreference) pref("custom_set_receipt_language")).getValue());
    }

    @Test
    public void missingAccountOrServerFailureClosesTheScreen() {
        // Without sign-in the activity finishes with the not-found toast and builds no fragment.
        start();
        waitFor(() -> activity().isFinishing());
        assertEquals("Pengaturan tidak ditemukan", toast());

        // Signed-out state remains, but the unreachable URL checks that a failing request also
        // closes the screen with some toast.
        prefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        // Clearing toasts stops the next assertNotNull from passing on the first half's toast.
        ShadowToast.reset();
        start();
        waitFor(() -> activity().isFinishing());
        assertNotNull(toast());
        assertNull(fragment());
    }

    @Test
    public void eachThemeIsKeptAsBaseActivityReadsItAndShown() throws Exception {
        // Activities other tests left alive stay registered with AppCompat, which would recreate
        // them too on a night-mode change.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        open();
        String[] names = Session.getInstance(context).getThemeNames();
        // Each pick differs from the previous one, so every step is a real change. The id is both
        // the dialog index and the stored app_theme_id, so names[id] is the summary expected after
        // the pick.
        for (int id : new int[]{1, 0, 2}) {
            choose(pref("app_theme_name"), id);
            // Choosing a theme recreates the activity, so the prefs and summary are read only once
            // a new fragment with the preference exists.
            waitFor(() -> fragment() != null && pref("app_theme_name") != null);
            assertEquals(id, prefs().getInt("app_theme_id", -1));
            assertEquals(names[id], pref("app_theme_name").getSummary());
            // Only theme id 2 is expected to switch the configuration to night mode; ids 0 and 1
            // must leave it in day mode.
            int night = activity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            assertEquals(id == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO, night);
        }
    }

    @Test
    public void pinSectionOpensItsScreensAndSetsTheAppPin() throws Exception {
        open();
        click(titled(context.getString(R.string.pin_add_app)));
        // Robolectric records started intents instead of launching them, so the test launches
        // PinAppActivity itself from the recorded intent.
        Intent intent = nextStarted(activity());
        assertEquals(PinAppActivity.class.getName(), intent.getComponent().getClassName());

        Activity pinApp = launch(PinAppActivity.class, intent);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.pin_new)).setText("4321");
        ((EditText) dialog.findViewById(R.id.pin_repeat)).setText("4321");
        // Two matching four-digit entries pass, are stored as the session PIN, and finish the
        // activity.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("4321", Session.getInstance(context).getPin());
        assertTrue(pinApp.isFinishing());
    }

    @Test
    public void changePasswordFormChecksItsFieldsAndLogInTakesTheNewPassword() throws Exception {
        open();
        click(titled(context.getString(R.string.change_password)));
        PasswordActivity screen = launch(PasswordActivity.class, nextStarted(activity()));
        // An empty save flags only the current-password field, the first check the form makes.
        SignInTest.click(screen, R.id.btn_save);
        assertEquals("Kata sandi saat ini wajib diisi", SignInTest.error(screen, R.id.password_current));
        SignInTest.type(screen, R.id.password_current, "salah123");
        SignInTest.type(screen, R.id.password_new, "baru123");
        SignInTest.type(screen, R.id.password_retype, "baru12");
        SignInTest.click(screen, R.id.btn_save);
        // The wrong current password passes the local check, which tests only for presence; the
        // server judges it later. The mismatched retype is caught before any request.
        assertNull(SignInTest.error(screen, R.id.password_current));
        assertEquals(context.getString(R.string.err_password_not_matched), SignInTest.error(screen, R.id.password_retype));

        SignInTest.type(screen, R.id.password_retype, "baru123");
        SignInTest.click(screen, R.id.btn_save);
        // With matching fields the request goes out, the server refuses the wrong current password
        // by toast, and the form stays open for another try.
        waitFor(() -> "Password saat ini salah.".equals(toast()));
        assertFalse(screen.isFinishing());
        SignInTest.type(screen, R.id.password_current, "demo123");
        SignInTest.click(screen, R.id.btn_save);
        waitFor(screen::isFinishing);
        assertEquals("Password berhasil diubah.", toast());
        // Direct log-in posts confirm that the server now takes the new password and refuses the
        // old one.
        assertTrue(new JSONObject(post("login", "username=demo&password=baru123")).getBoolean("success"));
        assertFalse(new JSONObject(post("login", "username=demo&password=demo123")).getBoolean("success"));
    }

    @Test
    public void transactionPinFormChecksItsFieldsAndThePinGateTakesTheNewPin() throws Exception {
        open();
        click(titled(context.getString(R.string.pin_trx_push)));
        PinTrxActivity screen = launch(PinTrxActivity.class, nextStarted(activity()));
        // A four-digit PIN is refused for length, and the empty retype field is flagged as a
        // mismatch in the same save.
        SignInTest.type(screen, R.id.pin_trx_new, "1234");
        SignInTest.click(screen, R.id.btn_save);
        assertEquals("PIN transaksi harus 6 angka", SignInTest.error(screen, R.id.pin_trx_new));
        assertEquals(context.getString(R.string.pin_dialog_mismatch), SignInTest.error(screen, R.id.pin_trx_retype));

        SignInTest.type(screen, R.id.pin_trx_new, "654321");
        SignInTest.type(screen, R.id.pin_trx_retype, "654321");
        SignInTest.type(screen, R.id.pin_trx_password, "salah123");
        SignInTest.click(screen, R.id.btn_save);
        // Valid PINs with a wrong account password are refused by the server by toast, leaving the
        // form open.
        waitFor(() -> "Password salah.".equals(toast()));
        assertFalse(screen.isFinishing());
        SignInTest.type(screen, R.id.pin_trx_password, "demo123");
        SignInTest.click(screen, R.id.btn_save);
        waitFor(screen::isFinishing);
        assertEquals("PIN transaksi berhasil diubah.", toast());
        // validate-pin checks the server's stored transaction PIN directly: the new one passes and
        // a different one fails.
        assertTrue(new JSONObject(post("validate-pin", "pin=654321")).getBoolean("success"));
        assertFalse(new JSONObject(post("validate-pin", "pin=123456")).getBoolean("success"));
    }

    @Test
    public void appPinMustBeFourToSixDigitsTypedTwice() {
        launch(PinAppActivity.class, new Intent(context, PinAppActivity.class));
        AlertDialog dialog = dialog();
        EditText pin = dialog.findViewById(R.id.pin_new), repeat = dialog.findViewById(R.id.pin_repeat);
        // Three digits is below the four-digit minimum, so the length error is set on the first
        // field.
        pin.setText("123");
        repeat.setText("123");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.pin_dialog_invalid), pin.getError().toString());
        // With "1234" against the still-"123" repeat, the length check passes and the mismatch
        // error moves to the repeat field.
        pin.setText("1234");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.pin_dialog_mismatch), repeat.getError().toString());
        assertTrue(dialog.isShowing());
        // The dialog stays open and nothing is stored; an unset PIN reads as the empty string.
        assertEquals("", Session.getInstance(context).getPin());
    }

    @Test
    public void printSettingsAreKeptWhereThePrintDialogReadsThem() throws Exception {
        open();
        // Print settings are kept only in local SharedPreferences under the keys the print dialog
        // reads; index 1 of the size list is "80mm".
        choose(pref("print_size"), 1);
        type(pref("print_header"), "Toko Demo Jaya");
        type(pref("print_footer"), "Terima kasih");
        // Clicking a switch row toggles it, so the option reads true after one click.
        click(pref("print_show_form"));
        assertEquals("80mm", prefs().getString("print_size", ""));
        assertEquals("80mm", pref("print_size").getSummary());
        assertEquals("Toko Demo Jaya", prefs().getString("print_header", ""));
        assertEquals("Terima kasih", pref("print_footer").getSummary());
        assertTrue(prefs().getBoolean("print_show_form", false));
    }

    @Test
    public void securityChangesPostAllThreeValues() throws Exception {
        open();
        // Each change disables its preference while the request runs, so waiting for isEnabled
        // means the reply has arrived before the server state is read.
        choose(pref("pref_otp"), 1);
        waitFor(() -> pref("pref_otp").isEnabled());
        assertEquals("sms", demo("security").getString("otp"));
        click(pref("pref_login_notify"));
        waitFor(() -> pref("pref_login_notify").isEnabled());
        click(pref("pref_order_verify"));
        waitFor(() -> pref("pref_order_verify").isEnabled());
        // After the three changes the server holds all three values, showing that each request
        // sends the full set rather than only the changed one.
        JSONObject security = demo("security");
        assertEquals("sms", security.getString("otp"));
        assertTrue(security.getBoolean("login_notify"));
        assertTrue(security.getBoolean("password_verify"));

        // The notify-channels save rebuilds the screen, so the wait compares object identity to
        // detect the fresh preference.
        Preference channels = pref("custom_set_notify_channels"); // a save that rebuilds the screen
        choose(channels, 1);
        waitFor(() -> pref("custom_set_notify_channels") != channels);
        // The rebuilt screen reloads security from the server and still shows all three changed
        // values.
        assertEquals("sms", ((ListPreference) pref("pref_otp")).getValue());
        assertTrue(((TwoStatePreference) pref("pref_login_notify")).isChecked());
        assertTrue(((TwoStatePreference) pref("pref_order_verify")).isChecked());
    }

    @Test
    public void securityRefusalOrFailureToasts() throws Exception {
        open();
        // A stale token makes the server refuse the change; the toast begins with its message and
        // the preference is enabled again.
        server.user("demo").put("token", "stale");
        click(pref("pref_login_notify"));
        waitFor(() -> pref("pref_login_notify").isEnabled());
        assertTrue(toast().startsWith("Token tidak benar"));
        // With an unreachable URL the request fails in the network layer; the test only needs some
        // toast and the switch enabled again.
        prefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        ShadowToast.reset();
        click(pref("pref_order_verify"));
        waitFor(() -> toast() != null && pref("pref_order_verify").isEnabled());
    }

    @Test
    public void serverSettingsAreSavedOnChange() throws Exception {
        open();
        click(pref("custom_set_sms_notification"));
        click(pref("custom_set_auto_print"));
        // The receipt language row embeds a Spinner instead of opening a dialog, so selecting
        // index 1 there saves "en".
        Spinner language = row(pref("custom_set_receipt_language")).findViewById(R.id.spinner);
        language.setSelection(1);
        type(pref("custom_set_store_name"), "Toko Baru");
        // The demo settings start empty, so four keys means all four saves arrived. The server
        // keeps every value as a string, hence the "true" strings.
        waitFor(() -> demo("settings").length() == 4);
        JSONObject settings = demo("settings");
        assertEquals("true", settings.getString("sms_notification"));
        assertEquals("true", settings.getString("auto_print"));
        assertEquals("en", settings.getString("receipt_language"));
        assertEquals("Toko Baru", settings.getString("store_name"));
        click(titled("Syarat dan Ketentuan"));
        // The terms row opens a browser intent to the server's "tos" page, built from
        // server.url().
        assertEquals(server.url() + "tos", shadowOf(activity().getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pinSettingIsSavedWithTheEnteredPin() throws Exception {
        open();
        // Markup changes need the transaction PIN; index 1 is the value "500".
        choose(pref("custom_set_markup"), 1);
        // The correct PIN for the demo account lets the save through, after which the server and
        // the list both hold "500".
        answerPin("123456");
        waitFor(() -> demo("settings").has("markup"));
        assertEquals("500", demo("settings").getString("markup"));
        assertEquals("500", ((ListPreference) pref("custom_set_markup")).getValue());
    }

    @Test
    public void cancelledWrongPinOrFailedSaveLeavesTheSetting() throws Exception {
        open();
        ListPreference markup = pref("custom_set_markup");
        choose(markup, 2);
        // Cancelling the PIN dialog leaves the list at its previous "0" and sends nothing.
        answerPin(null);
        assertEquals("0", markup.getValue());
        choose(markup, 2);
        // A wrong PIN is refused by the server by toast; the list stays at "0" and the server
        // never stores a markup.
        answerPin("111111");
        waitFor(() -> "PIN yang Anda masukkan salah.".equals(toast()));
        assertEquals("0", markup.getValue());
        assertFalse(demo("settings").has("markup"));

        prefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        ShadowToast.reset();
        // A plain, PIN-less setting on an unreachable server must still toast and re-enable its
        // row.
        click(pref("custom_set_sms_notification"));
        waitFor(() -> toast() != null && pref("custom_set_sms_notification").isEnabled());
    }

    @Test
    public void leavingBeforeTheReplyStillToasts() throws Exception {
        open();
        // A socket that accepts connections but never answers keeps the save request pending while
        // the activity is paused, stopped and destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            prefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            click(pref("custom_set_auto_print"));
            controller.pause().stop().destroy();
        }
        // Closing the socket at the end of the try ends the pending request after the activity is
        // gone, and a toast must still appear.
        waitFor(() -> toast() != null);
    }

    @Test
    public void multiSelectSendsTheSameFormWithOrWithoutPinAndRefreshRebuilds() throws Exception {
        open();
        // The payment methods save asks for the PIN, while the notify channels save does not; the
        // server must receive the same comma-joined form either way.
        choose(pref("custom_set_payment_methods"), 1);
        answerPin("123456");
        waitFor(() -> pref("custom_set_payment_methods").isEnabled());
        Preference channels = pref("custom_set_notify_channels");
        choose(channels, 1);
        waitFor(() -> pref("custom_set_notify_channels") != channels);
        assertEquals("Pengaturan disimpan.", toast());
        // Toggling index 1 leaves push and email checked, both on the rebuilt screen and on the
        // server.
        assertEquals(set("push", "email"), ((MultiSelectListPreference) pref("custom_set_notify_channels")).getValues());
        // The server stores the values comma-joined in no fixed order, so both sides are compared
        // as sets.
        assertEquals(set("push", "email"), set(demo("settings").getString("notify_channels").split(",")));
        assertEquals(set("balance", "transfer"), set(demo("settings").optString("payment_methods").split(",")));
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void pickedPrintLogoIsKeptAndShown() throws Exception {
        open();
        // A 100×50 PNG is registered under a content URI, so the picker result resolves to real
        // image bytes.
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://media/picked/logo.png");
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Robolectric's default (non-native) graphics take the picture's size from a hint.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 100, 50);

        Preference logo = titled(context.getString(R.string.print_logo));
        click(logo);
        // Clicking the logo row starts an image picker for a result; the test reads that request
        // and answers it with the URI as if the user had picked the file.
        Intent picker = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        assertTrue(prefs().getBoolean("print_use_logo", false));
        byte[] kept = Base64.decode(prefs().getString("logo", ""), Base64.DEFAULT);
        // Bytes 1 to 3 of a PNG file spell "PNG", so this checks that the logo is kept as Base64
        // of a PNG.
        assertEquals("PNG", new String(kept, 1, 3));
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(kept));
        // The 100×50 picture is kept at 320×160, twice as wide as high like the source.
        assertEquals("320x160", stored.getWidth() + "x" + stored.getHeight());
        View row = row(logo);
        // The row now shows the changed-logo caption and a preview built from the kept bitmap.
        assertEquals(context.getString(R.string.logo_is_changed), ((TextView) row.findViewById(R.id.image_caption)).getText().toString());
        ImageView preview = row.findViewById(R.id.image_preview);
        assertEquals(252, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }
}
