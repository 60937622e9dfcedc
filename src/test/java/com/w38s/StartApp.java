/*
 * Walks the app screen by screen from its launcher against a StandInServer. Each screen is built
 * from the intent the previous one started. settle then lets the screen load until it opens
 * another screen or goes quiet, and show prints its visible text and saves a picture of it. The
 * walk stops when a screen starts nothing, or after eight screens. On a login screen that starts
 * nothing, the user and password from system properties are typed in once and the login button is
 * pressed.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import core.Session;
import standin.StandInServer;

/**
 * The README's start command: runs the app from its launcher in Robolectric against the stand-in
 * server, prints each screen's visible text and writes a PNG of it under target/screens/.
 * With -Dstart.user and -Dstart.password it signs in on the login screen, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private int screen;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        System.out.println("Stand-in server at " + server.url());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Session.SERVER_URL, server.url()).putString("fcm_token", "start-device").commit();
        String user = System.getProperty("start.user", "");
        Intent next = new Intent(app, StartupActivity.class);
        // Eight steps at most, so screens that keep opening each other cannot loop for ever.
        for (int step = 0; next != null && step < 8; step++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = settle();
            show(activity);
            // Fires only when the login screen came to rest without leaving, and only while a user
            // name is still set.
            if (next == null && activity instanceof LoginActivity && !user.isEmpty()) {
                ((EditText) activity.findViewById(R.id.login_username)).setText(user);
                ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.btn_login).performClick();
                // Cleared so that a later login screen, after a failed sign-in, is shown but not
                // filled in again.
                user = "";
                next = settle();
            }
        }
        server.stop();
    }

    /** Lets the screen load until it starts another one or has been quiet a while; the started one. */
    private Intent settle() throws InterruptedException {
        // Four seconds overall, in 50 ms steps of looper time; a start inside the app ends the
        // wait at once.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedActivity();
            // Intents without a component, such as a view in a browser, are printed and passed
            // over, and the wait goes on.
            if (started != null && started.getComponent() == null)
                System.out.println("   -> opens outside the app: " + started.getAction() + " " + started.getDataString());
            else if (started != null) return started;
            Thread.sleep(10);
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Screens are numbered in order; for example, the third screen, a LoginActivity, becomes
        // 03-LoginActivity.
        String name = String.format("%02d-%s", ++screen, activity.getClass().getSimpleName());
        System.out.println("== " + name);
        printText(root);
        // At least one pixel each way, since a bitmap cannot have a zero side when the window has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + file.getPath() + ")");
    }

    private static void printText(View view) {
        // A hidden view hides its whole subtree, so none of its children are printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead. Line breaks are flattened so each view prints
            // on a single line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("   " + shown.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
        }
    }
}
