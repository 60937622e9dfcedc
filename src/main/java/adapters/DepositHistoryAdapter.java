/*
 * Binds each DepositHistory from an append-only list to a row showing its title, amount, status
 * and date as ready-made strings. A tap on a row starts DepositDetailsActivity for that entry.
 */
package adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.DepositDetailsActivity;
import com.w38s.R;

import java.util.ArrayList;

import models.DepositHistoryMapper.DepositHistory;

/** Lists the user's past top-ups; a tap opens the top-up's details. */
public class DepositHistoryAdapter extends RecyclerView.Adapter<DepositHistoryAdapter.ViewHolder> {

    private final ArrayList<DepositHistory> items = new ArrayList<>();

    public void addItem(DepositHistory item) {
        items.add(item);
        // Notifies only the inserted row, so earlier rows keep their bindings.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_history_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DepositHistory item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.amount.setText(item.getAmount());
        holder.status.setText(item.getStatus());
        holder.date.setText(item.getDate());
        // The item is captured at bind time, and only its id is passed on, as the "id" extra.
        // Rebinding a recycled holder replaces this listener, so a tap always opens the item the
        // row now shows.
        holder.itemView.setOnClickListener(v -> v.getContext().startActivity(
                new Intent(v.getContext(), DepositDetailsActivity.class).putExtra("id", item.getId())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView amount;
        final TextView status;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.deposit_title);
            amount = itemView.findViewById(R.id.deposit_amount);
            status = itemView.findViewById(R.id.deposit_status);
            date = itemView.findViewById(R.id.deposit_date);
        }
    }
}
