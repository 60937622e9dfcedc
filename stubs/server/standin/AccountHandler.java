package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Account calls of the stand-in server: login, PIN check, sign-up with a verified phone or e-mail,
 * password reset (v1 and v2), the FCM request token, security, phone verification, and changes of
 * the password and the transaction PIN.
 */
final class AccountHandler {

    private final Store store;

    AccountHandler(Store store) {
        this.store = store;
    }

    JSONObject handle(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "login": return login(form);
            case "pre-register": return preRegister(form);
            case "register": return register(form);
            case "register-terms": return Store.ok("").put("content", store.data.optString("terms"));
            case "forgot-password": return forgotPassword(form);
            case "request-token": return requestToken(form);
        }
        JSONObject user = store.auth(form);
        if (user == null) return Store.fail(Store.TOKEN_ERROR);
        switch (endpoint) {
            case "validate-pin":
                return user.optString("pin").equals(Store.form(form, "pin")) ? Store.ok("PIN benar.")
                        : Store.fail("PIN yang Anda masukkan salah.");
            case "update-security": return updateSecurity(user, form);
            case "verify-phone": return verifyPhone(user, form);
            case "update-password": return updatePassword(user, form);
            case "update-pin": return updatePin(user, form);
        }
        return null;
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject user = store.findUser(Store.form(form, "username"));
        if (user == null || !user.optString("password").equals(form.get("password")))
            return Store.fail("Username atau password salah.");
        user.put("token", store.token());
        if (!Store.form(form, "fcm_token").isEmpty()) user.put("fcm_token", Store.form(form, "fcm_token"));
        if (user.getJSONObject("security").optBoolean("login_notify"))
            store.notify(user, 1, "Login baru", "Akun Anda masuk dari perangkat baru pada "
                    + Store.date(System.currentTimeMillis()) + ".");
        return Store.ok("Login berhasil.").put("results", new JSONObject().put("id", user.getInt("id"))
                .put("username", user.getString("username")).put("token", user.getString("token")));
    }

    /** Sends a code to a new phone (WhatsApp) or e-mail, or checks the code and answers a verified token. */
    private JSONObject preRegister(Map<String, String> form) throws JSONException {
        boolean phone = form.containsKey("phone");
        String echo = phone ? "phone" : "email";
        String contact = Store.contact(Store.form(form, echo));
        if (!Store.form(form, "code").isEmpty()) {
            JSONObject request = store.pending(Store.form(form, "token"), "register", contact);
            if (request == null || !request.getString("code").equals(Store.form(form, "code")))
                return Store.fail("Kode verifikasi salah atau sudah kedaluwarsa.");
            store.pending.remove(request.getString("token"));
            JSONObject verified = store.issue("verified", contact);
            return Store.ok("Verifikasi berhasil.").put("results", new JSONObject()
                    .put("token", verified.getString("token")).put(echo, contact));
        }
        if (phone ? contact.length() < 9 : !contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return Store.fail(phone ? "Nomor HP tidak valid." : "Alamat email tidak valid.");
        if (store.findUser(contact) != null)
            return Store.fail(phone ? "Nomor HP sudah terdaftar." : "Email sudah terdaftar.");
        JSONObject request = store.issue("register", contact);
        if (phone && Boolean.TRUE.equals(store.option("help_center")))
            return helpCenter(request, "Halo, saya ingin mendaftar dengan nomor " + contact + ".");
        return Store.ok("Kode verifikasi telah dikirim.").put("results", new JSONObject().put(echo, contact)
                .put("token", request.getString("token"))
                .put("message", "Kode verifikasi telah dikirim ke " + contact + "."));
    }

    /** The reply that asks the user to message the help center; its answer comes back as a push. */
    private JSONObject helpCenter(JSONObject request, String text) throws JSONException {
        request.put("help", true);
        return new JSONObject().put("success", true)
                .put("center_number", String.valueOf(store.option("center_number")))
                .put("center_type", "whatsapp")
                .put("message", text + " Ref: " + request.getString("token").substring(0, 6).toUpperCase())
                .put("help_messages", new JSONObject()
                        .put("top", "Kirim pesan di bawah ini ke WhatsApp pusat bantuan kami.")
                        .put("bottom", "Kode verifikasi masuk otomatis setelah pesan Anda kami terima."))
                .put("timeout", 300);
    }

    private JSONObject register(Map<String, String> form) throws JSONException {
        String username = Store.form(form, "username");
        String email = Store.contact(Store.form(form, "email"));
        String phone = Store.phone(Store.form(form, "phone"));
        String password = form.getOrDefault("password", "");
        String pinError = pinError(Store.form(form, "pin"));
        if (!username.matches("[A-Za-z0-9_]{4,32}")) return Store.fail("Username harus 4-32 huruf atau angka.");
        if (password.length() < 6 || password.length() > 32) return Store.fail("Password harus 6-32 karakter.");
        if (pinError != null) return Store.fail(pinError);
        if (!email.contains("@")) return Store.fail("Alamat email tidak valid.");
        if (phone.length() < 9) return Store.fail("Nomor HP tidak valid.");
        if (store.findUser(username) != null) return Store.fail("Username sudah dipakai.");
        if (store.findUser(email) != null) return Store.fail("Email sudah terdaftar.");
        if (store.findUser(phone) != null) return Store.fail("Nomor HP sudah terdaftar.");
        String phoneToken = Store.form(form, "phone_token").isEmpty() ? Store.form(form, "ptoken") : Store.form(form, "phone_token");
        String emailToken = Store.form(form, "email_token").isEmpty() ? Store.form(form, "etoken") : Store.form(form, "email_token");
        boolean phoneVerified = store.pending(phoneToken, "verified", phone) != null;
        boolean emailVerified = store.pending(emailToken, "verified", email) != null;
        if (!phoneVerified && !emailVerified) return Store.fail("Nomor HP atau email belum diverifikasi.");
        store.pending.remove(phoneToken);
        store.pending.remove(emailToken);
        store.addUser(new JSONObject().put("username", username).put("password", password).put("pin", Store.form(form, "pin"))
                .put("name", username).put("email", email).put("phone", phone)
                .put("address", Store.form(form, "address")).put("balance", 0)
                .put("phone_verified", phoneVerified).put("email_verified", emailVerified)
                .put("security", new JSONObject().put("otp", "none").put("login_notify", false).put("password_verify", false))
                .put("settings", new JSONObject()));
        return Store.ok("Pendaftaran berhasil. Silakan masuk dengan akun Anda.");
    }

    /** Why a PIN is refused (not config.pin_length digits), or null. */
    private String pinError(String pin) throws JSONException {
        int pinLength = store.data.getJSONObject("config").optInt("pin_length", 6);
        return pin.matches("[0-9]{" + pinLength + "}") ? null : "PIN harus " + pinLength + " digit angka.";
    }

    private JSONObject updatePassword(JSONObject user, Map<String, String> form) throws JSONException {
        if (!user.optString("password").equals(form.get("password"))) return Store.fail("Password saat ini salah.");
        String password = form.getOrDefault("new_password", "");
        if (password.length() < 6 || password.length() > 32) return Store.fail("Password harus 6-32 karakter.");
        user.put("password", password);
        return Store.ok("Password berhasil diubah.");
    }

    private JSONObject updatePin(JSONObject user, Map<String, String> form) throws JSONException {
        if (!user.optString("password").equals(form.get("password"))) return Store.fail("Password salah.");
        String pinError = pinError(Store.form(form, "pin"));
        if (pinError != null) return Store.fail(pinError);
        user.put("pin", Store.form(form, "pin"));
        return Store.ok("PIN transaksi berhasil diubah.");
    }

    private JSONObject forgotPassword(Map<String, String> form) throws JSONException {
        String action = Store.form(form, "action");
        if (action.isEmpty()) {
            JSONObject user = store.findUser(Store.form(form, "user"));
            if (user == null) return Store.fail("Akun tidak ditemukan.");
            store.issue("reset_link", user.getString("email"));
            return Store.ok("Petunjuk mengatur ulang password telah dikirim ke " + user.getString("email") + ".");
        }
        boolean whatsapp = form.containsKey("whatsapp");
        String contact = Store.contact(Store.form(form, whatsapp ? "whatsapp" : "email"));
        switch (action) {
            case "request_otp": {
                JSONObject user = store.findUser(contact);
                if (user == null || contact.isEmpty()) return Store.fail("Akun dengan kontak ini tidak ditemukan.");
                JSONObject forgot = store.data.getJSONObject("app_config").optJSONObject("forgot_password_v2");
                if (forgot != null && forgot.optBoolean("use_fcm_token")) {
                    if (store.pending(Store.form(form, "token"), "fcm", contact) == null)
                        return Store.fail("Permintaan tidak sah, silakan ulangi.");
                    store.pending.remove(Store.form(form, "token"));
                }
                JSONObject request = store.issue("reset", contact).put("user", user.getInt("id"));
                if (whatsapp && Boolean.TRUE.equals(store.option("help_center")))
                    return helpCenter(request, "Halo, saya lupa password akun dengan nomor " + contact + ".");
                return Store.ok("Kode verifikasi telah dikirim ke " + contact + ".").put("token", request.getString("token"));
            }
            case "verify_code": {
                JSONObject request = store.pending(Store.form(form, "token"), "reset", contact);
                if (request == null || !request.getString("code").equals(Store.form(form, "code")))
                    return Store.fail("Kode verifikasi salah atau sudah kedaluwarsa.");
                return Store.ok("Kode verifikasi benar.");
            }
            case "change_password": {
                JSONObject request = store.pending(Store.form(form, "token"), "reset", null);
                if (request == null || !request.getString("code").equals(Store.form(form, "code")))
                    return Store.fail("Kode verifikasi salah atau sudah kedaluwarsa.");
                String password;
                try {
                    password = new String(Base64.getMimeDecoder().decode(Store.form(form, "password")), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return Store.fail("Password tidak valid.");
                }
                if (password.length() < 6) return Store.fail("Password minimal 6 karakter.");
                JSONObject user = store.userById(request.getInt("user"));
                store.pending.remove(request.getString("token"));
                user.put("password", password).put("token", store.token());
                return Store.ok("Password berhasil diubah.").put("results", new JSONObject()
                        .put("username", user.getString("username")).put("token", user.getString("token")));
            }
        }
        return Store.fail("Aksi tidak dikenal.");
    }

    /** Pushes a one-time request token to the device that asks to reset a password. */
    private JSONObject requestToken(Map<String, String> form) throws JSONException {
        String contact = Store.contact(Store.form(form, form.containsKey("whatsapp") ? "whatsapp" : "email"));
        String fcmToken = Store.form(form, "fcm_token");
        if (fcmToken.isEmpty()) return Store.fail("Perangkat belum terdaftar.");
        if (contact.isEmpty() || store.findUser(contact) == null) return Store.fail("Akun dengan kontak ini tidak ditemukan.");
        JSONObject request = store.issue("fcm", contact);
        Map<String, String> payload = new HashMap<>();
        payload.put("token", request.getString("token"));
        store.push(fcmToken, payload);
        return Store.ok("Permintaan dikirim, mohon tunggu.");
    }

    private JSONObject updateSecurity(JSONObject user, Map<String, String> form) throws JSONException {
        String otp = Store.form(form, "otp");
        if (!otp.matches("email|sms|none")) return Store.fail("Pilihan OTP tidak dikenal.");
        user.getJSONObject("security").put("otp", otp)
                .put("login_notify", "1".equals(Store.form(form, "login_notify")))
                .put("password_verify", "yes".equals(Store.form(form, "password_verify")));
        return Store.ok("Pengaturan keamanan disimpan.");
    }

    private JSONObject verifyPhone(JSONObject user, Map<String, String> form) throws JSONException {
        String phone = Store.phone(user.optString("phone"));
        if ("request".equals(Store.form(form, "action"))) {
            store.issue("verify_phone", phone).put("user", user.getInt("id"));
            return Store.ok("Kode verifikasi telah dikirim ke " + phone + ".");
        }
        if (!"verify".equals(Store.form(form, "action"))) return Store.fail("Aksi tidak dikenal.");
        String code = Store.form(form, "code");
        for (JSONObject request : store.pending.values()) {
            if (store.pending(request.getString("token"), "verify_phone", phone) != null && request.getString("code").equals(code)) {
                store.pending.remove(request.getString("token"));
                user.put("phone_verified", true);
                return Store.ok("Nomor HP berhasil diverifikasi.");
            }
        }
        return Store.fail("Kode verifikasi salah atau sudah kedaluwarsa.");
    }
}
