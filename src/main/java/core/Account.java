/*
 * Turns the account reply's `security` object into a serializable Account that holds one Security
 * value, which callers read through getSecurity. The constructor is private, so fromJson is the
 * only way to build an Account. A missing section is read as an empty object, so the OTP channel
 * becomes "" and both flags become false.
 */
package core;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in account as the settings screen needs it: its security choices, read from the
 * `account` section's results ({security: {otp, login_notify, password_verify}}).
 */
public class Account implements Serializable {

    private final Security security;

    private Account(Security security) {
        this.security = security;
    }

    /**
     * isNull is true both for an absent key and for a JSON null, so either case gives otp ""
     * rather than whatever optString would return.
     */
    public static Account fromJson(JSONObject results) {
        JSONObject security = results.optJSONObject("security");
        if (security == null) security = new JSONObject();
        Security values = new Security();
        values.set(security.isNull("otp") ? "" : security.optString("otp"), security.optBoolean("login_notify"), security.optBoolean("password_verify"));
        return new Account(values);
    }

    public Security getSecurity() {
        return security;
    }

    /** OTP channel ("email", "sms" or "none"), login notification and order verification. */
    public static class Security implements Serializable {

        private String otp;
        private boolean loginNotify;
        private boolean passwordVerify;

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isPasswordVerify() {
            return passwordVerify;
        }

        /**
         * Replaces all three values together; fromJson calls it once, right after the Security is
         * created.
         */
        public void set(String otp, boolean loginNotify, boolean passwordVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.passwordVerify = passwordVerify;
        }
    }
}
