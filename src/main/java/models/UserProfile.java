/*
 * A read-only view of one product's purchase form rules, built only through fromJson from a
 * product id and its JSON object. Missing keys fall back to defaults chosen per field: the name
 * falls back to the id, the labels to fixed words, phone_required to true, and the format strings
 * and other flags to "" or false. There are no setters, so the scalar fields stay as parsed.
 */
package models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The form rules of one product, from the products kept at start-up: its labels, which fields a
 * purchase asks for and how they are written.
 */
public class UserProfile {

    private String key;
    private String name;
    private String providerLabel;
    private String voucherLabel;
    private String customerIdLabel;
    private boolean phoneRequired;
    private List<String> allowedPayments;
    private String customerIdFormat;
    private String phoneFormat;
    private boolean formatPhone;
    private boolean encryptEnabled;
    private boolean couponEnabled;

    public static UserProfile fromJson(String productId, JSONObject product) {
        UserProfile profile = new UserProfile();
        profile.key = productId;
        // Example: id "pulsa" with no name key gets the name "pulsa", so a product always has some
        // name.
        profile.name = product.optString("name", productId);
        profile.providerLabel = product.optString("provider_label", "Provider");
        profile.voucherLabel = product.optString("voucher_label", "Produk");
        // isNull is true both for a missing key and for JSON null, so either one gives null here,
        // where optString would give "".
        profile.customerIdLabel = product.isNull("customer_id_label") ? null : product.optString("customer_id_label");
        // Defaults to true, so the phone field is asked for unless the server sends false.
        profile.phoneRequired = product.optBoolean("phone_required", true);
        // A missing or non-array value leaves allowedPayments null, while an empty array gives an
        // empty list, which is kept distinct from null.
        JSONArray allowed = product.optJSONArray("allowed_payments");
        if (allowed != null) {
            profile.allowedPayments = new ArrayList<>();
            // Entries are stored as text, so a numeric id 12 becomes "12".
            for (int i = 0; i < allowed.length(); i++) profile.allowedPayments.add(allowed.optString(i));
        }
        profile.customerIdFormat = product.optString("customer_id_format");
        profile.phoneFormat = product.optString("phone_format");
        profile.formatPhone = product.optBoolean("format_phone");
        // The encryptEnabled flag is read from the encrypt_phone key; all three flags default to
        // false when missing.
        profile.encryptEnabled = product.optBoolean("encrypt_phone");
        profile.couponEnabled = product.optBoolean("coupon");
        return profile;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    /** The label of the customer id field; null when the product asks for no customer id. */
    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }

    /** The payment ids this product may be paid with; null for all. */
    public List<String> getAllowedPayments() {
        return allowedPayments;
    }

    /** "rp" keeps only the digits of the customer id. */
    public String getCustomerIdFormat() {
        return customerIdFormat;
    }

    /** "rp" keeps only the digits of the phone number. */
    public String getPhoneFormat() {
        return phoneFormat;
    }

    public boolean shouldFormatPhone() {
        return formatPhone;
    }

    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    /** Whether the server offers coupons for this product: the purchase then starts with them. */
    public boolean isCouponEnabled() {
        return couponEnabled;
    }
}
