/*
 * Drives the notifications screen through Robolectric while signed in as the demo account: each
 * test opens the activity, reads its three tabs through page and list, then acts from the options
 * menu. Every successful menu action ends with the activity finishing and starting itself again.
 * So reopened waits for the finish and launches the intent it started, and later checks run on
 * that new instance. page selects a tab and waits until its fragment has a view with the progress
 * indicator hidden, so adapter counts read afterwards are final.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import core.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class NotificationsTest extends StandInTestCase {

    @Test
    public void threeTabsListThenMarkAllAsRead() throws Exception {
        signIn("demo", "demo123");
        NotificationActivity a = open(new Intent(context, NotificationActivity.class));
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("Semua Transaksi Info", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        // Tab 1 holds none of the demo notifications, so its empty view must show; tab 2 and tab 0
        // each hold both.
        assertEquals(0, list(a, 1).getAdapter().getItemCount());
        assertTrue(page(a, 1).findViewById(R.id.notif_empty).isShown());
        assertEquals(2, list(a, 2).getAdapter().getItemCount());
        RecyclerView all = list(a, 0);
        assertEquals(2, all.getAdapter().getItemCount());
        // A fresh notification shows its unread marker; after marking all as read, the same first
        // row's marker is INVISIBLE on the restarted screen.
        assertEquals(View.VISIBLE, all.getChildAt(0).findViewById(R.id.notif_unread).getVisibility());

        shadowOf(a).clickMenuItem(R.id.action_menu_item_mark_all_as_read);
        NotificationActivity b = reopened(a);
        assertEquals(a.getString(R.string.notif_marked_read), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, list(b, 0).getChildAt(0).findViewById(R.id.notif_unread).getVisibility());
    }

    @Test
    public void deleteOffersReadOrAll() throws Exception {
        signIn("demo", "demo123");
        NotificationActivity a = open(new Intent(context, NotificationActivity.class));
        shadowOf(a).clickMenuItem(R.id.action_menu_item_trash_notifications);
        // Confirming with the dialog's preselected choice still reports a deletion, but both
        // notifications stay in place.
        click(AlertDialog.BUTTON_POSITIVE);
        NotificationActivity b = reopened(a);
        assertEquals(a.getString(R.string.notif_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(b, 0).getAdapter().getItemCount());

        shadowOf(b).clickMenuItem(R.id.action_menu_item_trash_notifications);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing list entry 1 before confirming empties the list, leaving the empty view showing
        // on tab 0.
        choices.performItemClick(null, 1, 1);
        click(AlertDialog.BUTTON_POSITIVE);
        NotificationActivity c = reopened(b);
        assertEquals(0, list(c, 0).getAdapter().getItemCount());
        assertTrue(page(c, 0).findViewById(R.id.notif_empty).isShown());
    }

    @Test
    public void refusalsToastTheServersMessage() throws Exception {
        signIn("demo", "demo123");
        // A token the server does not accept makes every request from the screen come back
        // refused.
        Session.getInstance(context).saveToken("salah");
        NotificationActivity a = open(new Intent(context, NotificationActivity.class));
        assertEquals(0, list(a, 0).getAdapter().getItemCount());
        assertEquals("Token tidak benar, silakan login kembali.", ShadowToast.getTextOfLatestToast());
        // Cleared so the wait below ends only on the toast from the mark-all request, not the one
        // left over from opening.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.action_menu_item_mark_all_as_read);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Token tidak benar, silakan login kembali.", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the screen open instead of restarting it as a successful action does.
        assertFalse(a.isFinishing());
    }

    private static NotificationActivity open(Intent intent) {
        return launch(NotificationActivity.class, intent);
    }

    /** The screen after an action: it restarts itself with its own intent. */
    private static NotificationActivity reopened(NotificationActivity a) {
        waitFor(a::isFinishing);
        Intent again = nextStarted(a);
        // The restart must target this same activity; its intent is then launched as a new
        // instance.
        assertEquals(NotificationActivity.class.getName(), again.getComponent().getClassName());
        return open(again);
    }

    private static View page(NotificationActivity a, int tab) {
        ((ViewPager2) a.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        waitFor(() -> {
            // ViewPager2's fragment adapter tags each page's fragment "f" plus its item id, so the
            // tag is built from the tab index.
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + tab);
            return f != null && f.getView() != null && !f.getView().findViewById(R.id.notif_progress).isShown();
        });
        // A short extra idle lets the RecyclerView bind its rows, so getChildAt returns a laid-out
        // item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a.getSupportFragmentManager().findFragmentByTag("f" + tab).getView();
    }

    private static RecyclerView list(NotificationActivity a, int tab) {
        return page(a, tab).findViewById(R.id.notif_list);
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs whatever the button click posted before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
