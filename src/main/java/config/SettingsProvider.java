/*
 * Reads the location_settings and contacts_settings sections of the config held by the Session and
 * wraps them in small read-only types. section accepts only a JSONObject, so a missing key or a
 * value of another type counts as absent. For location, absence matters: isEnabled is false and
 * every field reads as empty or default. For contacts an empty object is used instead, so the
 * built-in permission text applies.
 */
package config;

import core.Session;

import org.json.JSONObject;

/**
 * The server's permission settings from the kept config: `location_settings`
 * {gps_disabled_message, denied_message, required} and `contacts_settings`
 * {permission_message, denied_message}.
 */
public class SettingsProvider {

    /**
     * Built-in texts used when the server's message is missing or empty.
     */
    private static final String GPS_DISABLED_MESSAGE = "GPS Anda tidak aktif. Aktifkan lokasi di pengaturan perangkat untuk melanjutkan.";
    private static final String CONTACTS_PERMISSION_MESSAGE = "Aplikasi memerlukan izin membaca kontak agar Anda dapat memilih nomor dari daftar kontak. Izinkan sekarang?";

    private final Session session;

    public SettingsProvider(Session session) {
        this.session = session;
    }

    /**
     * Because getConfig gets a null default, a missing key arrives here as null.
     */
    private JSONObject section(String key) {
        Object value = session.getConfig(key, null);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public LocationSettings getLocationSettings() {
        return new LocationSettings(section("location_settings"));
    }

    public ContactsSettings getContactsSettings() {
        JSONObject contacts = section("contacts_settings");
        return new ContactsSettings(contacts != null ? contacts : new JSONObject());
    }

    public static class LocationSettings {
        private final JSONObject json;
        private final boolean enabled;

        /**
         * enabled is taken from the argument, not the field, so an empty object from the server
         * still counts as enabled while null does not.
         */
        LocationSettings(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
            enabled = json != null;
        }

        /** Whether the server asks for the device location at all (it sent location_settings). */
        public boolean isEnabled() {
            return enabled;
        }

        public String getGpsDisabledMessage() {
            String message = json.optString("gps_disabled_message");
            // An empty server value falls back to the built-in text; e.g. gps_disabled_message ""
            // gives GPS_DISABLED_MESSAGE.
            return message.isEmpty() ? GPS_DISABLED_MESSAGE : message;
        }

        /** The HTML shown when the permission is refused; "" shows no dialog. */
        public String getDeniedMessage() {
            return json.optString("denied_message");
        }

        public Requirement getRequirement() {
            // A missing "required" means not mandatory; each call builds a new Requirement.
            return new Requirement(json.optBoolean("required", false));
        }
    }

    /**
     * A single flag read from the location section's "required" key.
     */
    public static class Requirement {
        private final boolean mandatory;

        Requirement(boolean mandatory) {
            this.mandatory = mandatory;
        }

        /** A refusal leaves the app. */
        public boolean isMandatory() {
            return mandatory;
        }
    }

    public static class ContactsSettings {
        private final JSONObject contacts;

        ContactsSettings(JSONObject contacts) {
            this.contacts = contacts;
        }

        /** The HTML shown when the contacts permission is refused; "" shows no dialog. */
        public String getContactsDeniedMessage() {
            return contacts.optString("denied_message");
        }

        /** The HTML that explains the contacts permission before it is asked. */
        public String getContactsPermissionMessage() {
            String message = contacts.optString("permission_message");
            // Same fallback as the GPS message when permission_message is missing or empty.
            return message.isEmpty() ? CONTACTS_PERMISSION_MESSAGE : message;
        }
    }
}
