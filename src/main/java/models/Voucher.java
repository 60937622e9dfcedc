/*
 * A Serializable product record built by fromJson from one server object. id, product_id, name and
 * price are required and throw JSONException when missing or of the wrong type; every other field
 * has a default. Being Serializable, a Voucher can be put into an Intent or Bundle as is.
 */
package models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** One product that can be bought, as the server's `vouchers_by_id` and main page give it. */
public class Voucher implements Serializable {

    private int id;
    private String productId;
    private int providerId;
    private String providerName;
    private String name;
    private String description;
    private String image;
    private long price;
    private String priceText;
    private int shippingType;
    private String customerCheckId;
    private String phoneCheckId;
    private int minQuantity;
    private int maxQuantity;
    private int status;
    private String url;

    public static Voucher fromJson(Context context, JSONObject json) throws JSONException {
        Voucher voucher = new Voucher();
        voucher.id = json.getInt("id");
        voucher.productId = json.getString("product_id");
        // provider_id and shipping_type default to 0 when missing, so a product without
        // shipping_type ships nothing.
        voucher.providerId = json.optInt("provider_id");
        voucher.providerName = json.optString("provider_name");
        voucher.name = json.getString("name");
        voucher.description = json.optString("description");
        voucher.image = json.optString("image");
        voucher.price = json.getLong("price");
        // The fallback is built from the raw number, so a price of 15000 with no price_str reads
        // "Rp15000", without digit grouping.
        voucher.priceText = json.optString("price_str", "Rp" + voucher.price);
        voucher.shippingType = json.optInt("shipping_type");
        // Both JSON null and a missing key give null; a present value is read as text, so a number
        // 7 becomes "7".
        voucher.customerCheckId = json.isNull("customer_check_id") ? null : json.optString("customer_check_id", null);
        voucher.phoneCheckId = json.isNull("phone_check_id") ? null : json.optString("phone_check_id", null);
        // Both limits default to 1, so a product that sends neither allows exactly one unit.
        voucher.minQuantity = json.optInt("min_quantity", 1);
        voucher.maxQuantity = json.optInt("max_quantity", 1);
        // A missing status reads as 1, i.e. available.
        voucher.status = json.optInt("status", 1);
        // optString gives "" when url is missing, which getUrl reads as no page.
        voucher.url = json.optString("url");
        return voucher;
    }

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public long getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    /** 0: nothing is shipped; else the product is sent to an address. */
    public int getShippingType() {
        return shippingType;
    }

    public String getCustomerCheckId() {
        return customerCheckId;
    }

    public String getPhoneCheckId() {
        return phoneCheckId;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    /** 1: available. */
    public int getStatus() {
        return status;
    }

    /** A page that sells this product instead of the purchase form; "" for none. */
    public String getUrl() {
        return url;
    }
}
