package com.w38s;

import static com.w38s.SignInTest.click;
import static com.w38s.SignInTest.deliver;
import static com.w38s.SignInTest.error;
import static com.w38s.SignInTest.started;
import static com.w38s.SignInTest.toast;
import static com.w38s.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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
        assertEquals("Petunjuk mengatur ulang password telah dikirim ke tono@example.com.", toast());
        assertEquals(LoginActivity.class.getName(), started(forgot));
    }

    @Test
    public void secondFormWithPushedRequestToken() throws Exception {
        JSONObject settings = new JSONObject(post("get-app-config", "")).getJSONObject("results").getJSONObject("forgot_password_v2");
        server.put("app_config", "forgot_password_v2", settings.put("use_fcm_token", true));
        SignInTest.config(this);
        ForgotPassActivityV2 forgot = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        click(forgot, R.id.content_item_form_email);
        type(forgot, R.id.et_form_email, "tono@example.com");
        click(forgot, R.id.forgot_password_action);
        List<StandInServer.Push>[] pushes = new List[1];
        waitFor(() -> !(pushes[0] = server.takePushes()).isEmpty());
        deliver(pushes[0]);
        waitFor(() -> forgot.otpView != null);

        forgot.otpView.setText(server.codeFor("tono@example.com"));
        waitFor(() -> forgot.findViewById(R.id.et_form_new_password).isShown());
        type(forgot, R.id.et_form_new_password, "rahasia1");
        type(forgot, R.id.et_form_retype_password, "rahasia1");
        click(forgot, R.id.forgot_password_action);
        waitFor(forgot::isFinishing);
        assertEquals(StartupActivity.class.getName(), started(forgot));
        assertEquals("rahasia1", server.user("tono").getString("password"));
        assertEquals("tono", Session.getInstance(context).getUsername());
        assertEquals(server.user("tono").getString("token"), Session.getInstance(context).getToken());
    }

    @Test
    public void secondFormThroughTheHelpCenter() throws Exception {
        SignInTest.config(this);
        server.put("server", "help_center", true);
        ForgotPassActivityV2 forgot = launch(ForgotPassActivityV2.class, new Intent(context, ForgotPassActivityV2.class));
        click(forgot, R.id.content_item_form_wa);
        type(forgot, R.id.et_form_phone, "0857-0000-2222");
        click(forgot, R.id.forgot_password_action);
        waitFor(() -> forgot.helpDialog != null && forgot.helpDialog.isShowing());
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
