/*
 * A plain mutable holder for top-up terms, filled through setters by whoever parses the server's
 * response. It checks nothing: min, max and multiple are whatever was set, and zero until then.
 */
package models;

import java.util.ArrayList;

/** The server's rules for a balance top-up: whether it is open, the amount limits and the payments. */
public class DepositTerms {

    /**
     * False until set, so a freshly built instance reads as closed to top-ups.
     */
    private boolean allowDeposit;
    private long min;
    private long max;
    /**
     * No setter rejects zero or negative values, and nothing here checks min against max.
     */
    private long multiple;
    /**
     * Null until setDays is called.
     */
    private DepositDays days;
    /**
     * Starts empty rather than null, but setPayments stores the given list itself, so it can
     * become null; getPayments hands out this same list, so callers share and can change it.
     */
    private ArrayList<PaymentOption> payments = new ArrayList<>();

    public boolean isAllowDeposit() {
        return allowDeposit;
    }

    public void setAllowDeposit(boolean allowDeposit) {
        this.allowDeposit = allowDeposit;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getMultiple() {
        return multiple;
    }

    public void setMultiple(long multiple) {
        this.multiple = multiple;
    }

    public void setDays(DepositDays days) {
        this.days = days;
    }

    public ArrayList<PaymentOption> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<PaymentOption> payments) {
        this.payments = payments;
    }

    /** When top-ups are served on each day of the week, as the server words it. */
    public static class DepositDays {

        /**
         * Each day holds the server's text as given and is null until its setter runs.
         */
        private String sunday;
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;

        public void setSunday(String sunday) {
            this.sunday = sunday;
        }

        public void setMonday(String monday) {
            this.monday = monday;
        }

        public void setTuesday(String tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday) {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday) {
            this.thursday = thursday;
        }

        public void setFriday(String friday) {
            this.friday = friday;
        }

        public void setSaturday(String saturday) {
            this.saturday = saturday;
        }
    }
}
