/*
 * Exercises the two password recovery screens against the StandInServer. ForgotPassActivity takes
 * a username, checks its length locally and asks the server to send reset instructions.
 * ForgotPassActivityV2 needs the app config saved through SignInTest.config first. It then sends a
 * verification code by email or phone, or goes through a help-center message, and a correct code
 * shows new-password fields that sign the user in when saved. Steps such as type, click, toast and
 * deliver come from SignInTest, and server state such as a user's password or an issued code is
 * read back to prove what reached it.
 */
package com.w38s;

import static com.w38s.SignInTest.click;
import static com.w38s.SignInTest.deliver;
import static com.w38s.SignInTest.error;
import static com.w38s.SignInTest.started;
import static com.w38s.SignInTest.toast;
import static com.w38s.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import core.Session;
import standin.StandInServer;

/** Both password recovery screens, against the stand-in. */
public class PasswordRecoveryTest extends StandInTestCase {

    @Test
    public void firstFormSendsTheResetAndGoesBackToLogin() {
        ForgotPassActivity forgot = launch(ForgotPassActivity.class, new Intent(context, ForgotPassActivity.class));
        type(forgot, R.id.emailEditText1, "tono");
        click(forgot, R.id.resetButton);
        waitFor(forgot::isFinishing);
        // The server's answer names the email kept for the account, here the one belonging to
        // tono.
        assertEquals("Petunjuk mengatur ulang password telah dikirim ke tono@example.com.", toast());
        // Without a referrer extra, finishing opens the login screen.
        assertEquals(LoginActivity.class.getName(), started(forgot));
    }

    @Test
    public void firstFormRulesAndRefusals() throws Exception {
        ForgotPassActivity forgot = launch(ForgotPassActivity.class, new Intent(context, ForgotPassActivity.class)
                .putExtra("referrer", "forgot_password"));
        assertEquals(View.GONE, forgot.findViewById(R.id.productMessageTextView).getVisibility());
        // Three characters are refused locally with the minimum-length message before any request
        // is sent; the four-character tono is accepted.
        type(forgot, R.id.emailEditText1, "ton");
        click(forgot, R.id.resetButton);
        assertEquals(forgot.getString(R.string.passwordMinChar), error(forgot, R.id.emailEditText1));
        // A name the server does not know is refused with the server's message, and the form stays
        // open.
        type(forgot, R.id.emailEditText1, "nobody");
        click(forgot, R.id.resetButton);
        waitFor(() -> "Akun tidak ditemukan.".equals(toast()));
        assertFalse(forgot.isFinishing());

        // Both quick-menu entries open a dialog whose title the helper reads back.
        SpeedDialView menu = forgot.findViewById(R.id.quickMenu);
        ((FabWithLabelView) menu.findViewById(R.id.privacyFab)).getFab().performClick();
        assertEquals(forgot.getString(R.string.privacyPolicyLabel), SignInTest.dialogTitle());
        ((FabWithLabelView) menu.findViewById(R.id.termsFab)).getFab().performClick();
        assertEquals(forgot.getString(R.string.termsLabel), SignInTest.dialogTitle());

        type(forgot, R.id.emailEditText1, "tono");
        click(forgot, R.id.resetButton);
        waitFor(forgot::isFinishing);
        // The referrer given at launch replaces the usual move to the login screen, so nothing is
        // started.
        assertNull(nextStarted(forgot));

        // Signed in as the demo account, the form refuses straight away with the demo-mode
        // message, which is checked right after the click without waiting.
        signIn("demo", "demo123");
        ForgotPassActivity demo = launch(ForgotPassActivity.class, new Intent(context, ForgotPassActivity.class));
        type(demo, R.id.emailEditText1, "demo");
        click(demo, R.id.resetButton);
        assertEquals(demo.getString(R.string.operationDeniedInDemoMode), toast());
        assertFalse(demo.isFinishing());
    }

    @Test
    public void secondFormWithPushedRequestToken() throws Exception {
        // The current forgot_password_v2 settings are fetched from the server's app config, given
        // use_fcm_token true and stored back, so the form loaded afterwards works with a pushed
        // request token.
        JSONObject settings = new JSONObject(post("get-app-config", "")).getJSONObject("results").getJSONObject("forgot_password_v2");
        server.put("app_config", "forgot_password_v2", settings.put("use_fcm_token", true));
        // The form reads its settings from the saved config, so this must run before the launch;
        // without it the form toasts an error and closes, as the next test shows.
        SignInTest.config(this);
        ForgotPassActivityV2 forgot = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        click(forgot, R.id.content_item_form_email);
        type(forgot, R.id.et_form_email, "tono@example.com");
        // The first request goes to a local port that nothing listens on, so it fails and the
        // progress dialog closes.
        Session.getInstance(context).getPrefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> !forgot.progressDialog.isShowing());
        // Half a minute passes before the retry.
        SignInTest.idle(30000);
        Session.getInstance(context).getPrefs().edit().putString(Session.SERVER_URL, server.url()).commit();
        click(forgot, R.id.forgot_password_action); // the retry keeps its own minute
        // A one-element array lets the lambda keep what takePushes returned, since a captured
        // local must be effectively final.
        List<StandInServer.Push>[] pushes = new List[1];
        waitFor(() -> !(pushes[0] = server.takePushes()).isEmpty());
        // The two idles total 60500, more than a minute after the first attempt but only 30500
        // after the retry, so a dialog still showing means the retry's wait was started anew.
        SignInTest.idle(30500);
        assertTrue(forgot.progressDialog.isShowing());
        // Handing the pushes to the app lets the request go on to code entry.
        deliver(pushes[0]);
        waitFor(() -> forgot.otpView != null);

        // The code the server issued for this email is typed in, and a correct code brings up the
        // new-password fields.
        forgot.otpView.setText(server.codeFor("tono@example.com"));
        waitFor(() -> forgot.findViewById(R.id.et_form_new_password).isShown());
        type(forgot, R.id.et_form_new_password, "rahasia1");
        type(forgot, R.id.et_form_retype_password, "rahasia1");
        click(forgot, R.id.forgot_password_action);
        waitFor(forgot::isFinishing);
        // Saving ends on the start-up screen, with the new password stored on the server and the
        // session signed in as tono with that user's token.
        assertEquals(StartupActivity.class.getName(), started(forgot));
        assertEquals("rahasia1", server.user("tono").getString("password"));
        assertEquals("tono", Session.getInstance(context).getUsername());
        assertEquals(server.user("tono").getString("token"), Session.getInstance(context).getToken());
    }

    @Test
    public void secondFormRulesAndRefusals() throws Exception {
        // Launched before any config is saved, the form shows an error toast and finishes.
        ForgotPassActivityV2 unset = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        assertEquals("Error!", toast());
        assertTrue(unset.isFinishing());

        SignInTest.config(this);
        ForgotPassActivityV2 forgot = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        click(forgot, R.id.content_item_form_wa);
        // Eight digits fail the local phone check before any request is sent.
        type(forgot, R.id.et_form_phone, "08570000");
        click(forgot, R.id.forgot_password_action);
        assertEquals(forgot.getString(R.string.error_phone_invalid), toast());
        // A well-formed number with no account behind it is refused by the server.
        type(forgot, R.id.et_form_phone, "081299998888");
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> "Akun dengan kontak ini tidak ditemukan.".equals(toast()));
        type(forgot, R.id.et_form_phone, "085700002222");
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> forgot.otpView != null);
        String code = server.codeFor("085700002222");
        // Whichever of the two codes differs from the issued one is typed, so the entry is always
        // wrong.
        forgot.otpView.setText(code.equals("12345") ? "54321" : "12345");
        waitFor(() -> forgot.errorChip.getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi salah atau sudah kedaluwarsa.", forgot.errorChip.getText().toString());
        forgot.dialog.findViewById(R.id.otp_ignore_button).performClick(); // ignored while the error shows
        SignInTest.idle(2000);

        // A second request brings a fresh code entry, and this time the issued code is typed.
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> forgot.otpView != null);
        forgot.otpView.setText(server.codeFor("085700002222"));
        waitFor(() -> forgot.findViewById(R.id.et_form_new_password).isShown());
        // Five characters are too short for the new password and get the error on that field;
        // eight are accepted further on.
        type(forgot, R.id.et_form_new_password, "rahas");
        click(forgot, R.id.forgot_password_action);
        assertEquals(forgot.getString(R.string.err_password_too_short), error(forgot, R.id.et_form_new_password));
        type(forgot, R.id.et_form_new_password, "rahasia1");
        // A retyped password that differs is flagged on the retype field.
        type(forgot, R.id.et_form_retype_password, "rahasia2");
        click(forgot, R.id.forgot_password_action);
        assertEquals(forgot.getString(R.string.err_password_not_matched), error(forgot, R.id.et_form_retype_password));
        // None of the rejected saves reached the server: tono's password is still the one it
        // started with.
        assertEquals("tono123", server.user("tono").getString("password"));
    }

    @Test
    public void secondFormThroughTheHelpCenter() throws Exception {
        SignInTest.config(this);
        // Turning on help_center in the server settings makes the phone request open a help
        // dialog.
        server.put("server", "help_center", true);
        ForgotPassActivityV2 forgot = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        click(forgot, R.id.content_item_form_wa);
        // The number is typed with dashes, while the help-center message below names the bare
        // digits.
        type(forgot, R.id.et_form_phone, "0857-0000-2222");
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> forgot.helpDialog != null && forgot.helpDialog.isShowing());
        // The server records a help-center message from that number and device; once the resulting
        // push is delivered, the help dialog closes and the new-password fields show.
        server.helpCenterMessage("085700002222", "test-device");
        deliver(server.takePushes());
        waitFor(() -> forgot.findViewById(R.id.et_form_new_password).isShown());
        assertFalse(forgot.helpDialog.isShowing());
        type(forgot, R.id.et_form_new_password, "rahasia1");
        type(forgot, R.id.et_form_retype_password, "rahasia1");
        click(forgot, R.id.forgot_password_action);
        waitFor(forgot::isFinishing);
        assertEquals("rahasia1", server.user("tono").getString("password"));
    }
}
