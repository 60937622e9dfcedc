/*
 * Gives each test a freshly started StandInServer and points the app's stored server address at
 * it, so the app's own requests reach that server. waitFor drives the Robolectric main looper
 * while the app's network replies arrive. post and signIn let a test set up an account directly
 * over HTTP before any screen is launched. launch builds a screen through its whole start-up, and
 * nextStarted reads which screen it opened. Contacts serves fixed address-book rows for tests that
 * read the device's contacts.
 */
package com.w38s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import core.Session;
import standin.StandInServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, the app's server address pointed at it,
 * and helpers to wait for its replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {

    /**
     * Replaced before every test and stopped after it, so no server state carries from one test to
     * the next.
     */
    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = StandInServer.start();
        // Registered so that Picasso has an application context when the app loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address and device token are in place before any
        // screen reads them; a test that needs no token removes it again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Session.SERVER_URL, server.url()).putString("fcm_token", "test-device").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, the server's replies arriving meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15 second deadline. Each round idles the looper before checking, so queued work runs
        // even when the condition already holds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Signs the demo (or another) account in the way LoginActivity does, straight against the server. */
    protected void signIn(String username, String password) throws Exception {
        // The reply must carry a results object with id, username and token, or getJSONObject or
        // getString throws and the test fails. The form values are sent exactly as given.
        JSONObject reply = new JSONObject(post("login", "username=" + username + "&password=" + password));
        JSONObject results = reply.getJSONObject("results");
        Session session = Session.getInstance(context);
        // Saved only after post returns, so the login request itself carries whatever credentials
        // the session held before it.
        session.saveAccountId(results.getString("id"));
        session.saveUsername(results.getString("username"));
        session.saveToken(results.getString("token"));
    }

    /** A raw form POST to the stand-in, for a test's own set-up. */
    protected String post(String endpoint, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "api/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        Session session = Session.getInstance(context);
        // Every request carries the session's stored username and token plus a fixed app version,
        // the same fields the app adds to its own calls.
        String body = form + "&auth_username=" + URLEncoder.encode(session.getUsername(), StandardCharsets.UTF_8)
                + "&auth_token=" + URLEncoder.encode(session.getToken(), StandardCharsets.UTF_8) + "&app_version=1.0";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // On an error status HttpURLConnection throws here, so a refused request fails the calling
        // test rather than returning a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs create, start and resume and makes the window visible, so the returned screen
        // has already done its first layout.
        return controller.setup().get();
    }

    /** The next activity the given one started, as an intent. */
    protected static Intent nextStarted(Activity activity) {
        // Consumes the intent: a second call returns the next one started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The device's contacts: two people with one phone row each. */
    public static class Contacts extends ContentProvider {
        /**
         * Columns are the phone row's _id, the contact_id, the number and the display name.
         */
        static final String[][] ROWS = {{"7", "1", "+62 812-3456-7890", "Budi"}, {"8", "2", "0857 0000 1111", "Ani"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name", "photo_uri", "has_phone_number"});
            // Paths under /data are phone rows filtered by args[0]; any other path returns every
            // contact. With selection "contact_id = ?" and args {"2"}, only the second row matches
            // and its _id is "8". Any other selection compares args[0] with the phone row's own
            // _id.
            boolean phones = uri.getPath().startsWith("/data");
            for (String[] row : ROWS)
                if (!phones || args[0].equals(selection.startsWith("contact_id") ? row[1] : row[0]))
                    cursor.addRow(new Object[]{phones ? row[0] : row[1], row[1], row[2], row[3], null, 1});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
