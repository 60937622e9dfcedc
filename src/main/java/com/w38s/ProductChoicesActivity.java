/*
 * Lists the vouchers whose IDs arrive in the "product" intent extra, loading them from the "get"
 * API in pages of pageSize and appending each result to ProductAdapter. The first page is
 * requested in onCreate. Later pages are requested when the NestedScrollView reaches its bottom;
 * currentPage, lastLoadedIndex and loading track progress between the scroll listener and the
 * network callbacks, and the loading flag keeps requests from overlapping. A shimmer placeholder
 * covers only the first page, and a progress bar covers the later ones. Pull-to-refresh restarts
 * the activity, and the options menu can switch the grid between row and grid layouts.
 */
package com.w38s;

import adapters.ProductAdapter;

import checkout.ToastHelper;

import models.Voucher;

import utils.ApiClient;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {
    ApiClient apiClient;
    ProductAdapter productAdapter;
    /**
     * Number of IDs placed in the most recent request; onError subtracts it from lastLoadedIndex
     * so the same IDs are requested again.
     */
    int batchCount = 0;
    List voucherIds;
    /**
     * Index in voucherIds of the last ID already requested. The value 0 is read as "nothing
     * requested yet" by loadVouchers.
     */
    int lastLoadedIndex = 0;
    int pageSize = 10;
    /**
     * Starts at 1 because the request made in onCreate is the first page.
     */
    int currentPage = 1;
    /**
     * Total number of pages, for example 23 IDs with pageSize 10 give ceil(2.3) = 3.
     */
    int pageCount = 0;
    /**
     * True while a page request is in flight; the scroll listener will not start another until a
     * callback clears it.
     */
    boolean loading = false;
    /**
     * A page is fetched once the last visible position is within this many items of the adapter's
     * end.
     */
    int prefetchThreshold = 1;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    /**
     * Builds one comma-joined ID list of up to pageSize entries, starting after lastLoadedIndex,
     * and posts it as "requests[vouchers_by_id][id]". Results are appended to the adapter in
     * server order.
     */
    private void loadVouchers() {
        batchCount = 0;
        if (voucherIds.isEmpty()) return;

        // Trace for 23 IDs: the first call covers 0..9 and leaves lastLoadedIndex at 9, the second
        // covers 10..19, and the third covers 20..22 and stops at the size check. After a failed
        // first page, 9 - 10 = -1 makes start fall back to 0.
        int start = lastLoadedIndex > 0 ? lastLoadedIndex + 1 : 0;
        int maxIndex = voucherIds.size();
        StringBuilder idBuilder = new StringBuilder();

        for (int i = start; i < start + pageSize; i++) {
            if (i >= maxIndex || batchCount >= pageSize) break;
            batchCount++;
            lastLoadedIndex = i;
            // Every ID is preceded by a comma, so three IDs give ",a,b,c".
            idBuilder.append(",").append(voucherIds.get(i));
        }

        Map params = prefs.getRequestParams();
        params.put("requests[vouchers_by_id][id]", idBuilder.toString());

        apiClient.post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onError(String message) {
                // Rolls back the batch and the page counter so the next scroll to the bottom
                // requests the same IDs. For example, a failed second page turns 19 into 9, and
                // the retry starts at 10.
                lastLoadedIndex -= batchCount;
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer_frame_layout);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                currentPage--;
                ToastHelper.show(activity, message, false);
                loading = false;
                findViewById(R.id.progress).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {

                        // The reply nests its result: a top-level success flag, then
                        // vouchers_by_id with its own success flag and a results array.
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {

                            JSONArray products = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map descriptions = new HashMap<>();
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject voucherJson = products.getJSONObject(i);
                                // Descriptions are keyed by the voucher id as a string and are
                                // saved through prefs only when at least one entry has one.
                                if (voucherJson.has("description"))
                                    descriptions.put(String.valueOf(voucherJson.getInt("id")), voucherJson.getString("description"));
                                Voucher voucher = Voucher.fromJson(activity, voucherJson);
                                productAdapter.addItem(voucher);
                            }
                            if (!descriptions.isEmpty()) prefs.saveDescriptions(descriptions);

                        } else
                            ToastHelper.show(activity, json.getJSONObject("vouchers_by_id").getString("message"), false);
                    } else
                        ToastHelper.show(activity, json.getString("message"), false);

                } catch (JSONException e) {
                    ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                }

                // Cleared after every parsed outcome, including server-side failures, so scrolling
                // can ask for the next page again.
                loading = false;

                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer_frame_layout);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; without them the screen closes before inflating its layout.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_product_choices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String product = getIntent().getStringExtra("product");
        // Expects a bracketed list separated by ", ", so "[12, 34, 56]" becomes the IDs "12", "34"
        // and "56". The resulting list is fixed-size.
        voucherIds = Arrays.asList(product.substring(1, product.length() - 1).split(", "));

        pageCount = (int) Math.ceil((double) voucherIds.size() / pageSize);

        apiClient = new ApiClient(this);

        // Retrieve the SwipeRefreshLayout instance
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.fragment_products_swipe_refresh_layout);
        // Setup refresh listener which triggers new data loading

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Refreshing relaunches the activity with its own intent and closes the current one,
            // which resets all paging state.
            startActivity(getIntent());
            finish();
        });

        NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = prefs.createLayoutManager(prefs.isRowLayout());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductAdapter(this);
        productAdapter.setItemListener(new ProductItemListener(this));
        recyclerView.setAdapter(productAdapter);

        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // True only when the scroll offset equals the content height minus the viewport
            // height, meaning the view is scrolled fully to the bottom.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Loads more only if pages remain, no request is pending, and the last visible
                // item is near the end, for example 10 items with the last visible at 9 and
                // threshold 1.
                if (currentPage < pageCount && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                    loading = true;
                    currentPage++;
                    ProgressBar progressBar = findViewById(R.id.progress);
                    progressBar.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the progress bar has been laid out, keeping
                    // the spinner in view under the list.
                    progressBar.post(() -> nestedScrollView.fullScroll(View.FOCUS_DOWN));
                    loadVouchers();
                }

            }

        });

        // The first page, already counted by the initial value of currentPage.
        loadVouchers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added only when layout switching is enabled; exactly one is visible at a
        // time, and clicking either one swaps them.
        if (prefs.isLayoutSwitchEnabled()) {
            MenuItem showAsRow = menu.add(getString(R.string.view_as_row));
            showAsRow.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem showAsGrid = menu.add(getString(R.string.view_as_grid));
            showAsGrid.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            if (prefs.isRowLayout()) showAsRow.setVisible(false);
            else showAsGrid.setVisible(false);

            showAsRow.setOnMenuItemClickListener(menuItem -> {
                prefs.setRowLayout(true);
                // The field is replaced too, because the scroll listener reads layoutManager when
                // it decides whether to load more.
                layoutManager = prefs.createLayoutManager(true);
                recyclerView.setLayoutManager(layoutManager);
                productAdapter.setRowLayout(true);
                showAsGrid.setVisible(true);
                showAsRow.setVisible(false);
                return true;
            });

            showAsGrid.setOnMenuItemClickListener(menuItem -> {
                prefs.setRowLayout(false);
                layoutManager = prefs.createLayoutManager(false);
                recyclerView.setLayoutManager(layoutManager);
                productAdapter.setRowLayout(false);
                showAsGrid.setVisible(false);
                showAsRow.setVisible(true);
                return true;
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

}
