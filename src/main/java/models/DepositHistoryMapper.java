/*
 * Builds one immutable DepositHistory row from a JSON item. The title is a localized string with
 * its {PAYMENT} placeholder filled by the payment name, and the other fields are copied as the
 * server sends them.
 */
package models;

import android.content.Context;

import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns one item of the server's deposit_history list into a history row. */
public class DepositHistoryMapper {

    /**
     * Every key is read with a strict getter, so a missing or mistyped field throws JSONException
     * to the caller instead of giving a row with blanks; the amount stays the server's ready-made
     * amount_str text, not a number.
     */
    public static DepositHistory map(Context context, JSONObject item) throws JSONException {
        return new DepositHistory(
                item.getInt("id"),
                context.getString(R.string.deposit_history_title).replace("{PAYMENT}", item.getString("payment_name")),
                item.getString("amount_str"),
                item.getString("status"),
                item.getString("date")
        );
    }

    /** One past top-up as the history list shows it. */
    public static class DepositHistory {

        private final int id;
        private final String title;
        private final String amount;
        private final String status;
        private final String date;

        /**
         * Package-private, so code outside the models package gets rows only through map.
         */
        DepositHistory(int id, String title, String amount, String status, String date) {
            this.id = id;
            this.title = title;
            this.amount = amount;
            this.status = status;
            this.date = date;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getAmount() {
            return amount;
        }

        public String getStatus() {
            return status;
        }

        public String getDate() {
            return date;
        }
    }
}
