/*
 * Shows ContactItem rows and narrows them with a Filter as the user types. The adapter keeps the
 * full list and the list currently shown; getItemCount and onBindViewHolder read only the shown
 * one. The filter builds a new shown list from the full one and swaps it in. A click reports the
 * position in the shown list together with its contact.
 */
package adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import core.ContactItem;

import java.util.ArrayList;
import java.util.Locale;

/** Lists device contacts (name, number, photo) and filters them by name or number as the user types. */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> implements Filterable {

    public interface OnContactClickListener {
        void onContactClick(int position, ContactItem contact);
    }

    private final ArrayList<ContactItem> allContacts;
    /**
     * Starts as the same list that was passed in, and is then replaced by each filter result; this
     * class never edits either list in place.
     */
    private ArrayList<ContactItem> shownContacts;
    private final OnContactClickListener listener;

    public ContactListAdapter(ArrayList<ContactItem> contacts, OnContactClickListener listener) {
        this.allContacts = contacts;
        this.shownContacts = contacts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactItem contact = shownContacts.get(position);
        holder.name.setText(contact.getName());
        holder.phone.setText(contact.getPhone());
        // A contact with a non-empty photo URI gets that image; null or empty falls back to the
        // default icon, which also resets a recycled row that showed another contact's photo.
        if (contact.getPhoto() != null && !contact.getPhoto().isEmpty())
            holder.photo.setImageURI(Uri.parse(contact.getPhoto()));
        else
            holder.photo.setImageResource(R.drawable.ic_contact_24dp);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, not captured at bind time, so it stays right
            // after the list changes; NO_POSITION means the row is being removed and the click is
            // ignored.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onContactClick(pos, shownContacts.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return shownContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint acts as an empty query, and an empty query keeps every
                // contact, which restores the full list. Example: " Ann " becomes "ann" and
                // matches the name "Joanna".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                ArrayList<ContactItem> found = new ArrayList<>();
                for (ContactItem contact : allContacts) {
                    String name = contact.getName() == null ? "" : contact.getName().toLowerCase(Locale.getDefault());
                    // Only the name is lower-cased; the number is matched as stored, so query
                    // "234" matches "0812345".
                    String phone = contact.getPhone() == null ? "" : contact.getPhone();
                    if (query.isEmpty() || name.contains(query) || phone.contains(query)) found.add(contact);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering on a worker thread and this method on the UI
                // thread; every row is rebound because the whole list may differ.
                shownContacts = (ArrayList<ContactItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView phone;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.contact_photo);
            name = itemView.findViewById(R.id.contact_name);
            phone = itemView.findViewById(R.id.contact_phone);
        }
    }
}
