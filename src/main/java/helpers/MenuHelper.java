/*
 * Drives the bottom navigation from server JSON and routes its taps. applyBottomMenu hides every
 * item, then shows and relabels only the items the server lists. It stores each item's link as a
 * VIEW intent and loads its icon in the background. onMenuItemClick reads that stored intent back
 * to choose between Session.openUrl and the item's own screen. The three static arrays run in
 * parallel, so index i ties a server id to a menu item id and a screen class. getIcon stands apart
 * and picks a local drawable for a drawer label by keyword.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.DepositActivityV2;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationActivity;
import com.w38s.R;
import com.w38s.SettingsActivity;

import core.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The bottom menu: the server's `custom_bottom_menu` {"items":[{id, label, icon, url}]} shows,
 * names and links the menu's items (id: home, favorites, deposit, notifications, account), and a
 * tapped item opens its link or its screen. Also the icons of the server's drawer items.
 */
public class MenuHelper {

    /**
     * Keep these three arrays the same length and order, because position, not name, links them:
     * "deposit" at index 2 maps to R.id.navigation_deposit and DepositActivityV2.
     */
    private static final String[] SERVER_IDS = {"home", "favorites", "deposit", "notifications", "account"};
    private static final int[] ITEM_IDS = {R.id.nav_home, R.id.navigation_notifications, R.id.navigation_deposit,
            R.id.navigation_inbox, R.id.navigation_account};
    private static final Class<?>[] SCREENS = {HomeActivity.class, FavoritesActivity.class, DepositActivityV2.class,
            NotificationActivity.class, SettingsActivity.class};

    private final Context context;

    public MenuHelper(Context context) {
        this.context = context;
    }

    /** An icon for a drawer item, chosen by its label. */
    public Drawable getIcon(String label) {
        // The ROOT locale keeps lower-casing the same whatever the device language is.
        String name = label.toLowerCase(Locale.ROOT);
        // Used when no keyword matches.
        int icon = R.drawable.ic_menu_link;

        // These are substring matches, so a short key like "cs" also hits any label containing
        // those letters. The chat keywords are checked first, so a label that matches both groups
        // gets the chat icon.
        if (name.contains("whatsapp") || name.contains("telegram") || name.contains("chat")
                || name.contains("kontak") || name.contains("hubungi") || name.contains("cs")) {
            icon = R.drawable.ic_menu_chat;
        } else if (name.contains("info") || name.contains("bantuan") || name.contains("faq")
                || name.contains("tentang") || name.contains("panduan")) {
            icon = R.drawable.ic_menu_info;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    public static void applyBottomMenu(Context context, BottomNavigationView view, JSONObject json) throws JSONException {
        // Throws when `items` is missing, before the menu is touched. A missing id in an entry
        // throws partway through, after the earlier items are already shown.
        JSONArray items = json.getJSONArray("items");
        Menu menu = view.getMenu();

        // Everything starts hidden, so items the server leaves out stay out of the bar.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            MenuItem item = null;

            // An unknown id leaves item null, and the entry is skipped.
            for (int j = 0; j < SERVER_IDS.length; j++) {
                if (SERVER_IDS[j].equals(entry.getString("id"))) {
                    item = menu.findItem(ITEM_IDS[j]);
                }
            }

            if (item == null) {
                continue;
            }

            item.setVisible(true);

            // A missing or empty label keeps the menu's built-in title.
            if (!entry.optString("label").isEmpty()) {
                item.setTitle(entry.getString("label"));
            }

            String url = entry.optString("url");
            // An empty url clears any intent left by an earlier call, so a tap falls back to the
            // item's screen.
            item.setIntent(url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            String icon = entry.optString("icon");
            if (!icon.isEmpty()) {
                // A final copy for the anonymous target. The icon is set whenever Glide finishes,
                // after this method has returned; using the application context keeps the load
                // from being tied to an Activity.
                MenuItem target = item;
                Glide.with(context.getApplicationContext())
                        .load(Session.getInstance(context).resolveUrl(icon))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                target.setIcon(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /** Opens what a tapped bottom item stands for: the server's link, else its own screen. */
    public static void onMenuItemClick(Activity activity, MenuItem item) {
        Intent link = item.getIntent();

        // Only an intent carrying data counts as a server link. Items without a url have a null
        // intent.
        if (link != null && link.getData() != null) {
            Session.getInstance(activity).openUrl(link.getData().toString());
            return;
        }

        for (int i = 0; i < ITEM_IDS.length; i++) {
            // Tapping the item of the screen already showing does nothing, because the class check
            // skips it.
            if (ITEM_IDS[i] == item.getItemId() && SCREENS[i] != activity.getClass()) {
                Intent intent = new Intent(activity, SCREENS[i]);

                if (SCREENS[i] == HomeActivity.class) {
                    // Brings Home back instead of stacking a new one: CLEAR_TOP closes the screens
                    // above an existing HomeActivity, and SINGLE_TOP reuses it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                activity.startActivity(intent);
            }
        }
    }
}
