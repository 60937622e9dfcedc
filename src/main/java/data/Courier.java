/*
 * Holds one shipping choice as plain fields, each with a setter. cost and paymentAmount are stored
 * as numbers beside ready-made display texts (costText, paymentAmountText). Only the texts, id,
 * name and etd have getters, so the numeric values can be set but not read back through this
 * class.
 */
package data;

/** A courier offered for a shipment, with its cost, delivery estimate and the amount to pay. */
public class Courier {

    private String id;
    private String name;
    /**
     * Kept separately from costText, and nothing here keeps the two in step.
     */
    private int cost;
    private String costText;
    private String etd;
    private int paymentAmount;
    private String paymentAmountText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostText() {
        return costText;
    }

    public void setCostText(String costText) {
        this.costText = costText;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountText() {
        return paymentAmountText;
    }

    public void setPaymentAmountText(String paymentAmountText) {
        this.paymentAmountText = paymentAmountText;
    }
}
