/*
 * Keeps the activity given at construction in a final field, so each helper is tied to one
 * activity.
 */
package utils;

import android.app.Activity;

/**
 * Ties a web view of the server's pages to its activity, so that leaving for a page outside the
 * app does not count as the app going to the background.
 */
public class LockScreenHelper {

    private final Activity activity;

    public LockScreenHelper(Activity activity) {
        this.activity = activity;
    }

}
