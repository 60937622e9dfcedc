/*
 * Binds Courier entries to courier_row views inside the dialog PurchaseFlow opens after a
 * shipping-cost reply. A tap closes that dialog, writes the courier into the flow and calls
 * restartFlow. The next flow then has both courier and shipping address, so its show() passes the
 * address picker and moves on toward the confirmation sheet.
 */
package checkout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import data.Courier;

import java.util.ArrayList;

/**
 * Lists the couriers returned for the chosen shipping address. Tapping a row
 * closes the courier dialog, stores the courier in the flow and restarts it.
 */
class CourierAdapter extends RecyclerView.Adapter
{
    final PurchaseFlow flow;

    final ArrayList couriers;

    CourierAdapter(final PurchaseFlow flow, final ArrayList couriers)
    {
        this.flow = flow;
        this.couriers = couriers;
    }

    @Override
    public PurchaseFlow.CourierViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final LayoutInflater layoutInflater = LayoutInflater.from(this.flow.activity);
        final View itemView = layoutInflater.inflate(R.layout.courier_row, parent, false);
        return new PurchaseFlow.CourierViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindCourier((PurchaseFlow.CourierViewHolder) holder, position);
    }

    public void bindCourier(final PurchaseFlow.CourierViewHolder holder, final int position)
    {
        // Only the first row shows its parent view; all later rows hide it.
        if (position == 0)
        {
            holder.rootView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.rootView.setVisibility(View.GONE);
        }
        holder.nameView.setText(((Courier) this.couriers.get(position)).getName());
        holder.etaView.setText(((Courier) this.couriers.get(position)).getEtd());
        holder.priceView.setText(((Courier) this.couriers.get(position)).getCostText());
        holder.itemView.setOnClickListener(v ->
        {
            this.flow.dialog.dismiss();
            // The courier must be stored before restartFlow, which copies it into the next flow.
            this.flow.courier = (Courier) this.couriers.get(position);
            this.flow.restartFlow();
        });
    }

    @Override
    public int getItemCount()
    {
        return couriers.size();
    }
}
