/*
 * Shows the user's favourite vouchers: the ids are read from the local favorites table, then the
 * matching voucher details are fetched from the server ten at a time as the scroll view reaches
 * its bottom, and added to a ProductAdapter. voucherIds holds every stored id in table order and
 * loadedIds the ids of the page last requested, while currentPage, pageCount and loading gate the
 * scroll listener so only one page request runs at a time. Swiping a card removes it from the list
 * at once, but its table row is deleted only when the undo snackbar closes without Undo. onCreate
 * must call loadFavoriteIds before fetchNextPage, because fetchNextPage pages over voucherIds.
 */
package com.w38s;

import styles.LabelListener;

import adapters.ProductAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import checkout.ToastHelper;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import models.Voucher;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import utils.ApiClient;
import helpers.MenuHelper;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;
import utils.Toaster;
import utils.VoucherDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends ContactPickerActivity {
    ApiClient api;
    ProductAdapter adapter;
    RecyclerView recyclerView;
    BottomNavigationView bottomNav;
    /**
     * Every favourite id from the table, in query order; filled once by loadFavoriteIds and used
     * as the list that each page is cut from.
     */
    ArrayList voucherIds = new ArrayList();
    /**
     * Ids of the page most recently requested; its last element tells fetchNextPage where the next
     * page starts, and after a failed request it holds only the id just before the failed page, or
     * nothing.
     */
    ArrayList loadedIds = new ArrayList();
    /**
     * Voucher id whose row is deleted when the undo snackbar closes; 0 means nothing to delete,
     * which is how Undo cancels the delete.
     */
    int pendingRemovalId;
    int pageSize = 10;
    int currentPage = 1;
    /**
     * Number of pages, ceil(rows / pageSize), set in onCreate; the scroll listener loads no
     * further page once currentPage reaches it.
     */
    int pageCount = 0;
    ProgressBar progressBar;
    /**
     * True while a page request is in flight; the scroll listener starts no new request until a
     * callback sets it back to false.
     */
    boolean loading = false;
    GridLayoutManager gridManager;
    /**
     * How close to the end the last visible card must be: the next page loads when itemCount <=
     * lastVisible + prefetchThreshold.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0, lastVisibleItem = 0;

    /**
     * Lets a card be swiped left or right (dragging to reorder is off) to remove it through
     * showUndoSnackbar, and paints the uncovered area with the alert colour and a delete icon
     * while the card moves.
     */
    private void setupSwipeHelper() {
        ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position is what showUndoSnackbar uses to read and remove the item
                // from the adapter.
                showUndoSnackbar(viewHolder.getAdapterPosition(), viewHolder.itemView);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                RecyclerViewSwipeDecorator.Builder swipeBg = new RecyclerViewSwipeDecorator.Builder(activity, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                swipeBg.addBackgroundColor(ContextCompat.getColor(activity, R.color.bootstrap_brand_alert)).addActionIcon(R.drawable.ic_delete_white_24dp).create().decorate();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * After confirmation, every row of the favorites table is deleted and the activity restarts
     * itself with an empty "animation" extra, so the list is rebuilt from the now empty table;
     * Cancel does nothing.
     */
    private void showClearDialog() {
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.clear).setMessage(getString(R.string.warning2)).setNegativeButton(R.string.cancel, (dialog, which) -> {
        }).setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            // Closing the helper at the end of the block also closes the database it opened.
            try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(activity)) {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.delete("favorites", null, null);
                Toaster.make(activity, getString(R.string.done), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                startActivity(getIntent().putExtra("animation", ""));
                finish();
            }
        }).show();
    }

    /**
     * Appends the voucher_id of each favorites row to voucherIds, ordered by last_order ascending
     * and then by id descending. With no rows the loop does not run, so voucherIds stays empty.
     */
    private void loadFavoriteIds() {
        try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(activity)) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
            int count = cursor.getCount();
            cursor.moveToFirst(); // move to the first row
            for (int i = 0; i < count; i++) {
                int dbVoucherId = cursor.getInt(cursor.getColumnIndex("voucher_id"));
                voucherIds.add(dbVoucherId);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Requests the next pageSize vouchers after the last id of the previous page as one joined id
     * string, and appends the results to the adapter. Example with 25 ids: successive calls start
     * at indexes 0, 10 and 20, the third sending only indexes 20 to 24. The callbacks set loading
     * back to false, show the bottom bar again and hide the progress bar; on the first page they
     * also stop and hide the loading shimmer.
     */
    private void fetchNextPage() {
        // With no favourites nothing is sent, so neither callback runs.
        if (voucherIds.isEmpty()) {
            return;
        }

        int startIndex = 0;
        if (!loadedIds.isEmpty()) {
            // indexOf finds the previous page's last id, so the new page starts right after it;
            // loadedIds is then emptied to collect the new page.
            startIndex = voucherIds.indexOf(loadedIds.get(loadedIds.size() - 1)) + 1;
            loadedIds.clear();
        }

        int voucherSize = voucherIds.size();
        StringBuilder voucherBuilder = new StringBuilder();
        for (int i = startIndex; i < startIndex + pageSize; i++) {
            if (i < voucherSize) {
                if (loadedIds.size() >= pageSize) {
                    break;
                }

                loadedIds.add(voucherIds.get(i));
                // Every id gets a comma in front of it, so the string begins with a comma, for
                // example ",12,7,30".
                voucherBuilder.append(",").append(voucherIds.get(i));
            }
        }

        Map<String, Object> params = prefs.getRequestParams();
        params.put("requests[vouchers_by_id][id]", voucherBuilder.toString());

        api.post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                ToastHelper.show(activity, error, false);
                // The failed page is rolled back, so the next scroll asks for the same ids again.
                int failedStart = voucherIds.indexOf(loadedIds.get(0));
                loadedIds.clear();
                // Example: a failed page at indexes 10 to 19 leaves loadedIds holding
                // voucherIds[9], so the next call starts at 10 again; a failed first page leaves
                // loadedIds empty, so the next call starts at 0.
                if (failedStart > 0) loadedIds.add(voucherIds.get(failedStart - 1));
                // Going back one page lets the scroll listener's currentPage < pageCount check ask
                // for the same page again.
                currentPage--;
                loading = false;
                // The bottom bar, moved out of view when the load started, slides back in.
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String data) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonResponse = new JSONObject(data);
                    // Both the outer response and its vouchers_by_id part must report success,
                    // otherwise their message is shown and nothing is added. Unlike onError, these
                    // paths keep the page counted as loaded, so the next load starts after it.
                    if (jsonResponse.getBoolean("success")) {
                        if (jsonResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray vouchersJsonArray = jsonResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptionMap = new HashMap<>();
                            for (int i = 0; i < vouchersJsonArray.length(); i++) {
                                JSONObject voucherJson = vouchersJsonArray.getJSONObject(i);
                                if (!loadedIds.contains(voucherJson.getInt("id"))) {
                                    try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(activity)) {
                                        SQLiteDatabase database = dbHelper.getWritableDatabase();
                                        database.delete("favorites", "voucher_id=" + voucherJson.getInt("id"), null);
                                    }
                                }
                                // Descriptions are collected with the voucher id as a string key
                                // and saved in one call after the loop, only when at least one
                                // result had one.
                                if (voucherJson.has("description")) {
                                    descriptionMap.put(String.valueOf(voucherJson.getInt("id")), voucherJson.getString("description"));
                                }
                                Voucher voucherModel = Voucher.fromJson(activity, voucherJson);
                                adapter.addItem(voucherModel);
                            }
                            if (!descriptionMap.isEmpty()) {
                                prefs.saveDescriptions(descriptionMap);
                            }
                        } else {
                            ToastHelper.show(activity, jsonResponse.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        ToastHelper.show(activity, jsonResponse.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    String message = exception.getMessage();
                    Objects.requireNonNull(message);
                    ToastHelper.show(activity, message, false);
                }
                // Reached after every outcome here, including a parse error, so loading is cleared
                // and another page can be requested.
                loading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the swiped card from the adapter at once and shows an undo snackbar. When the
     * snackbar closes without Undo, the voucher's favorites row is deleted and, if the table is
     * then empty, the no-items message appears. The bottom bar moves down while the snackbar is on
     * screen and comes back when it closes.
     */
    private void showUndoSnackbar(int position, View itemView) {
        Voucher product = adapter.getItem(position);
        // delete item
        adapter.removeItem(position);
        // show undo bar
        Snackbar undoBar = Snackbar.make(itemView, R.string.item_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, view -> {
                    // Zeroing the pending id before the snackbar closes makes onDismissed skip the
                    // delete; the voucher goes back into its old position.
                    pendingRemovalId = 0;
                    adapter.insertItem(position, product);
                });

        undoBar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // do actual delete
                if (pendingRemovalId != 0) {
                    // The id deleted here is the one recorded in onShown; it is 0 only if Undo was
                    // pressed.
                    try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(activity)) {
                        SQLiteDatabase database = dbHelper.getWritableDatabase();
                        database.delete("favorites", "voucher_id=" + pendingRemovalId, null);
                        if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) {
                            findViewById(R.id.noItem).setVisibility(View.VISIBLE);
                        }
                    }
                }
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                // The id to delete is recorded when the bar appears and read back in onDismissed.
                pendingRemovalId = product.getId();
                bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
            }
        });
        undoBar.setActionTextColor(Color.YELLOW);
        undoBar.show();
    }

    public void menuClickListener(MenuItem item) {
        MenuHelper.onMenuItemClick(this, item);
    }

    /**
     * Without a stored username or token, the activity closes and opens the login screen instead.
     * Otherwise it sets up the toolbar, the bottom bar, the list and its paging, loads the first
     * page, and in a separate request fetches the bottom menu layout to refresh its cached copy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fav);

        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back leaves the screen with no transition animation.
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            // create the api handler object
            api = new ApiClient(this);

            // turn off the animation while create the activity
            overridePendingTransition(0, 0);

            // get the toolbar from the layout
            Toolbar toolbar = findViewById(R.id.toolbar3);
            setSupportActionBar(toolbar);

            long dbCount;
            try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(activity)) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                dbCount = DatabaseUtils.queryNumEntries(database, "favorites");
            }
            // Example: 25 rows give ceil(25 / 10) = 3 pages; 0 rows give 0, so the scroll listener
            // never loads more.
            pageCount = (int) Math.ceil((double) dbCount / pageSize);
            // display a message if the list is empty
            if (dbCount == 0) {
                findViewById(R.id.noItem).setVisibility(View.VISIBLE);
                findViewById(R.id.scrollView1).setVisibility(View.GONE);
            }
            // get the bottom navigation from the layout
            bottomNav = findViewById(R.id.nav_view1);
            // With hide_bottom_menu set, the bar is hidden and the toolbar gets an up arrow that
            // triggers Back.
            if ((boolean) prefs.getConfig("hide_bottom_menu", false)) {
                // set the back button at the top
                toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                bottomNav.setVisibility(View.GONE);
            } else {
                Menu bottomMenu = bottomNav.getMenu();
                MenuItem item = bottomMenu.findItem(R.id.navigation_notifications);
                // The navigation_notifications entry is marked as the current screen.
                item.setChecked(true);
                // if is set custom bottom menu
                if (prefs.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        MenuHelper.applyBottomMenu(activity, bottomNav, new JSONObject(prefs.getPrefs().getString("custom_bottom_menu", "{}")));
                    } catch (JSONException exception) {
                    }
                }
                // iterate over menu item for custom font
                for (int i = 0; i < bottomMenu.size(); i++) {
                    MenuItem menuItem = bottomMenu.getItem(i);
                    applyFontToMenuItem(menuItem);
                }
            }
            progressBar = findViewById(R.id.progressBar);
            SwipeRefreshLayout swipeRL = findViewById(R.id.refresh3);
            // Pull to refresh restarts the activity, which reloads the ids and the first page from
            // scratch.
            swipeRL.setOnRefreshListener(() -> {
                startActivity(getIntent().putExtra("animation", ""));
                finish();
            });
            NestedScrollView recyclerViewParent = findViewById(R.id.scrollView1);
            // add RecyclerView to the view list
            recyclerView = findViewById(R.id.rv_fav);
            // create the list view manager
            gridManager = prefs.createLayoutManager(prefs.isRowLayout());
            // bind the list with the manager
            recyclerView.setLayoutManager(gridManager);
            // enable animation
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // add the adapter to the view
            adapter = new ProductAdapter(this);
            adapter.setFavoriteMode(true);
            // add label listener to the adapter
            adapter.setLabelListener(new LabelListener(this));
            // add listener to the adapter
            adapter.setItemListener(new ProductListener(this));
            // bind the adapter with the list
            recyclerView.setAdapter(adapter);
            // set up gesture for swipe
            setupSwipeHelper();
            recyclerViewParent.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // The bottom is reached when scrollY equals the content height minus the scroll
                // view's own height; no load is tried anywhere else.
                View view = scrollView.getChildAt(0);
                // bottom
                if (scrollY == view.getMeasuredHeight() - scrollView.getMeasuredHeight()) {
                    // Example: 10 cards with the last visible at index 9 give 10 <= 9 + 1, so page
                    // 2 loads if pageCount is at least 2. currentPage is raised before
                    // fetchNextPage, so its callbacks see page 2 and skip the first-page shimmer
                    // handling.
                    totalItemCount = gridManager.getItemCount();
                    lastVisibleItem = gridManager.findLastVisibleItemPosition();
                    if (currentPage < pageCount && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold)) {
                        loading = true;
                        currentPage++;
                        fetchNextPage();
                        progressBar.setVisibility(View.VISIBLE);
                        // hide the navigation bar
                        bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
                    }
                }
            });
            // load the data from db (only ids are to be loaded)
            loadFavoriteIds();
            // fetch the first page of data; no scroll asks for another until it has arrived
            loading = true;
            fetchNextPage();
            // fetch extra info
            Map<String, Object> params = prefs.getRequestParams();
            // This separate request asks only for the bottom_menu data.
            params.put("requests[1]", "bottom_menu");
            // send the request to server
            api.post(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String error) {
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // continue only success
                        if (resultJson.getBoolean("success")) {
                            // A successful bottom_menu result is cached and applied; an
                            // unsuccessful or missing one clears the cache, so the next start
                            // skips the cached menu. Network and parse errors leave the cache
                            // unchanged.
                            if (resultJson.has("bottom_menu") && resultJson.getJSONObject("bottom_menu").getBoolean("success")) {
                                JSONObject menuJson = resultJson.getJSONObject("bottom_menu").getJSONObject("results");
                                // update the  cache
                                prefs.getPrefs().edit()
                                        .putString("custom_bottom_menu", menuJson.toString())
                                        .apply();
                                // update the menu view
                                MenuHelper.applyBottomMenu(activity, bottomNav, menuJson);
                            } else {
                                // clean cache
                                prefs.getPrefs().edit()
                                        .remove("custom_bottom_menu")
                                        .apply();
                            }
                        }
                    } catch (JSONException ignored) {
                        // ignore
                    }
                }
            });
        }
    }

    /**
     * Adds the layout switch entries to the overflow menu when the switch is enabled, plus an
     * entry that opens the clear dialog. The two layout entries toggle each other, so only the one
     * for the layout not in use is visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (prefs.isLayoutSwitchEnabled()) {
            MenuItem itemList = menu.add(getString(R.string.listItemView));
            itemList.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem itemCard = menu.add(getString(R.string.cardItemView));
            itemCard.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            // Choosing itemList turns row layout on, saves it, and gives the list a new layout
            // manager; gridManager is replaced too, so the scroll listener reads item counts from
            // the new one.
            itemList.setOnMenuItemClickListener(item -> {
                itemList.setVisible(false);
                itemCard.setVisible(true);
                // update the preferences
                prefs.setRowLayout(true);
                Toaster.make(activity, getString(R.string.cardItemViewText), Toast.LENGTH_SHORT, Toaster.INFO).show();
                gridManager = prefs.createLayoutManager(true);
                recyclerView.setLayoutManager(gridManager);
                adapter.setRowLayout(true);
                return true;
            });
            // Choosing itemCard does the reverse and turns row layout off.
            itemCard.setOnMenuItemClickListener(item -> {
                itemCard.setVisible(false);
                itemList.setVisible(true);
                // update the preferences
                prefs.setRowLayout(false);
                Toaster.make(activity, getString(R.string.listItemViewText), Toast.LENGTH_SHORT, Toaster.INFO).show();
                gridManager = prefs.createLayoutManager(false);
                recyclerView.setLayoutManager(gridManager);
                adapter.setRowLayout(false);
                return true;
            });

            if (prefs.isRowLayout()) {
                itemList.setVisible(false);
            } else {
                itemCard.setVisible(false);
            }
        }
        // The clear entry is added whether or not the layout switch is enabled.
        MenuItem menuItem = menu.add(getString(R.string.clear));
        menuItem.setOnMenuItemClickListener(item -> {
            showClearDialog();
            return true;
        });
        return true;
    }
}
