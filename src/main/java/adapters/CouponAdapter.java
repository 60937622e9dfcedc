/*
 * Holds an in-memory list of Coupon values, filled one at a time through addItem, and binds each
 * to a row with a name, an optional description and a code. A coupon's enabled state decides both
 * how its row looks and whether a tap reaches the listener. The listener gets only a position,
 * which the caller turns back into a coupon with getItem.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

/** Lists the coupons offered for a purchase; a coupon that is not enabled is shown but not choosable. */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final ArrayList<Coupon> coupons = new ArrayList<>();
    /**
     * May stay null, and taps are then dropped.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Coupon getItem(int position) {
        return coupons.get(position);
    }

    public void addItem(Coupon coupon) {
        coupons.add(coupon);
        // Announces only the new last row, so existing rows are not rebound.
        notifyItemInserted(coupons.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Coupon coupon = coupons.get(position);
        holder.name.setText(coupon.getName());
        holder.description.setText(coupon.getDescription());
        // An empty description hides its view, so the row keeps no blank line.
        holder.description.setVisibility(coupon.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        holder.code.setText(coupon.getCode());
        // Both states are set explicitly because rows are recycled: a holder last bound to an
        // enabled coupon must lose its listener and full opacity when it is bound to a disabled
        // one, and the other way round.
        holder.itemView.setEnabled(coupon.isEnabled());
        holder.itemView.setAlpha(coupon.isEnabled() ? 1f : 0.5f);
        holder.itemView.setOnClickListener(coupon.isEnabled() ? v -> {
            // The position is taken at tap time, so it reflects rows added after binding.
            if (listener != null) listener.onItemClick(holder.getBindingAdapterPosition());
        } : null);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView description;
        final TextView code;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
            code = itemView.findViewById(R.id.code);
        }
    }

    /** A coupon: its code and reference go out with the order. */
    public static class Coupon {
        /**
         * Strings start empty and enabled starts true, so a coupon built with only some setters
         * still binds; onBindViewHolder calls isEmpty on the description.
         */
        private String code = "";
        private String refId = "";
        private String name = "";
        private String description = "";
        private boolean enabled = true;

        public String getCode() {
            return code;
        }

        /**
         * Each setter returns this, so a coupon can be built in one chained expression.
         */
        public Coupon setCode(String code) {
            this.code = code;
            return this;
        }

        public String getRefId() {
            return refId;
        }

        public Coupon setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public String getName() {
            return name;
        }

        public Coupon setName(String name) {
            this.name = name;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Coupon setDescription(String description) {
            this.description = description;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Coupon setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
