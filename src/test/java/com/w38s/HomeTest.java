/*
 * Drives HomeActivity under Robolectric and checks the view tree, dialogs, toasts and started
 * intents against what `server` is told to return through `server.put` and `server.user`. Every
 * test starts signed in through signedIn, opens the activity with open or loaded, and then reads
 * results through the helpers at the bottom, which move the main looper forward in virtual time.
 * started() takes every queued start, so each assertScreen sees only what was launched since the
 * previous call, and the order of taps and checks matters. keepConfig and offline write into
 * Session, so they have to run before the activity they should affect is opened.
 */
package com.w38s;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import app.banner.BannerCarousel;
import app.banner.CardBinder;
import core.Session;
import screen.ScreenHost;

public class HomeTest extends StandInTestCase {

    /**
     * Replaced on every open, so ctl.pause(), resume() and destroy() always act on the activity
     * that was opened last.
     */
    private ActivityController<HomeActivity> ctl;

    @Before
    public void signedIn() throws Exception {
        signIn("demo", "demo123");
        // Granting notifications and nulling location_settings keeps the permission prompts out of
        // most tests. Only notificationRefusalOffersSettingsAndLocationFlowRuns overrides both
        // values.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server.put("config", "location_settings", JSONObject.NULL);
    }

    @Test
    public void homeRendersFreshThenFromCacheAndRefreshes() throws Exception {
        HomeActivity h = loaded();
        View page = h.findViewById(R.id.home_menu);
        String shown = texts(page);
        // texts ends each visible TextView with "|", so "Saldo Rp500.000|" matches that view's
        // whole text, and "Akun|demo|" means two consecutive visible views.
        assertTrue(shown, shown.contains("Saldo Rp500.000|") && shown.contains("Produk|") && shown.contains("Paling laris|")
                && shown.contains("Butuh bantuan?|") && shown.contains("Akun|demo|"));
        assertEquals("Hai, Demo Pengguna", text(h.findViewById(R.id.mv_top_menu).findViewById(R.id.txtTitle)));
        assertEquals(View.GONE, h.findViewById(R.id.appbar).getVisibility());
        // A height above 200 px shows that the refresh container got a real layout height rather
        // than zero.
        assertTrue(h.findViewById(R.id.home_swipe_refresh).getHeight() > 200);
        assertEquals(2, ((ViewPager2) h.findViewById(R.id.banner_pager)).getAdapter().getItemCount());
        // Tapping the masked text makes the balance visible, and find only matches visible views.
        tap(page, "********");
        assertNotNull(find(page, "Rp500.000"));

        tap(page, "Pulsa");
        Intent choices = assertScreen(ProductChoicesActivity.class);
        assertEquals("Pulsa", choices.getStringExtra("title"));
        // The product extra is a list rendered as a string. Compare it with the coupon case below,
        // which gives the same title without 19.
        assertEquals("[1, 2, 3, 4, 5, 19]", choices.getStringExtra("product"));
        // Kept so that waitFor can tell a newly shown dialog from one that was already the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(page, "Telkomsel 10.000");
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Reporting transaction 7 as done opens its details with id 7 and finishes home.
        new HomeActivityPurchaseCallback(h).onTransactionDone(7, null);
        assertEquals(7, assertScreen(TransactionDetailsActivity.class).getIntExtra("id", 0));
        assertTrue(h.isFinishing());

        // A balance of 1234 has to appear as "Saldo Rp1.234" after the refresh, which shows the
        // new value is formatted with a dot thousands separator.
        server.user("demo").put("balance", 1234);
        refresh(h);
        waitFor(() -> texts(h.findViewById(R.id.home_menu)).contains("Saldo Rp1.234|"));
        // With the server address pointing nowhere, the new activity can only show the best-seller
        // section from data kept by the earlier load.
        offline();
        HomeActivity cached = open(home());
        assertTrue(texts(cached.findViewById(R.id.home_menu)).contains("Paling laris|"));
    }

    @Test
    public void accountRefreshFillsHeaderChipPopupAndPolicy() throws Exception {
        // With no v5 toolbar configured, the balance is expected in the chip menu item.
        server.put("top_menu_v5", "toolbar", JSONObject.NULL);
        // The pause and resume at the end of this test expect the account to be fetched again
        // while this flag is on.
        server.put("config", "home_auto_refresh", true);
        // Stores the server config, with both changes above, in Session before the activity opens.
        keepConfig();
        HomeActivity h = loaded();
        assertEquals("Demo Pengguna", text(h.userNameView));
        assertEquals("demo@example.com", text(h.userEmailView));
        assertTrue(h.chipMenuItem.isVisible());
        Chip chip = h.chipMenuItem.getActionView().findViewById(R.id.chip);
        assertEquals("Rp500.000", text(chip));
        assertEquals(Color.parseColor("#1565C0"), chip.getCurrentTextColor());
        click(chip);
        assertScreen(DepositActivityV2.class);
        // The account load leaves the notification count, 2 here, in the shared preferences.
        assertEquals(2, prefs().getInt("notification_count", 0));
        assertFalse(h.prefs.getPaymentOptions().isEmpty());
        assertFalse(h.prefs.getPaymentGroups(null, true).isEmpty());

        // Confirming the server popup only closes it and starts no screen.
        AlertDialog popup = (AlertDialog) shown("Pembayaran melalui Alfamart");
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(popup.isShowing());
        assertNull(started());

        // Once the popup is gone, the latest dialog is the policy sheet. Its acknowledge button
        // stays disabled until the page reports it has finished loading.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View ack = sheet.findViewById(R.id.btn_acknowledge);
        assertFalse(ack.isEnabled());
        WebView page = sheet.findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url());
        assertTrue(ack.isEnabled());
        click(ack);
        assertFalse(sheet.isShowing());
        // Opening home again must not show a new sheet, so the latest dialog is still the same
        // object.
        HomeActivity again = loaded();
        assertSame(sheet, ShadowDialog.getLatestDialog());

        server.user("demo").put("name", "Budi");
        // A pause and resume cycle alone has to pick up the name changed on the server.
        ctl.pause().resume();
        waitFor(() -> text(again.userNameView).equals("Budi"));
    }

    @Test
    public void extrasOpenLinkWebPopupPopupAndShare() throws Exception {
        // The extras below are handled even without a signed-in account.
        guest();
        // The "webview" extra is resolved against the server URL and handed to an outside viewer.
        open(home().putExtra("webview", "promo"));
        assertEquals(server.url() + "promo", started().getDataString());

        // "popup_webview" loads the same path inside a dialog instead.
        open(home().putExtra("popup_webview", "promo"));
        Dialog web = ShadowDialog.getLatestDialog();
        WebView page = web.findViewById(R.id.webview);
        assertEquals(server.url() + "promo", shadowOf(page).getLastLoadedUrl());
        // A link to "notifications" inside that page closes the dialog and opens
        // NotificationActivity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "notifications");
        assertFalse(web.isShowing());
        assertScreen(NotificationActivity.class);

        // The popup cannot be dismissed. The negative button carries a target, "favorites", after
        // its label, and the positive button carries only a label.
        open(home().putExtra("popup", "{\"title\":\"Promo\",\"message\":\"Hari ini saja\",\"dismissable\":false,"
                + "\"positive_button\":[\"Tutup\"],\"negative_button\":[\"Lihat\",\"favorites\"]}"));
        AlertDialog popup = (AlertDialog) shown("Hari ini saja");
        // "Promo|" matches the title view's whole text, which proves the title and the message are
        // in the same dialog.
        assertSame(popup, shown("Promo|"));
        // The button with a target opens it and leaves the popup showing. The button with only a
        // label leads to ExitActivity.
        click(popup.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertScreen(FavoritesActivity.class);
        assertTrue(popup.isShowing());
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        assertScreen(ExitActivity.class);

        // The share extras become a chooser that wraps an intent holding the message as
        // EXTRA_TEXT.
        open(home().putExtra("share_message", "Ayo pakai W38S").putExtra("share_title", "Bagikan"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ayo pakai W38S", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        HomeActivity h = loaded();
        Menu menu = ((NavigationView) h.findViewById(R.id.nav_view)).getMenu();
        // The three arrays are parallel. A null page means that screen is only checked for being
        // started, not for a loaded URL.
        int[] ids = {R.id.nav_account, R.id.nav_testimonial, R.id.nav_blog, R.id.nav_tos, R.id.nav_faq, R.id.nav_contact_us,
                R.id.nav_transaction, R.id.nav_balance, R.id.nav_notification};
        Class<?>[] screens = {AccountActivity.class, TestimonialActivity.class, BlogActivity.class, TosActivity.class, FaqActivity.class,
                ContactUsActivity.class, TransactionsActivity.class, BalanceActivity.class, NotificationActivity.class};
        String[] pages = {null, "testimonial", "blog", "tos", "faq", "contact-us", null, null, null};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            Intent intent = assertScreen(screens[i]);
            if (pages[i] == null) continue;
            // The started intent is launched for real so that its WebView can be checked for
            // server URL plus page path.
            Activity screen = launch(screens[i].asSubclass(Activity.class), intent);
            // This assumes the WebView is the first child of the content view.
            WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(server.url() + pages[i], shadowOf(page).getLastLoadedUrl());
            new URL(shadowOf(page).getLastLoadedUrl()).openStream().close(); // the stand-in serves it
        }
        MenuItem favorites = null;
        // The Favorit item is found by its title, and it is started through MenuBuilder because
        // the test addresses it by item rather than by id.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals("Favorit")) favorites = menu.getItem(i);
        assertNotNull(favorites.getIcon());
        ((MenuBuilder) menu).performItemAction(favorites, 0);
        assertScreen(FavoritesActivity.class);

        // A policy sheet opened from the drawer hides its close button, unlike the one shown at
        // start.
        menu.performIdentifierAction(R.id.nav_privacy_policy, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).getVisibility() == View.GONE);

        // AccountActivity has to fetch the account again and show the changed name.
        server.user("demo").put("name", "Budi");
        AccountActivity account = launch(AccountActivity.class, new Intent(context, AccountActivity.class));
        waitFor(() -> text(account.nameView).equals("Budi"));
        // While offline, BalanceActivity shows a failure toast and keeps the balance it already
        // had.
        offline();
        BalanceActivity balance = launch(BalanceActivity.class, new Intent(context, BalanceActivity.class));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Rp500.000", text(balance.balanceView)); // kept by the start while the server is away
    }

    @Test
    public void policyCloseLeavesAndDrawerFallsBack() throws Exception {
        // Hiding testimonials takes the item out of the drawer.
        server.put("config", "hide_testimonial", true);
        keepConfig();
        HomeActivity h = loaded();
        Menu menu = ((NavigationView) h.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_testimonial).isVisible());
        // The latest dialog is the policy sheet shown at start, and its close button leaves the
        // app through ExitActivity.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
        assertScreen(ExitActivity.class);

        // While offline, the drawer policy entry falls back to an outside link built from the
        // stored server URL.
        offline();
        menu.performIdentifierAction(R.id.nav_privacy_policy, 0);
        // A one-element array lets the lambda hand the intent back out. started() drains the
        // queue, so its result must be kept on the call that returns it.
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = started()) != null);
        assertEquals("http://127.0.0.1:1/privacy-policy", got[0].getDataString());
    }

    @Test
    public void bottomMenuFollowsServerAndOpensScreens() throws Exception {
        HomeActivity h = loaded();
        BottomNavigationView nav = h.findViewById(R.id.bottom_navigation);
        // The bottom item titles come from the server menu.
        assertEquals("Akun", nav.getMenu().findItem(R.id.navigation_account).getTitle().toString());
        click(h.findViewById(R.id.navigation_deposit));
        assertScreen(DepositActivityV2.class);
        click(h.findViewById(R.id.navigation_account));
        assertScreen(SettingsActivity.class);
        click(h.findViewById(R.id.nav_home));
        // Choosing home while already on home starts nothing and only checks that item.
        assertNull(started());
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
    }

    @Test
    public void homeLinksOpenAppScreensOrLeaveTheApp() throws Exception {
        HomeActivity h = loaded();
        View page = h.findViewById(R.id.home_menu);
        // Each tap goes to the nearest clickable ancestor of the text and must open its screen.
        tap(page, "Favorit");
        assertScreen(FavoritesActivity.class);
        tap(page, "Pengaturan");
        assertScreen(SettingsActivity.class);
        tap(page, "2 notifikasi baru");
        assertScreen(NotificationActivity.class);
        tap(page, "Pakai kupon HEMAT1K untuk potongan Rp1.000.");
        Intent choices = assertScreen(ProductChoicesActivity.class);
        assertEquals("Pulsa", choices.getStringExtra("title"));
        assertEquals("[1, 2, 3, 4, 5]", choices.getStringExtra("product"));
        // The click goes to the banner image's parent.
        click((View) h.findViewById(R.id.slide_image).getParent());
        assertScreen(DepositActivityV2.class);
        click(h.findViewById(R.id.mv_top_menu).findViewById(R.id.button1));
        assertScreen(NotificationActivity.class);
        tap(page, "Akun");
        assertScreen(SettingsActivity.class);
        tap(page, "Hubungi Kami");
        // Contact opens an outside link rather than an app screen.
        assertEquals("https://wa.me/6281100001111", started().getDataString());
    }

    @Test
    public void backClosesDrawerThenLeavesOnSecondPress() throws Exception {
        HomeActivity h = open(home());
        DrawerLayout drawer = h.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so the first back press has something to close.
        drawer.openDrawer(GravityCompat.START, false);
        Runnable back = () -> h.getOnBackPressedDispatcher().onBackPressed();
        back.run();
        // Forty steps of 20 ms, 800 ms in total, with computeScroll on each step, let the closing
        // animation run to the end.
        for (int i = 0; i < 40; i++, drawer.computeScroll()) idle(20);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer uses up the press, so no exit warning appears.
        assertNull(ShadowToast.getLatestToast());
        back.run();
        assertEquals(h.getString(R.string.str_press_back_twice), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the earlier press no longer counts. The next press only warns again, and
        // only the one after it exits.
        idle(2100);
        back.run();
        assertNull(started());
        back.run();
        assertScreen(ExitActivity.class);
    }

    @Test
    public void notificationRefusalOffersSettingsAndLocationFlowRuns() throws Exception {
        // Denied here, so the first request deny() sees is for notifications.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Both location messages are HTML links to pages on the server. Touching a message opens a
        // dialog that shows the linked page's label.
        server.put("config", "location_settings", new JSONObject().put("required", false)
                .put("denied_message", "<a href=\"tos\">Syarat</a>").put("gps_disabled_message", "<a href=\"privacy-policy\">Privasi</a>"));
        keepConfig();
        guest();
        HomeActivity h = open(home());
        deny(h, Manifest.permission.POST_NOTIFICATIONS);
        // The negative button of the notification dialog opens the system settings for this app's
        // notifications.
        click(((AlertDialog) shown(h.getString(R.string.str_notification_permission))).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().getAction());
        // After notifications, fine location is requested, and a denial shows the
        // permission-needed dialog.
        deny(h, Manifest.permission.ACCESS_FINE_LOCATION);
        touch(shown(h.getString(R.string.str_perm_is_needed)).findViewById(R.id.message));
        shown(h.getString(R.string.termsLabel));

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = context.getSystemService(LocationManager.class);
        // With permissions granted but the GPS provider off, the location dialog appears on open.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity g = open(home());
        AlertDialog off = (AlertDialog) shown(h.getString(R.string.str_location_permission));
        touch(off.findViewById(R.id.message));
        shown(h.getString(R.string.privacyPolicyLabel));
        click(off.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = started();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Feeding the settings result back after GPS is turned on makes the web view visible.
        shadowOf(g).receiveResult(settings, 0, null);
        idle(0);
        assertEquals(View.VISIBLE, g.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void createPinPromptOpensOnHome() throws Exception {
        // When this flag is in the saved config, the first dialog shown on home is the new-PIN
        // prompt.
        server.put("config", "create_pin_dialog", true);
        keepConfig();
        guest();
        open(home());
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertNotNull(pin.findViewById(R.id.pin_new));
    }

    @Test
    public void reviewIsAskedOnlyWithoutPolicyAndWithBalance() throws Exception {
        // A review is asked for only when the policy sheet is turned off and the balance is not
        // zero.
        loaded();
        assertFalse(reviewAsked());
        prefs().edit().putBoolean("show_privacy_policy", false).commit();
        loaded();
        assertTrue(reviewAsked());
        // Clearing the log keeps the earlier request from satisfying the last check.
        ShadowLog.reset();
        server.user("demo").put("balance", 0);
        loaded();
        assertFalse(reviewAsked());
    }

    @Test
    public void v5ToolbarFooterButtonShowsAndOpensItsLink() throws Exception {
        // Here the v5 toolbar button is a single labelled object, not an array of icons. Its text
        // color has to be applied to the label.
        server.put("top_menu_v5", "toolbar", new JSONObject("{background_color:'#1565C0',logo:'',title:{text:'Hai',text_color:''},"
                + "subtitle:{text:'',text_color:''},button:{label:'Isi Saldo',url:'deposit',icon:'',icon_position:'end',colors:{text:'#FFEB3B'}}}"));
        HomeActivity h = loaded();
        TextView button = h.findViewById(R.id.mv_top_menu).findViewById(R.id.btnIcon);
        assertTrue(button.isShown());
        assertEquals("Isi Saldo", text(button));
        assertEquals(Color.parseColor("#FFEB3B"), button.getCurrentTextColor());
        click(button);
        assertScreen(DepositActivityV2.class);
    }

    @Test
    public void toolbarCardRebindFollowsTheServerAndKeepsItsImageLoads() throws Exception {
        // %s fills in the subtitle. An empty subtitle has to be hidden, and a non-empty one has to
        // be shown after a refresh.
        String card = "{background_color:'#1565C0',logo:'',title:{text:'Hai',text_color:''},subtitle:{text:'%s',text_color:''},"
                + "button:[{icon:'images/lonceng.png',url:'notifications',show_badge:false,background_color:'',badge_color:''}]}";
        server.put("top_menu_v5", "toolbar", new JSONObject(String.format(card, "")));
        HomeActivity h = loaded();
        View bar = h.findViewById(R.id.mv_top_menu);
        assertEquals(View.GONE, bar.findViewById(R.id.button1Badge).getVisibility()); // no badge asked, none shown
        assertFalse(bar.findViewById(R.id.txtSubTitle).isShown());
        server.put("top_menu_v5", "toolbar", new JSONObject(String.format(card, "Saldo")));
        refresh(h);
        waitFor(() -> bar.findViewById(R.id.txtSubTitle).isShown());

        CardBinder.CardData data = new CardBinder.CardData(); // a bind whose images are still downloading at a collection
        data.root = (RelativeLayout) bar;
        data.imageUrl = "images/logo-baru.png";
        // Every text and color is set to empty, so only the image URLs decide what this bind does.
        data.backgroundColor = data.title.text = data.title.textColor = data.subtitle.text = data.subtitle.textColor = "";
        CardBinder.CardData.ButtonData icon = new CardBinder.CardData.ButtonData();
        icon.iconUrl = "images/lonceng-baru.png";
        icon.linkUrl = icon.buttonBackgroundColor = icon.badgeColor = "";
        data.buttons.add(icon);
        // This bind uses the activity's screenHost and goes directly to the toolbar card.
        new CardBinder(h.screenHost, data).bind();
        MaterialButton button = bar.findViewById(R.id.button1);
        // Captured so that the check can detect when the downloaded icon replaces it.
        Drawable placeholder = button.getIcon();
        // The collection falls between the start of the image loads and their completion, so the
        // loads must survive it.
        System.gc();
        waitFor(() -> {
            // Each poll moves the looper forward 50 ms so that finished downloads can post to the
            // views.
            idle(50);
            return bar.findViewById(R.id.img).isShown() && button.getIcon() != placeholder;
        });
    }

    @Test
    public void bannerAutoplaysOnlyWhileTheScreenIsShown() throws Exception {
        HomeActivity h = loaded();
        ViewPager2 pager = h.findViewById(R.id.banner_pager);
        // With two banners, 4100 ms moves the pager from 0 to 1.
        idle(4100);
        assertEquals(1, pager.getCurrentItem());
        ctl.pause();
        // No movement is expected while paused.
        idle(4100);
        assertEquals(1, pager.getCurrentItem());
        ctl.resume();
        // After resuming, the next step wraps from 1 back to 0.
        idle(4100);
        assertEquals(0, pager.getCurrentItem());
        // carousels is private in ScreenHost, so reflection reads the single carousel home
        // created.
        Field carousels = ScreenHost.class.getDeclaredField("carousels");
        carousels.setAccessible(true);
        BannerCarousel carousel = ((Map<View, BannerCarousel>) carousels.get(h.screenHost)).values().iterator().next();
        ctl.pause().stop().destroy();
        idle(4100);
        assertFalse(carousel.handler.hasMessages(0)); // no longer reposts itself
    }

    @Test
    public void refreshFailuresToast() throws Exception {
        HomeActivity h = loaded();
        // A wrong token makes the refresh fail with the server's message in a toast.
        session().saveToken("salah");
        refresh(h);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Token tidak benar"));
        offline();
        // The offline toast text is not checked, so a rise in the toast count is the signal.
        int toasts = ShadowToast.shownToastCount();
        refresh(h);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The spinner has to stop after a failure.
        assertFalse(((SwipeRefreshLayout) h.findViewById(R.id.home_swipe_refresh)).isRefreshing());
    }

    @Test
    public void topMenuFallsBackFromV5ToV1ToBalance() throws Exception {
        // An empty v5 content object still leaves the top menu title in place.
        server.put("top_menu_v5", "content", new JSONObject());
        HomeActivity h = loaded();
        assertEquals("Hai, Demo Pengguna", text(h.findViewById(R.id.top_menu_title)));
        // A non-JSON v5 value falls back to the v1 menu with an error toast.
        server.put("top_menu_v5", "content", "rusak");
        refresh(h);
        waitFor(() -> ShadowToast.showedToast("Top Menu V5 Error!") && h.findViewById(R.id.top_menu_title) != null);
        // A broken v1 menu falls back again, this time to the plain balance view with the
        // notification count.
        server.put("top_menu", "menu", "rusak");
        refresh(h);
        waitFor(() -> ShadowToast.showedToast("Top Menu V1 Error!") && h.findViewById(R.id.balance_value) != null);
        assertEquals("Rp500.000", text(h.findViewById(R.id.balance_value)));
        assertEquals("2", text(h.findViewById(R.id.balance_notification_count)));
        click(h.findViewById(R.id.balance_notifications));
        assertScreen(NotificationActivity.class);
    }

    private Application app() {
        return (Application) context;
    }

    private static void idle(long ms) {
        // Moves the paused main looper forward by ms of virtual time and runs whatever falls due.
        // idle(0) runs only the work that is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent home() {
        return new Intent(context, HomeActivity.class);
    }

    private HomeActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. The extra 100 ms lets work
        // posted during startup run.
        ctl = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle(100);
        return ctl.get();
    }

    private HomeActivity loaded() { // and the account loaded
        // The key is removed first so that waiting for it to reappear proves a fresh account load
        // has saved.
        prefs().edit().remove("user_phone").commit();
        HomeActivity h = open(home());
        waitFor(() -> prefs().contains("user_phone"));
        idle(100);
        return h;
    }

    private Session session() {
        return Session.getInstance(context);
    }

    private android.content.SharedPreferences prefs() {
        return session().getPrefs();
    }

    private void guest() {
        // Empty token and username leave the session without an account.
        session().saveToken("");
        session().saveUsername("");
    }

    private void offline() {
        // Port 1 on loopback is used so that requests from then on fail and cached data is all
        // that remains.
        prefs().edit().putString(Session.SERVER_URL, "http://127.0.0.1:1/").commit();
    }

    private void keepConfig() throws Exception {
        // post comes from StandInTestCase. The parsed reply is saved as the config that the next
        // opened activity starts with.
        session().saveConfig(new JSONObject(post("get", "requests[0]=config")));
    }

    private static void refresh(HomeActivity h) throws Exception {
        // mListener is private in SwipeRefreshLayout. Calling onRefresh directly runs the refresh
        // without any swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(h.findViewById(R.id.home_swipe_refresh))).onRefresh();
    }

    /** The last screen started (permission requests left out), taking every started one. */
    private Intent started() {
        // Permission requests are still taken off the queue, so they never show up in a later
        // call. The result is null if nothing else started.
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getAction() == null || !i.getAction().endsWith("REQUEST_PERMISSIONS")) last = i;
        return last;
    }

    private Intent assertScreen(Class<?> screen) {
        Intent intent = started();
        // A missing intent or component is compared as null, so the assertion fails with the
        // expected class name in its message.
        assertEquals(screen.getName(), intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static void click(View view) {
        // performClick returns false when no listener handled the click, which fails the test.
        // idle(0) then runs the work that is now due.
        assertTrue(view.performClick());
        idle(0);
    }

    /** Clicks the nearest clickable view holding the text. */
    private static void tap(View root, String text) {
        // Goes up through parents until it reaches a view with a click listener.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(view);
    }

    private static void deny(HomeActivity h, String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(h).getLastRequestedPermission();
        // Only the first requested permission is checked and denied. The result is fed straight to
        // the activity's callback.
        assertEquals(permission, asked.requestedPermissions[0]);
        h.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
    }

    /** A touch on a text that is a whole link. */
    private static void touch(TextView view) {
        // Pending looper work runs first. The touch then lands 1 px inside the text area, on the
        // first character, which is enough because the whole text is a link.
        idle(100);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getTotalPaddingLeft() + 1, view.getTotalPaddingTop() + 1, 0));
        idle(0);
    }

    private static boolean reviewAsked() {
        // Scans the PlayCore log tag for the review request call.
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview"));
    }

    private static Dialog shown(String text) {
        // Returns the first showing dialog whose visible text contains the string. A closed dialog
        // never matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        throw new AssertionError("no dialog shows " + text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View find(View view, String text) {
        // Depth first. Any subtree that is not VISIBLE is skipped, and the text must equal the
        // view's whole text.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        // Pre-order over visible views only. The text of each TextView comes before its
        // children's, each followed by "|". A hidden root gives an empty string.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
