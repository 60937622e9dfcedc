/*
 * Holds one payment method. fromJson fills the descriptive strings and the enabled flag from the
 * server's JSON; selected, rate, round, min and max are set separately. The JSON-backed setters
 * return this so they can be chained, as fromJson does, while the other setters return nothing.
 * PaymentGroup bundles options under a name.
 */
package models;

import org.json.JSONObject;

import java.util.ArrayList;

/** A way to pay, from the server's payment list. */
public class PaymentOption {

    /**
     * Strings start as "", so getters return null only if a setter is handed null.
     */
    private String id = "";
    private String name = "";
    private String image = "";
    private String subtitle = "";
    private String template = "";
    /**
     * True by default; fromJson turns it off only when status is exactly "off", so a missing
     * status or any other value, even "OFF", leaves the option enabled.
     */
    private boolean enabled = true;
    /**
     * Never read from JSON; false until setSelected is called.
     */
    private boolean selected;
    private int rate;
    private int round;
    private int min;
    private int max;

    /**
     * Uses optString throughout, so missing keys give "" and never throw; json itself must not be
     * null.
     */
    public static PaymentOption fromJson(JSONObject json) {
        return new PaymentOption().setId(json.optString("id")).setName(json.optString("name"))
                .setImage(json.optString("image")).setSubtitle(json.optString("subtitle"))
                .setTemplate(json.optString("template"))
                .setEnabled(!json.optString("status").equals("off"));
    }

    public String getId() {
        return id;
    }

    public PaymentOption setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PaymentOption setName(String name) {
        this.name = name;
        return this;
    }

    public String getImage() {
        return image;
    }

    public PaymentOption setImage(String image) {
        this.image = image;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public PaymentOption setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public PaymentOption setTemplate(String template) {
        this.template = template;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PaymentOption setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /** 0: no upper limit. */
    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /** A titled group of payment options. */
    public static class PaymentGroup {

        /**
         * An empty name and an empty list by default, so a group built without setters is blank
         * rather than null.
         */
        private String name = "";
        private ArrayList<PaymentOption> payments = new ArrayList<>();

        public String getName() {
            return name;
        }

        public PaymentGroup setName(String name) {
            this.name = name;
            return this;
        }

        public ArrayList<PaymentOption> getPayments() {
            return payments;
        }

        /**
         * The list is stored as given, not copied, so later changes to it show through
         * getPayments.
         */
        public PaymentGroup setPayments(ArrayList payments) {
            this.payments = payments;
            return this;
        }
    }
}
