/*
 * Binds saved ShippingAddress entries from the given list to address_row views and turns a tap
 * into the next checkout step. A click writes the address into the owning PurchaseFlow, closes the
 * flow's bottom sheet and asks that flow for shipping costs.
 */
package checkout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import data.ShippingAddress;

import java.util.ArrayList;

/**
 * Lists the saved shipping addresses. Tapping a row stores the address in the
 * flow, closes the sheet and requests the shipping costs for it.
 */
class AddressAdapter extends RecyclerView.Adapter
{
    /**
     * Flow whose shippingAddress, bottomSheet and requestShippingCosts the row click uses.
     */
    final PurchaseFlow flow;

    final ArrayList addresses;

    AddressAdapter(final PurchaseFlow flow, final ArrayList addresses)
    {
        this.flow = flow;
        this.addresses = addresses;
    }

    @Override
    public PurchaseFlow.AddressViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View itemView = layoutInflater.inflate(R.layout.address_row, parent, false);
        return new PurchaseFlow.AddressViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindAddress((PurchaseFlow.AddressViewHolder) holder, position);
    }

    public void bindAddress(final PurchaseFlow.AddressViewHolder holder, final int position)
    {
        final ShippingAddress sa = (ShippingAddress) this.addresses.get(position);
        // The parent view of a row is visible only at position 0 and hidden on every later row.
        if (position == 0)
        {
            holder.rootView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.rootView.setVisibility(View.GONE);
        }
        holder.nameView.setText(sa.getName());
        holder.phoneView.setText(sa.getPhone());
        // Joins the parts as address, city, province and postal code; for example address "A 1",
        // city "X", province "Y" and code "123" give "A 1, X, Y 123".
        final String fullAddress = sa.getAddress() + ", " + sa.getCity() + ", " + sa.getProvince() + " " + sa.getPostalCode();
        holder.addressView.setText(fullAddress);
        holder.itemView.setOnClickListener(v ->
        {
            // Order matters: requestShippingCosts reads flow.shippingAddress, so the address is
            // stored before that call.
            this.flow.shippingAddress = sa;
            this.flow.bottomSheet.dismiss();
            this.flow.requestShippingCosts();
        });
    }

    @Override
    public int getItemCount()
    {
        return this.addresses.size();
    }
}
