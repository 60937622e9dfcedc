/*
 * Drives the account screens against `server`: log-in, sign-up by email or WhatsApp with its code
 * sheet, the push service, phone verification and the StartupActivity PIN gate. Static helpers for
 * typing, clicking, reading field errors and toasts, and moving the looper clock are shared with
 * other tests, such as SettingsTest. Because Robolectric only records started activities, each
 * screen is launched from the intent the previous one started, which also lets the tests check
 * where each step leads.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.services.PushMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import core.Session;
import standin.StandInServer;

/** Log-in, sign-up, the push and account verification, run through their screens against the stand-in. */
public class SignInTest extends StandInTestCase {

    /** Keeps the app config as StartupActivity does. */
    static void config(StandInTestCase test) throws Exception {
        // Stores the "results" object of get-app-config as a JSON string under "app_config".
        // logInRefusalsAndWaysOut shows that its presence switches the forgot-password screen.
        Session.getInstance(test.context).getPrefs().edit().putString("app_config",
                new JSONObject(test.post("get-app-config", "")).getJSONObject("results").toString()).commit();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String error(Activity activity, int id) {
        // The error sits on the TextInputLayout two parents above the EditText; a field without an
        // error gives null, not an empty string.
        CharSequence error = ((TextInputLayout) activity.findViewById(id).getParent().getParent()).getError();
        return error == null ? null : error.toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void idle(int millis) {
        // idleFor moves the looper clock forward and runs the delayed tasks that fall due in that
        // span, not just the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the stand-in's pushes to the app's FCM service, as FCM would. */
    static void deliver(List<StandInServer.Push> pushes) {
        // A fresh service is built on each call; each push becomes a RemoteMessage addressed to
        // push.to carrying push.data.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        for (StandInServer.Push push : pushes)
            service.onMessageReceived(new RemoteMessage.Builder(push.to).setData(push.data).build());
    }

    static String started(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void logInKeepsTheAccountAndHandsOverToStartup() throws Exception {
        // The username and password extras prefill the form, so a single click logs in.
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class)
                .putExtra("username", "demo").putExtra("password", "demo123"));
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        Intent startup = nextStarted(login);
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        Session session = Session.getInstance(context);
        assertEquals("demo", session.getUsername());
        // The session keeps the token and account id the server issued, and the server has
        // received the device's FCM token.
        assertEquals(server.user("demo").getString("token"), session.getToken());
        assertEquals(server.user("demo").getString("id"), session.getAccountId());
        assertEquals("test-device", server.user("demo").getString("fcm_token"));
    }

    @Test
    public void logInRefusalsAndWaysOut() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        type(login, R.id.login_username, "demo");
        click(login, R.id.btn_login);
        idle(100);
        // With only a username, the password field alone gets an error and the button stays
        // enabled for another try.
        assertEquals(login.getString(R.string.login_password_empty), error(login, R.id.login_password));
        assertNull(error(login, R.id.login_username));
        assertTrue(login.loginButton.isEnabled());

        type(login, R.id.login_password, "salah");
        click(login, R.id.btn_login);
        waitFor(() -> "Username atau password salah.".equals(toast()));
        assertFalse(login.isFinishing());

        click(login, R.id.btn_to_register);
        assertEquals(RegisterActivity.class.getName(), started(login));
        // Without a stored app config, forgot-password opens ForgotPassActivity; once config(this)
        // has kept it, the same button opens ForgotPassActivityV2.
        click(login, R.id.btn_forgot_password);
        assertEquals(ForgotPassActivity.class.getName(), started(login));
        config(this);
        click(login, R.id.btn_forgot_password);
        assertEquals(ForgotPassActivityV2.class.getName(), started(login));
    }

    @Test
    public void signUpByEmail() throws Exception {
        // The app config must be kept first, since the register screen reads its options from it.
        config(this);
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        assertEquals("Kode dikirim lewat email", ((TextView) register.findViewById(R.id.email_desc)).getText().toString());
        click(register, R.id.email_card);
        type(register, R.id.input_email, "budi@example.com");
        ((CheckBox) register.findViewById(R.id.c_terms)).setChecked(true);
        click(register, R.id.btn_register);
        // A registration by email sends a code and shows the code sheet before the other fields
        // are asked for.
        waitFor(() -> register.otpSheet != null && register.otpSheet.isShowing());

        String code = server.codeFor("budi@example.com");
        // Picks a code that is sure to differ from the real one, so the wrong-code path runs.
        register.otpView.setText(code.equals("12345") ? "54321" : "12345");
        waitFor(() -> register.errorChip.getVisibility() == View.VISIBLE);
        assertEquals(register.getString(R.string.verification_code_invalid), register.errorChip.getText().toString());
        // The clock moves two seconds past the wrong-code error before the right code is typed.
        idle(2000);
        register.otpView.setText(code);
        waitFor(() -> !register.otpSheet.isShowing());
        // The right code closes the sheet and locks the email input, so the verified address can't
        // be changed.
        assertFalse(register.emailInput.isEnabled());

        type(register, R.id.input_username, "budi");
        type(register, R.id.input_phone, "081277776666");
        type(register, R.id.input_password, "budi123");
        assertTrue(register.findViewById(R.id.input_pin).isShown());
        type(register, R.id.input_pin, "246810");
        click(register, R.id.btn_register);
        waitFor(register::isFinishing);
        // Success hands the new credentials to LoginActivity as extras, with the success toast,
        // and the server keeps the verified email.
        Intent next = nextStarted(register);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("budi", next.getStringExtra("username"));
        assertEquals("budi123", next.getStringExtra("password"));
        assertEquals(register.getString(R.string.signup_success), toast());
        assertEquals("budi@example.com", server.user("budi").getString("email"));

        // the new account logs in; its first start loads the data, the second takes its PIN
        server.put("server", "require_phone_verification", false);
        LoginActivity login = launch(LoginActivity.class, next);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        // The first start after log-in loads the account data and goes to HomeActivity without
        // asking for the PIN.
        StartupActivity first = launch(StartupActivity.class, nextStarted(login));
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), started(first));
        StartupActivity second = start();
        // The second start shows the PIN gate, and the PIN set at sign-up lets it through to
        // HomeActivity.
        waitFor(() -> second.pinLayout.getVisibility() == View.VISIBLE);
        ((EditText) second.findViewById(R.id.otp_view)).setText("246810");
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), started(second));

        // "Keluar akun" on the PIN gate leads to the login screen, and the next start asks to sign in
        StartupActivity third = start();
        waitFor(() -> third.pinLayout.getVisibility() == View.VISIBLE);
        click(third, R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        launch(LoginActivity.class, nextStarted(third));
        StartupActivity fourth = start();
        // Once logged out, the next start sends the user to LoginActivity.
        waitFor(() -> shadowOf(fourth).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), started(fourth));
    }

    private StartupActivity start() {
        return launch(StartupActivity.class, new Intent(context, StartupActivity.class));
    }

    /**
     * Taps the link to url on the terms line, cut just after that link: Robolectric's plain text
     * layout only places a touch at a line's start or end.
     */
    static void tapLink(TextView text, Spanned terms, String url) {
        // get() throws NoSuchElementException when no span has that URL, so a missing link fails
        // the test here.
        URLSpan span = Arrays.stream(terms.getSpans(0, terms.length(), URLSpan.class)).filter(s -> s.getURL().equals(url)).findFirst().get();
        text.setText(terms.subSequence(0, terms.getSpanEnd(span)));
        // After the cut the link ends the text, so a touch at the right edge of the first line, x
        // = width − 1, lands on it.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, text.getWidth() - 1, 1, 0));
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is no longer showing.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString() : null;
    }

    @Test
    public void signUpRulesAndRefusals() throws Exception {
        config(this);
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        // Picks WhatsApp sign-up; the terms line with its two links is then read and each link is
        // tapped to open its dialog.
        click(register, R.id.wa_card);
        idle(100);
        TextView terms = register.findViewById(R.id.terms_text);
        Spanned text = (Spanned) terms.getText();
        tapLink(terms, text, "tos");
        assertEquals(register.getString(R.string.termsLabel), dialogTitle());
        tapLink(terms, text, "privacy-policy");
        assertEquals(register.getString(R.string.privacyPolicyLabel), dialogTitle());

        // An eight-digit number is refused locally by toast, before any request is sent.
        type(register, R.id.input_phone, "08123456");
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.phone_err), toast());
        type(register, R.id.input_phone, "081234567890");
        click(register, R.id.btn_register);
        // A valid number without accepting the terms only animates termsContainer, the one sign
        // the test checks.
        assertTrue(register.termsContainer.getAnimation() != null);
        ((CheckBox) register.findViewById(R.id.c_terms)).setChecked(true);
        click(register, R.id.btn_register);
        // With the terms accepted, the server refuses a number that is already registered.
        waitFor(() -> "Nomor HP sudah terdaftar.".equals(toast()));

        type(register, R.id.input_phone, "081277776666");
        click(register, R.id.btn_register);
        waitFor(() -> register.otpSheet != null);
        // Picks a code that is sure to differ from the real one, so the error chip appears.
        register.otpView.setText(server.codeFor("081277776666").equals("12345") ? "54321" : "12345");
        waitFor(() -> register.errorChip.getVisibility() == View.VISIBLE);
        register.otpSheet.findViewById(R.id.close_up_sheet).performClick(); // closed while the error shows
        idle(2000);
        // Pressing register again reopens the code sheet, and the right code then unlocks the
        // remaining fields.
        click(register, R.id.btn_register);
        waitFor(() -> register.otpView != null);
        register.otpView.setText(server.codeFor("081277776666"));
        waitFor(() -> !register.otpSheet.isShowing());
        type(register, R.id.input_username, "abc");
        type(register, R.id.input_password, "12345");
        // "abc", an empty email and "12345" each fail their own local rule, and all three errors
        // show after one click.
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.username_err), error(register, R.id.input_username));
        assertEquals(register.getString(R.string.email_err), error(register, R.id.input_email));
        assertEquals(register.getString(R.string.password_err), error(register, R.id.input_password));
        type(register, R.id.input_username, "demo");
        type(register, R.id.input_email, "budi@example.com");
        type(register, R.id.input_password, "budi123");
        type(register, R.id.input_pin, "246810");
        // All fields pass locally, but "demo" is taken, so the server refuses and the button is
        // enabled again with the screen still open.
        click(register, R.id.btn_register);
        waitFor(() -> "Username sudah dipakai.".equals(toast()));
        assertTrue(register.submitButton.isEnabled());
        assertFalse(register.isFinishing());
    }

    @Test
    public void signUpByWhatsAppThroughTheHelpCenter() throws Exception {
        config(this);
        // With the server's help center on, a WhatsApp sign-up waits in a dialog for a message
        // instead of showing a code sheet.
        server.put("server", "help_center", true);
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        click(register, R.id.wa_card);
        type(register, R.id.input_phone, "081277776666");
        ((CheckBox) register.findViewById(R.id.c_terms)).setChecked(true);
        click(register, R.id.btn_register);
        waitFor(() -> register.whatsAppDialog != null && register.whatsAppDialog.isShowing());

        // The server records a help-center message from the number for this device's FCM token and
        // queues a push, which is delivered to the app's service.
        server.helpCenterMessage("081277776666", Session.getInstance(context).getFcmToken());
        deliver(server.takePushes());
        // The push sets phoneToken, closes the dialog, locks the phone input and reveals the
        // username field.
        waitFor(() -> register.phoneToken != null);
        assertFalse(register.whatsAppDialog.isShowing());
        assertFalse(register.phoneInput.isEnabled());
        assertEquals(View.VISIBLE, register.usernameLayout.getVisibility());
    }

    @Test
    public void pushWithoutTokenBecomesANotification() throws Exception {
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        // A push carrying a transaction_id but no token is turned into a single notification.
        service.onMessageReceived(new RemoteMessage.Builder("test-device")
                .setData(Map.of("transaction_id", "1001", "title", "Transaksi sukses", "message", "Pulsa terkirim")).build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification opens StartupActivity with the transaction_id extra.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("transaction_id"));
    }

    @Test
    public void unverifiedAccountVerifiesItsPhone() throws Exception {
        // "tono" is an account whose phone is not verified yet, so VerificationsActivity offers
        // phone verification.
        signIn("tono", "tono123");
        ActivityController<VerificationsActivity> controller = Robolectric.buildActivity(VerificationsActivity.class).setup();
        VerificationsActivity verifications = controller.get();
        click(verifications, R.id.btn_verify_phone);
        assertEquals(PhoneVerificationActivity.class.getName(), started(verifications));

        PhoneVerificationActivity phone = launch(PhoneVerificationActivity.class, new Intent(context, PhoneVerificationActivity.class));
        // Opening the screen asks the server to send a code; the wait holds until the code exists
        // and the progress dialog has closed.
        waitFor(() -> server.codeFor("085700002222") != null && !phone.progressDialog.isShowing());
        String code = server.codeFor("085700002222");
        // Picks a code that is sure to differ from the real one, so the error view appears.
        phone.otpView.setText(code.equals("12345") ? "54321" : "12345");
        waitFor(() -> phone.errorView.getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi salah atau sudah kedaluwarsa.", phone.errorView.getText().toString());
        // The clock moves two seconds past the error before the right code is typed.
        idle(2000);
        phone.otpView.setText(code);
        waitFor(phone::isFinishing);
        assertEquals("Nomor HP berhasil diverifikasi.", toast());
        assertTrue(server.user("tono").getBoolean("phone_verified"));
        // Once the phone is verified, restarting the verifications screen sends the user on to
        // StartupActivity.
        controller.pause().stop().restart();
        assertEquals(StartupActivity.class.getName(), started(verifications));
    }

    @Test
    public void phoneVerificationWithoutNetworkToastsTheFailure() throws Exception {
        signIn("tono", "tono123");
        PhoneVerificationActivity phone = launch(PhoneVerificationActivity.class, new Intent(context, PhoneVerificationActivity.class));
        waitFor(() -> !phone.progressDialog.isShowing());
        // The code is sent first, then the URL is changed to a refused port so that only the
        // verification request fails.
        Session.getInstance(context).getPrefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        ShadowToast.reset();
        phone.otpView.setText("12345");
        waitFor(() -> toast() != null);
        // A network failure only toasts: the progress dialog closes, no wrong-code error shows,
        // and the screen stays open.
        assertFalse(phone.progressDialog.isShowing());
        assertEquals(View.GONE, phone.errorView.getVisibility());
        assertFalse(phone.isFinishing());
    }
}
