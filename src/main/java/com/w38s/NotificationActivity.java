/*
 * Shows the user's notifications in three tabs and offers two bulk actions from the options menu:
 * mark everything read, or delete either the read ones or all of them. Each tab is a
 * NotificationListFragment created with a numeric category. Both bulk actions post the common
 * request parameters to the server behind a loading dialog that cannot be cancelled. On success
 * they restart this activity with its own intent and finish the current instance, so every tab
 * reloads from the server. The field filter carries the delete choice from the dialog's radio list
 * to its confirm button.
 */
package com.w38s;

import adapter.TabAdapter;

import app.settings.NotificationListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import checkout.ToastHelper;

import dialogs.LoadingDialog;

import utils.ApiClient;
import utils.Toaster;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

  /**
   * Deletion scope sent as the "type" parameter, either "already_read" or "all"; written by the
   * radio list and read when the confirm button is pressed.
   */
  String filter;

  private void showDeleteDialog() {
    // Reset on every opening so the value matches item 0, which the dialog preselects; otherwise a
    // choice left over from an earlier opening would be sent while the first option appears
    // checked.
    filter = "already_read";
    final String[] items = {getString(R.string.delete_already_read), getString(R.string.delete_all)};

    new MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.delete_notifications)
        .setSingleChoiceItems(items, 0, (dialog, which) -> filter = which == 0 ? "already_read" : "all")
        .setCancelable(false)
        .setNegativeButton(R.string.cancel, (dialog, which) -> {
        })
        .setPositiveButton(R.string.confirm, (dialog, which) -> deleteNotifications(filter))
        .show();
  }

  /**
   * Sends the chosen scope to "delete-notifications". The loading dialog is dismissed first in
   * both callbacks, so the screen is never left blocked. Server failures and malformed replies are
   * both reported through ToastHelper.
   */
  private void deleteNotifications(String type) {
    Map map;
    LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
        .setMessage(getString(R.string.loading))
        .setCancelable(false)
        .build();
    progressDialog.show();
    // Starts from the shared request parameters and adds only the scope.
    map = prefs.getRequestParams();
    map.put("type", type);
    ApiClient apiClient = new ApiClient(this);
    apiClient.post(prefs.getApiUrl("delete-notifications"), map, new ApiClient.ApiCallback() {

      @Override
      public void onError(String message) {
        progressDialog.dismiss();
        ToastHelper.show(activity, message, false);
      }

      @Override
      public void onSuccess(String response) {
        progressDialog.dismiss();
        try {
          JSONObject responseObj = new JSONObject(response);
          if (responseObj.getBoolean("success")) {
            Toaster.make(activity, getString(R.string.notif_deleted), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
            // Relaunching with the same intent and then finishing rebuilds all three tabs, so the
            // deleted items disappear.
            startActivity(getIntent());
            finish();
          } else ToastHelper.show(activity, responseObj.getString("message"), false);

        } catch (JSONException e) {
          // A malformed reply surfaces the parser's message; Objects.requireNonNull throws if that
          // message is null.
          ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
        }
      }
    });

  }

  /**
   * Same request and response flow as deleteNotifications, but it calls
   * "notifications-mark-as-read" and adds nothing to the shared parameters.
   */
  private void markAllAsRead() {
    Map map;
    LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
        .setMessage(getString(R.string.loading))
        .setCancelable(false)
        .build();
    progressDialog.show();
    map = prefs.getRequestParams();
    ApiClient apiClient = new ApiClient(this);
    apiClient.post(prefs.getApiUrl("notifications-mark-as-read"), map, new ApiClient.ApiCallback() {

      @Override
      public void onError(String message) {
        progressDialog.dismiss();
        ToastHelper.show(activity, message, false);
      }

      @Override
      public void onSuccess(String response) {
        progressDialog.dismiss();
        try {
          JSONObject responseObj = new JSONObject(response);
          if (responseObj.getBoolean("success")) {
            Toaster.make(activity, getString(R.string.notif_marked_read), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
            startActivity(getIntent());
            finish();
          } else ToastHelper.show(activity, responseObj.getString("message"), false);

        } catch (JSONException e) {
          ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
        }
      }
    });

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ViewPager2 pager = findViewById(R.id.view_pager);
    TabLayout tabs = findViewById(R.id.tabs);

    TabAdapter adapter = new TabAdapter(this);
    // Tab position and fragment argument differ: position 0 uses category 2 ("all"), position 1
    // uses 0 and position 2 uses 1.
    adapter.addFragment(NotificationListFragment.newInstance(2), getString(R.string.notif_tab_all));
    adapter.addFragment(NotificationListFragment.newInstance(0), getString(R.string.notif_tab_transaction));
    adapter.addFragment(NotificationListFragment.newInstance(1), getString(R.string.notif_tab_info));

    // Keeps one neighbouring page alive on each side, so switching to an adjacent tab does not
    // recreate its list.
    pager.setOffscreenPageLimit(1);
    pager.setAdapter(adapter);

    // Labels each tab with the title registered for that position in the adapter, then applies the
    // custom tab layout.
    new TabLayoutMediator(tabs, pager, (tab, position) -> {
      tab.setText(adapter.getTitle(position));
      tab.setCustomView(R.layout.tab_title);
    }).attach();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_notification, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Both handled items return true to consume the click; any other item, such as the Up arrow,
    // goes to the base class.
    if (item.getItemId() == R.id.action_menu_item_mark_all_as_read) {
      markAllAsRead();
      return true;
    } else if (item.getItemId() == R.id.action_menu_item_trash_notifications) {
      showDeleteDialog();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

}
