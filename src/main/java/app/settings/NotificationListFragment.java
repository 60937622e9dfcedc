/*
 * Loads notifications of the type given in its arguments from the API, one page per request, and
 * appends them to a list that the inner adapter reads directly. Paging state is page, the pages
 * loaded so far, and pages, the last page the server reported; loading stops requests from
 * overlapping. The first page is requested when the view is created, and later pages whenever the
 * list can no longer scroll down. A tap on an item opens it in a dialog.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.R;

import core.Session;

import utils.ApiClient;
import utils.Toaster;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the notifications screen: the user's notifications of one type (0 transactions,
 * 1 info, 2 all) from the server, a page at a time as the list is scrolled to its end.
 */
public class NotificationListFragment extends Fragment {

    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final NotificationAdapter adapter = new NotificationAdapter();
    /**
     * The number of pages already loaded; the next request asks for page + 1.
     */
    private int page = 0;
    /**
     * Starts at 1 so the first call can load. It is set from each reply, or lowered to page on a
     * refused or unreadable reply, which stops loading. Example: after page 3 of 3, page equals
     * pages and loadPage returns at once.
     */
    private int pages = 1;
    private boolean loading = false;
    private TextView emptyView;
    private ProgressBar progressBar;

    public static NotificationListFragment newInstance(int type) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        emptyView = view.findViewById(R.id.notif_empty);
        progressBar = view.findViewById(R.id.notif_progress);
        RecyclerView list = view.findViewById(R.id.notif_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // This fires on every scroll event at the bottom, often several times; the guard
                // in loadPage turns those into at most one request at a time.
                if (!recyclerView.canScrollVertically(1)) loadPage();
            }
        });
        // The fragment object can outlive its view, so the state is reset before each new view,
        // which then reloads from the first page into an empty list.
        page = 0;
        pages = 1;
        loading = false;
        items.clear();
        loadPage();
        return view;
    }

    private void loadPage() {
        // Returns while a request is in flight or once every known page is loaded.
        if (loading || page >= pages) return;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        Session session = Session.getInstance(requireContext());
        // Starts from the session's common request parameters and adds the type and the one-based
        // page number.
        Map<String, String> params = session.getRequestParams();
        params.put("requests[notifications][type]", String.valueOf(requireArguments().getInt("type")));
        params.put("requests[notifications][page]", String.valueOf(page + 1));
        new ApiClient(requireContext()).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // The view may be gone when the reply arrives. In that case no views are touched,
                // and loading stays true until onCreateView resets it.
                if (getView() == null) return;
                loading = false;
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject reply = new JSONObject(body);
                    // a refused call (such as a stale token) answers without the section
                    JSONObject notifications = reply.has("notifications") ? reply.getJSONObject("notifications") : reply;
                    if (notifications.getBoolean("success")) {
                        JSONArray results = notifications.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) items.add(results.getJSONObject(i));
                        // The page advances only on success. If the reply has no "pages", pages
                        // falls back to the new page, which ends paging. Example: a first reply
                        // with "pages": 4 leaves page 1 of 4.
                        page++;
                        pages = notifications.optInt("pages", page);
                        // The whole list is refreshed because the appended rows are not counted
                        // separately.
                        adapter.notifyDataSetChanged();
                    } else {
                        // A refused reply ends paging for this view, so further scrolling does not
                        // repeat the failed request.
                        pages = page;
                        Toaster.make(getContext(), notifications.optString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    pages = page;
                    Toaster.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
                // The empty view shows only when nothing has been loaded, so a failed later page
                // keeps the rows already shown.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                if (getView() == null) return;
                // A transport error leaves pages unchanged, so the next scroll to the bottom tries
                // the same page again.
                loading = false;
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                Toaster.make(getContext(), message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    private void showNotification(JSONObject item) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(item.optString("title"))
                .setMessage(item.optString("message"))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView message;
            final TextView date;
            final View unread;

            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.notif_title);
                message = view.findViewById(R.id.notif_message);
                date = view.findViewById(R.id.notif_date);
                unread = view.findViewById(R.id.notif_unread);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            JSONObject item = items.get(position);
            holder.title.setText(item.optString("title"));
            holder.message.setText(item.optString("message"));
            holder.date.setText(item.optString("date"));
            // Items whose "read" is false or missing get the unread marker; INVISIBLE keeps its
            // space in the row.
            holder.unread.setVisibility(item.optBoolean("read") ? View.INVISIBLE : View.VISIBLE);
            // The item bound here is captured, so a recycled holder always opens the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> showNotification(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
