/*
 * Parses a JSON object into public fields. fromJson reads the texts and the FCM flag directly. It
 * then hands each channel's sub-object to Channel.fromJson, which returns null when that
 * sub-object is absent.
 */
package models;

import org.json.JSONObject;

/**
 * The password recovery settings of config `forgot_password_v2`: the screen's texts, whether a
 * code request first waits for a pushed token, and the WhatsApp and e-mail channels (null when
 * the server offers none).
 */
public class RemoteConfig {

    public String title;
    public String message;
    public String passwordMessage;
    /**
     * False when use_fcm_token is missing, because optBoolean defaults to false.
     */
    public boolean useFcmToken;
    public Channel whatsapp;
    public Channel email;

    /** One way to receive the code: its card texts, the hint above its field, and whether it is open. */
    public static class Channel {
        public String title;
        public String message;
        public String helpMessage;
        public boolean enabled;

        static Channel fromJson(JSONObject json) {
            if (json == null) return null;
            Channel channel = new Channel();
            channel.title = json.optString("title");
            channel.message = json.optString("message");
            channel.helpMessage = json.optString("help_message");
            // Unlike useFcmToken, a channel counts as enabled when the key is missing; only an
            // explicit false, or the string "false", turns it off.
            channel.enabled = json.optBoolean("enabled", true);
            return channel;
        }
    }

    public static RemoteConfig fromJson(JSONObject json) {
        RemoteConfig config = new RemoteConfig();
        config.title = json.optString("title");
        config.message = json.optString("message");
        config.passwordMessage = json.optString("password_message");
        config.useFcmToken = json.optBoolean("use_fcm_token");
        // optJSONObject also gives null when the value is present but not an object, so such a
        // channel is treated as absent.
        config.whatsapp = Channel.fromJson(json.optJSONObject("whatsapp"));
        config.email = Channel.fromJson(json.optJSONObject("email"));
        return config;
    }
}
