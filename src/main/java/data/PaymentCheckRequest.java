/*
 * A mutable holder that Session.getCheckRequest fills for one provider and voucher: providerId and
 * voucherId come from the caller, id and key from the stored check_requests config.
 */
package data;

/** An inquiry check of a customer number: the request key and check id the server answers. */
public class PaymentCheckRequest {

    private int providerId;
    private int voucherId;
    /**
     * Start as "" rather than null.
     */
    private String id = "";
    private String key = "";

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
