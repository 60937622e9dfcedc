/*
 * Drives the product list, favourites, product details and contact-picking screens through
 * Robolectric against a StandInServer, with purchases made without a PIN. start signs in and
 * stores the products, payments, payment groups and config that a purchase reads from the session.
 * choices and the favourites launches then wait for a row count, and the item helpers idle the
 * main looper so rows are laid out before a view holder is fetched. Favourites live in the
 * VoucherDbHelper database, which favorites both fills and counts. Several tests point the
 * session's server URL at an address nothing answers and back again, to check that failed pages
 * are reported and retried.
 */
package com.w38s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import core.Session;
import standin.StandInServer;
import utils.VoucherDbHelper;

/** Product choices, favourites, product details and the contact picker, run against the stand-in. */
public class ProductsTest extends StandInTestCase {

    /**
     * The session singleton the app reads; tests change its server URL in its preferences to make
     * requests fail.
     */
    private Session session;

    @Before
    public void setUp() {
        session = Session.getInstance(context);
        // Purchases here go straight from the confirm sheet to Buy, with no PIN step.
        server.put("config", "pin_required", false);
        // Contact URIs under the com.android.contacts authority resolve to the test's Contacts
        // provider, which both the picker result and the contact sheet read.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    /** Signs in and keeps what start-up keeps for a purchase: products, payments and config. */
    private void start() throws Exception {
        signIn("demo", "demo123");
        // One batched get request; each part of the response is keyed by the name it was requested
        // under.
        JSONObject get = new JSONObject(post("get", "requests[0]=products&requests[1]=payments&requests[2]=payment_group&requests[3]=config"));
        session.saveProducts(get.getJSONObject("products").getJSONArray("results"));
        session.savePayments(get.getJSONObject("payments").getJSONArray("results"));
        session.savePaymentGroups(get.getJSONObject("payment_group").getJSONObject("results"));
        session.saveConfig(get);
    }

    private ProductChoicesActivity choices(String ids, int expected) {
        ProductChoicesActivity activity = launch(ProductChoicesActivity.class, new Intent(context, ProductChoicesActivity.class)
                .putExtra("title", "Pulsa").putExtra("product", ids));
        // The list is ready once the expected count is reached; with more ids than fit one page
        // only the first page counts, so 12 ids give 10 rows.
        waitFor(() -> list(activity).getAdapter().getItemCount() == expected);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        // The favourites screen uses its own list id.
        return activity.findViewById(activity instanceof FavoritesActivity ? R.id.rv_fav : R.id.recycler_view);
    }

    private static View item(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so the main
        // looper is first given time to lay them out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(Activity activity, int position, int id) {
        return item(activity, position).findViewById(id);
    }

    private static String name(Activity activity, int position) {
        return ((TextView) row(activity, position, R.id.product_name)).getText().toString();
    }

    private static void click(View view) {
        // A click with no listener fails the test, and idling afterwards runs anything the click
        // posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an options-menu entry by its title, as a tap on it would. */
    private static void menu(Activity activity, int toolbar, String title) {
        Menu menu = ((Toolbar) activity.findViewById(toolbar)).getMenu();
        // Only a visible entry with exactly this title is invoked; if none matches nothing
        // happens, and the caller's next check fails.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title))
                assertTrue(((MenuItemImpl) menu.getItem(i)).invoke());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToEnd(Activity activity, int scrollView) {
        NestedScrollView view = activity.findViewById(scrollView);
        // Scrolling to the top first makes the second scroll a real change even when the view is
        // already at the bottom, since scrollTo to the current position does nothing and the
        // scroll listener would not fire.
        view.scrollTo(0, 0);
        // The bottom offset is the content's height minus the view's own height.
        view.scrollTo(0, view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight());
    }

    /** A library object's private field: what the library calls when a gesture completes. */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The field is private in the library, so access checks are turned off before reading it.
        field.setAccessible(true);
        return field.get(owner);
    }

    private long favorites(int... add) {
        // The helper is closed when done; the given ids are added first, and the count includes
        // rows from earlier calls, so favorites() with no ids only counts.
        try (SQLiteOpenHelper db = new VoucherDbHelper(context)) {
            for (int id : add) {
                ContentValues values = new ContentValues();
                values.put("voucher_id", id);
                db.getWritableDatabase().insert("favorites", null, values);
            }
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "favorites");
        }
    }

    private static Intent started(Activity activity, Class<?> type) {
        // Started intents are consumed in order, skipping those for other screens, until one
        // targets the given class; null when none are left.
        for (Intent next; (next = nextStarted(activity)) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        return null;
    }

    /** From a bought item's form: fills the phone, goes on to the confirm sheet, taps the heart and Buy. */
    private void buyWithHeart(Activity activity, boolean wasFavorite) {
        ((EditText) dialog().findViewById(R.id.phone_number)).setText("081234567890");
        click(dialog().findViewById(R.id.fab));
        View heart = dialog().findViewById(R.id.favorite_btn);
        assertEquals(View.VISIBLE, heart.getVisibility());
        // The heart toggles: a product already in favourites loses its row, and any other gains
        // one.
        long before = favorites();
        click(heart);
        assertEquals(wasFavorite ? before - 1 : before + 1, favorites());
        click(dialog().findViewById(R.id.buy_btn));
        waitFor(activity::isFinishing);
        Intent details = started(activity, TransactionDetailsActivity.class);
        // The purchase opens transaction details with the new order's id and its data.
        assertTrue(details.getIntExtra("id", 0) > 0);
        assertNotNull(details.getStringExtra("data"));
    }

    @Test
    public void productChoicesPageSwitchAndRefresh() throws Exception {
        start();
        // Twelve ids show 10 rows at first; scrolling to the end loads the last two, the final one
        // at position 11.
        ProductChoicesActivity activity = choices("[1, 2, 3, 4, 5, 19, 6, 7, 8, 9, 10, 11]", 10);
        assertEquals(View.GONE, activity.findViewById(R.id.shimmer_frame_layout).getVisibility());
        scrollToEnd(activity, R.id.nested_scroll_view);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 12);
        assertEquals("Cek Tagihan PLN", name(activity, 11));

        boolean row = session.isRowLayout();
        // The menu offers the layout not in use, so its title depends on the current setting;
        // switching from rows gives a grid of span 2, and switching to rows gives span 1.
        menu(activity, R.id.toolbar, activity.getString(row ? R.string.view_as_grid : R.string.view_as_row));
        assertEquals(!row, session.isRowLayout());
        assertEquals(row ? 2 : 1, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());

        ((SwipeRefreshLayout.OnRefreshListener) field(activity.findViewById(R.id.fragment_products_swipe_refresh_layout),
                SwipeRefreshLayout.class, "mListener")).onRefresh();
        assertTrue(activity.isFinishing());
        assertEquals("[1, 2, 3, 4, 5, 19, 6, 7, 8, 9, 10, 11]", started(activity, ProductChoicesActivity.class).getStringExtra("product"));
    }

    @Test
    public void productChoicesTapShowsDetails() throws Exception {
        start();
        // The first row comes from id 13, and its details screen shows that product's name,
        // provider, price and description.
        ProductChoicesActivity activity = choices("[13, 1]", 2);
        click(item(activity, 0));
        Intent intent = started(activity, ProductDetailsActivity.class);
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, intent);
        assertEquals("DANA 20.000", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        assertEquals("DANA", ((TextView) details.findViewById(R.id.details_provider)).getText().toString());
        assertEquals("Rp21.000", ((TextView) details.findViewById(R.id.details_price)).getText().toString());
        assertEquals("Isi saldo DANA Rp20.000.", ((TextView) details.findViewById(R.id.details_description)).getText().toString());
    }

    @Test
    public void productChoicesBuyAddsFavoriteAndOpensTransaction() throws Exception {
        start();
        ProductChoicesActivity activity = choices("[1, 2]", 2);
        // Buys from the second row, a product not yet in favourites, so the heart adds it.
        click(row(activity, 1, R.id.product_buy));
        buyWithHeart(activity, false);
    }

    @Test
    public void productChoicesFailedPagesAreShownAndRetried() throws Exception {
        start();
        // A server started and stopped at once gives a URL that nothing answers.
        String url = session.getPrefs().getString(Session.SERVER_URL, ""), dead;
        StandInServer stopped = StandInServer.start();
        dead = stopped.url();
        stopped.stop();
        session.getPrefs().edit().putString(Session.SERVER_URL, dead).commit();
        ProductChoicesActivity failed = launch(ProductChoicesActivity.class, new Intent(context, ProductChoicesActivity.class)
                .putExtra("title", "Pulsa").putExtra("product", "[1, 2]"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed first page hides the loading placeholder and reports the failure as a toast.
        assertEquals(View.GONE, failed.findViewById(R.id.shimmer_frame_layout).getVisibility());

        session.getPrefs().edit().putString(Session.SERVER_URL, url).commit();
        ProductChoicesActivity activity = choices("[1, 2, 3, 4, 5, 19, 6, 7, 8, 9, 10, 11]", 10);
        ShadowToast.reset();
        // The next page's request goes to the dead URL, so the scroll fails, a toast appears and
        // the page progress is hidden.
        session.getPrefs().edit().putString(Session.SERVER_URL, dead).commit();
        scrollToEnd(activity, R.id.nested_scroll_view);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        session.getPrefs().edit().putString(Session.SERVER_URL, url).commit();
        // Scrolling again once the URL is restored retries the same page, bringing the list to 12.
        scrollToEnd(activity, R.id.nested_scroll_view);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 12);
        assertEquals("Token PLN 50.000", name(activity, 10));
    }

    @Test
    public void favoritesListMenusAndLogin() throws Exception {
        // Without a signed-in user, the favourites screen sends the user to login and closes.
        Activity loggedOut = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        assertTrue(loggedOut.isFinishing());
        assertNotNull(started(loggedOut, LoginActivity.class));

        start();
        FavoritesActivity empty = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noItem).getVisibility());

        favorites(1, 13, 2);
        FavoritesActivity activity = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.noItem).getVisibility());
        assertEquals("Telkomsel 10.000", name(activity, 0));
        assertEquals("DANA", ((TextView) row(activity, 1, R.id.product_provider)).getText().toString());
        // The screen saves custom_bottom_menu in the session's preferences, and the bottom bar's
        // account title is checked only after that.
        waitFor(() -> session.getPrefs().getString("custom_bottom_menu", null) != null);
        assertEquals("Akun", ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.nav_view1))
                .getMenu().findItem(R.id.navigation_account).getTitle().toString());

        boolean row = session.isRowLayout();
        // As on the choices screen, the offered layout is the other one, and the span count
        // follows it.
        menu(activity, R.id.toolbar3, activity.getString(row ? R.string.cardItemView : R.string.listItemView));
        assertEquals(!row, session.isRowLayout());
        assertEquals(row ? 2 : 1, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());

        // Clearing asks for confirmation, then empties the table and restarts the screen.
        menu(activity, R.id.toolbar3, activity.getString(R.string.clear));
        click(((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(0, favorites());
        assertTrue(activity.isFinishing());
        assertNotNull(started(activity, FavoritesActivity.class));
    }

    @Test
    public void favoritesPagesRetryAFailedOneAndWaitForTheFirst() throws Exception {
        start();
        // Twelve favourites, so the first page holds 10 and the second page the other 2.
        favorites(1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15);
        String url = session.getPrefs().getString(Session.SERVER_URL, "");
        FavoritesActivity activity = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 10);
        // A local port nothing listens on makes the second-page request fail with a toast; the
        // next scroll after restoring the URL retries that page.
        session.getPrefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
        ShadowToast.reset();
        scrollToEnd(activity, R.id.scrollView1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        session.getPrefs().edit().putString(Session.SERVER_URL, url).commit();
        scrollToEnd(activity, R.id.scrollView1);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 12);

        RuntimeEnvironment.setQualifiers("h240dp"); // a short screen, where the placeholder scrolls
        try (ServerSocket silent = new ServerSocket(0)) { // the first page has not arrived yet
            // A bound ServerSocket accepts the connection but never answers, so the first request
            // stays pending for the rest of the block.
            session.getPrefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            FavoritesActivity early = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
            scrollToEnd(early, R.id.scrollView1);
            assertEquals(1, early.currentPage); // no second page is asked for meanwhile
        }
    }

    @Test
    public void favoritesSwipeUndoAndDelete() throws Exception {
        start();
        // With one favourite, swiping it removes the row at once, and the snackbar offers an undo.
        favorites(2);
        FavoritesActivity activity = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        swipe(activity);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // Undo puts the row back, and the database still holds one favourite.
        click(activity.findViewById(R.id.snackbar_action));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, favorites());
        assertEquals("Telkomsel 10.000", name(activity, 0));

        swipe(activity);
        // Without undo, idling past the snackbar lets the removal reach the database and the empty
        // view show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, favorites());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noItem).getVisibility());
    }

    /** Swipes the first row away, as ItemTouchHelper reports a finished swipe. */
    private static void swipe(FavoritesActivity activity) throws Exception {
        View row = item(activity, 0);
        ((ItemTouchHelper.Callback) field(list(activity).getItemDecorationAt(0), ItemTouchHelper.class, "mCallback"))
                .onSwiped(list(activity).getChildViewHolder(row), ItemTouchHelper.LEFT);
        // The idle lets the removal and the snackbar post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void favoritesBuyRemovesFavoriteAndOpensTransaction() throws Exception {
        start();
        favorites(2);
        FavoritesActivity activity = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        click(row(activity, 0, R.id.product_buy));
        // The product being bought is already in the table, so the heart removes it.
        buyWithHeart(activity, true);
    }

    /** Taps the contact icon of the open form's phone field; the form. */
    private static Dialog contactIcon() {
        Dialog form = dialog();
        View field = form.findViewById(R.id.phone_number);
        // The phone field's grandparent holds the end icon, which opens the contact choice.
        click(((View) field.getParent().getParent()).findViewById(R.id.text_input_end_icon));
        return form;
    }

    private static void answerPermission(Activity activity, boolean granted) {
        // The first dialog explains the permission, and confirming it leads to the system request.
        click(((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application as well as reported, so later checks see it
        // held.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 and -1 are the values of PERMISSION_GRANTED and PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? 0 : -1});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system picker returning phone row 7 (+62 812-3456-7890); the phone field's text. */
    private static String pick(Activity activity, Dialog form) {
        Intent picker;
        // Intents started for a result are consumed until the pick request, skipping any others.
        do picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(picker.getAction()));
        // The app reads the number from this data URI through the contacts provider.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) form.findViewById(R.id.phone_number)).getText().toString();
    }

    @Test
    public void systemPickerFillsNumberEncryptedOnlyWhenAsked() throws Exception {
        start();
        ProductChoicesActivity activity = choices("[1, 13]", 2);
        click(row(activity, 0, R.id.product_buy));
        Dialog form = contactIcon();
        assertEquals(activity.getString(R.string.dangerousPermission), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        answerPermission(activity, true);
        // The picked number is normalised by dropping the plus sign, spaces and dashes, giving
        // 6281234567890.
        assertEquals("6281234567890", pick(activity, form));

        // The second product takes the number encrypted with the session's encryptPhone, and the
        // permission already granted is not asked for again.
        click(row(activity, 1, R.id.product_buy));
        String encrypted = pick(activity, contactIcon());
        assertEquals(core.Session.getInstance(context).encryptPhone("6281234567890"), encrypted);

        // Buying the same product from favourites encrypts the number the same way and gives the
        // same text.
        favorites(13);
        FavoritesActivity favorites = launch(FavoritesActivity.class, new Intent(context, FavoritesActivity.class));
        waitFor(() -> list(favorites).getAdapter().getItemCount() == 1);
        click(row(favorites, 0, R.id.product_buy));
        assertEquals(encrypted, pick(favorites, contactIcon()));
    }

    @Test
    public void deniedContactsOffersSettings() throws Exception {
        start();
        ProductChoicesActivity activity = choices("[1]", 1);
        click(row(activity, 0, R.id.product_buy));
        contactIcon();
        // A denied permission shows a message that offers the app's settings page.
        answerPermission(activity, false);
        TextView message = dialog().findViewById(R.id.dialogMessage);
        assertTrue(message.getText().toString().startsWith("Izin kontak ditolak."));
        click(((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings;
        // Started intents are skipped until the application details settings intent, whose data
        // names this app's package.
        do settings = nextStarted(activity);
        while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.getAction()));
        assertEquals("package:com.w38s", settings.getDataString());
    }

    @Test
    public void customContactSheetSearchesAndFills() throws Exception {
        // With custom_contact_list set, the contact icon opens the app's own contact sheet instead
        // of the system picker.
        server.put("config", "custom_contact_list", true);
        start();
        // Granted beforehand, so no permission explanation comes between the form and the sheet.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProductChoicesActivity activity = choices("[13]", 1); // a product whose numbers go encrypted, once
        click(row(activity, 0, R.id.product_buy));
        // The form is kept before the icon is tapped, because the latest dialog is then the sheet.
        Dialog form = dialog();
        contactIcon();
        Dialog sheet = dialog();
        RecyclerView contacts = sheet.findViewById(R.id.list);
        // The sheet's list loads with two contacts, and typing narrows it to the one that matches
        // the search.
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 2);
        ((EditText) sheet.findViewById(R.id.input)).setText("ani");
        waitFor(() -> contacts.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping the contact closes the sheet and fills the form with the encrypted number.
        click(contacts.findViewHolderForAdapterPosition(0).itemView);
        assertFalse(sheet.isShowing());
        assertEquals(session.encryptPhone("085700001111"), ((TextView) form.findViewById(R.id.phone_number)).getText().toString());
    }
}
