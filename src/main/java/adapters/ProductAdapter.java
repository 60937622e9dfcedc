/*
 * Binds vouchers from an editable list to either a row or a card layout, chosen by the rowLayout
 * flag, which starts from the session and can be switched later. The view type carries that
 * choice, so after a switch and refresh RecyclerView inflates holders of the other layout. Two
 * optional listeners receive events: ItemListener gets the position of a tapped item or buy
 * button, and LabelListener gets the voucher whose label was tapped.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.w38s.R;

import core.Session;
import models.Voucher;
import styles.LabelListener;

import java.util.ArrayList;

/**
 * Lists vouchers as rows (one column) or cards (grid): icon, name, price and a buy button. In
 * favourite mode each item also names its provider, since favourites mix products.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(int position);

        void onBuyClick(int position);
    }

    private static final int TYPE_ROW = 0;
    private static final int TYPE_CARD = 1;

    private final Session session;
    private final ArrayList<Voucher> vouchers = new ArrayList<>();
    private ItemListener itemListener;
    private LabelListener labelListener;
    private boolean favoriteMode;
    private boolean rowLayout;

    public ProductAdapter(Context context) {
        session = Session.getInstance(context);
        // The layout preference is read once here; later changes reach the adapter only through
        // setRowLayout.
        rowLayout = session.isRowLayout();
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setLabelListener(LabelListener labelListener) {
        this.labelListener = labelListener;
    }

    public void setFavoriteMode(boolean favoriteMode) {
        this.favoriteMode = favoriteMode;
        // Both switches refresh every item, because they change how all rows look, not which items
        // exist.
        notifyDataSetChanged();
    }

    public void setRowLayout(boolean rowLayout) {
        this.rowLayout = rowLayout;
        notifyDataSetChanged();
    }

    public Voucher getItem(int position) {
        return vouchers.get(position);
    }

    public void addItem(Voucher voucher) {
        vouchers.add(voucher);
        notifyItemInserted(vouchers.size() - 1);
    }

    /**
     * Insert and remove notify only the affected position, so other rows animate into place
     * instead of all being rebound; an out-of-range position throws from the list before any
     * notify.
     */
    public void insertItem(int position, Voucher voucher) {
        vouchers.add(position, voucher);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        vouchers.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so the list is all rows or all cards, never mixed.
        return rowLayout ? TYPE_ROW : TYPE_CARD;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ROW ? R.layout.product_row : R.layout.product_card;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Voucher voucher = vouchers.get(position);
        // The image path is resolved through the session. An empty result shows the placeholder
        // directly; otherwise Picasso shows the placeholder while loading and on failure.
        String image = session.resolveUrl(voucher.getImage());
        if (image.isEmpty())
            holder.icon.setImageResource(R.drawable.ic_product_placeholder);
        else
            Picasso.get().load(image).placeholder(R.drawable.ic_product_placeholder).error(R.drawable.ic_product_placeholder).into(holder.icon);
        holder.name.setText(voucher.getName());
        holder.price.setText(voucher.getPriceText());
        holder.provider.setText(voucher.getProviderName());
        // The provider is hidden outside favourite mode and also when its name is empty, so no
        // blank line is left.
        holder.provider.setVisibility(favoriteMode && !voucher.getProviderName().isEmpty() ? View.VISIBLE : View.GONE);
        // The label shows only when a listener is set and there is a description; otherwise both
        // its visibility and its listener are reset, since the holder may be recycled from an item
        // that had a label.
        if (labelListener != null && !voucher.getDescription().isEmpty()) {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setOnClickListener(v -> labelListener.onLabelClick(voucher));
        } else {
            holder.label.setVisibility(View.GONE);
            holder.label.setOnClickListener(null);
        }
        holder.itemView.setOnClickListener(v -> {
            // Positions are read at tap time, and a missing listener or NO_POSITION drops the tap.
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos != RecyclerView.NO_POSITION) itemListener.onItemClick(pos);
        });
        holder.buy.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos != RecyclerView.NO_POSITION) itemListener.onBuyClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView provider;
        final TextView price;
        final TextView label;
        final Button buy;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.product_icon);
            name = itemView.findViewById(R.id.product_name);
            provider = itemView.findViewById(R.id.product_provider);
            price = itemView.findViewById(R.id.product_price);
            label = itemView.findViewById(R.id.product_label);
            buy = itemView.findViewById(R.id.product_buy);
        }
    }
}
