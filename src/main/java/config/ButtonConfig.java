/*
 * Keeps the home toolbar setup from the server in the session prefs and reads it back. save stores
 * the toolbar and toolbar_button objects as JSON strings. load parses them into a ButtonConfig: it
 * resolves the logo URL through the session, builds a ButtonSpec only when the button object has
 * keys, and falls back to the app name for an empty title. ButtonSpec.fromJson maps the server's
 * field names onto fields that default to "", so readers never meet null strings.
 */
package config;

import android.content.Context;

import com.w38s.R;

import core.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home toolbar from the server, kept in the session prefs: `toolbar` {title, logo} and
 * `toolbar_button` (a ButtonSpec). ButtonSpec is also the footer button of a card.
 */
public class ButtonConfig {

    /**
     * Holds the value already passed through Session.resolveUrl in load.
     */
    public String logoUrl = "";
    public String title = "";
    /** The toolbar chip; null when the server gave none. */
    public ButtonSpec button;

    public static class ButtonSpec {
        public String text = "";
        public String iconUrl = "";
        public String iconPosition = "";
        public String url = "";
        public boolean showBadge;
        /**
         * Always present; fromJson overwrites its fields only when the JSON has a colors object.
         */
        public Colors colors = new Colors();

        public static class Colors {
            public String background = "";
            public String stroke = "";
            public String text = "";
            public String badge = "";
        }

        /** {label, url, icon, icon_position, show_badge, colors{background, stroke, text, badge}} */
        public static ButtonSpec fromJson(JSONObject json) {
            ButtonSpec spec = new ButtonSpec();
            // The server's "label" becomes text and "icon" becomes iconUrl; absent keys give "".
            spec.text = json.optString("label");
            spec.iconUrl = json.optString("icon");
            spec.iconPosition = json.optString("icon_position");
            spec.url = json.optString("url");
            // A missing show_badge means false.
            spec.showBadge = json.optBoolean("show_badge", false);
            JSONObject colors = json.optJSONObject("colors");
            if (colors != null) {
                spec.colors.background = colors.optString("background");
                spec.colors.stroke = colors.optString("stroke");
                spec.colors.text = colors.optString("text");
                spec.colors.badge = colors.optString("badge");
            }
            return spec;
        }
    }

    /**
     * Both arguments must be non-null, since toString is called on each; they replace the whole
     * stored objects.
     */
    public static void save(Context context, JSONObject toolbar, JSONObject toolbarButton) {
        Session.getInstance(context).getPrefs().edit()
                .putString("toolbar", toolbar.toString())
                .putString("toolbar_button", toolbarButton.toString())
                .apply();
    }

    public static ButtonConfig load(Context context) {
        Session session = Session.getInstance(context);
        ButtonConfig config = new ButtonConfig();
        try {
            // The "{}" default makes a never-saved toolbar parse as an empty object instead of
            // failing.
            JSONObject toolbar = new JSONObject(session.getPrefs().getString("toolbar", "{}"));
            config.title = toolbar.optString("title");
            config.logoUrl = session.resolveUrl(toolbar.optString("logo"));

            JSONObject button = new JSONObject(session.getPrefs().getString("toolbar_button", "{}"));
            // An empty object, including the "{}" default, leaves button null.
            if (button.length() > 0) {
                config.button = ButtonSpec.fromJson(button);
            }
        } catch (JSONException ignored) {
        }
        // Runs after the try, so the fallback also covers a parse failure.
        if (config.title.isEmpty()) {
            config.title = context.getString(R.string.app_name);
        }
        return config;
    }
}
