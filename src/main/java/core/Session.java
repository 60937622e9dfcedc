/*
 * Keeps one process-wide Session bound to the application context and sends all kept state through
 * its default SharedPreferences: account credentials, server JSON stored as strings (config,
 * products, payments, groups, history) and display choices. Most readers parse those strings again
 * on each call and fall back to an empty or default result when the text is absent or not valid
 * JSON. Every address is built from getServerUrl, so resolveUrl, getApiUrl, openUrl and the web
 * view loaders all follow SERVER_URL. saveConfig, saveProducts and savePayments must run before
 * the matching lookups return more than their defaults.
 */
package core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Layout;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import config.SettingsProvider;
import data.PaymentCheckRequest;
import models.PaymentOption;
import models.UserProfile;
import utils.ApiClient;
import utils.LockScreenHelper;

/**
 * The app's session: the signed-in account, the data kept from the server, the server address and
 * where links lead. Everything lives in the default SharedPreferences, the same file the settings
 * screen writes.
 */
public class Session {

    /** Theme followed when none was chosen: 0 follows the system (1 light, 2 dark). */
    public static int defaultThemeId = 0;

    /** Preference that holds the server address; the tests and the start point it at the stand-in. */
    public static final String SERVER_URL = "server_url";

    /**
     * Key digits for encryptPhone, used in turn by position. Changing it changes every value
     * encryptPhone produces.
     */
    private static final String PHONE_KEY = "3847210596";

    /**
     * The single shared instance. It is replaced when a caller passes a different application
     * context.
     */
    private static Session instance;

    private final Context context;

    private final SharedPreferences prefs;

    private Session(Context context) {
        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * synchronized, so two threads cannot both see null and build separate instances. The check
     * compares by identity against the application context the constructor stored.
     */
    public static synchronized Session getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new Session(context);
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    // ---- account ----

    public String getAccountId() {
        return prefs.getString("account_id", "");
    }

    public void saveAccountId(String id) {
        prefs.edit().putString("account_id", id).apply();
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public void saveUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public void saveToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public void saveFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    public void setReferrer(String referrer) {
        prefs.edit().putString("referrer", referrer).apply();
    }

    /** The app lock PIN set on this device; "" when none is set. */
    public String getPin() {
        return prefs.getString("pref_use_pin_app", "");
    }

    /** Whether the server asks for the account's PIN (at start-up and with each order). */
    public boolean isPinRequired() {
        // Only a stored JSON true counts. A string "true" or a missing key gives false.
        return Boolean.TRUE.equals(getConfig("pin_required", false));
    }

    public int getPinLength() {
        // Falls back to 6 when the stored value is not a JSON number, e.g. a string "4" still
        // gives 6.
        Object length = getConfig("pin_length", 6);
        return length instanceof Number ? ((Number) length).intValue() : 6;
    }

    // ---- server ----

    /** The server address, ending with a slash. */
    public String getServerUrl() {
        // The built-in R.string.server_url applies until the preference is written. The trailing
        // slash is added here so callers can append paths such as "api/get" directly.
        String url = prefs.getString(SERVER_URL, context.getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    public String getDomain() {
        // Uri.getHost can be null for an address with no host part. The "" returned then never
        // equals a link's host in screenFor.
        String host = Uri.parse(getServerUrl()).getHost();
        return host == null ? "" : host;
    }

    public String getApiUrl(String endpoint) {
        return getServerUrl() + "api/" + endpoint;
    }

    /** A fresh map of the parameters every request carries: who is asking. */
    public <V> Map<String, V> getRequestParams() {
        // Each call builds a new map, so one caller's additions never reach another request. The
        // unchecked cast lets the caller pick the value type, as getTransactionDetails does with
        // String; all three values put here are Strings.
        Map<String, Object> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version", "1.0");
        @SuppressWarnings("unchecked") Map<String, V> typed = (Map<String, V>) params;
        return typed;
    }

    /** A server path or address as a full address; "" stays "". */
    public String resolveUrl(String url) {
        // Anything with a scheme passes through unchanged. A path gets the server address in front
        // with one leading slash dropped, e.g. "/img/a.png" becomes server_url + "img/a.png". null
        // becomes "".
        if (url == null || url.isEmpty() || Uri.parse(url).getScheme() != null) return url == null ? "" : url;
        return getServerUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    public Object glideUrl(String url) {
        return resolveUrl(url);
    }

    /**
     * Opens a link from the server: a path that names one of the app's screens opens that screen,
     * any other link opens outside the app.
     */
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        // The link is resolved first, so a bare path becomes a link on the server's host that
        // screenFor can match.
        Uri uri = Uri.parse(resolveUrl(url));
        Intent intent = screenFor(uri);
        if (intent == null) intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because context is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app handles the link, the exception is swallowed and nothing opens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private Intent screenFor(Uri uri) {
        // Only links on the server's own host that have a path qualify. Leading and trailing
        // slashes are stripped, so "/deposit/" and "deposit" both match a name "deposit".
        if (!getDomain().equals(uri.getHost()) || uri.getPath() == null) return null;
        String screen = uri.getPath().replaceAll("^/+|/+$", "");
        // The two arrays run in parallel: the name at index i opens the class at index i, so both
        // must keep the same order and length.
        String[] names = context.getResources().getStringArray(R.array.app_screen_paths);
        String[] classes = context.getResources().getStringArray(R.array.app_screen_classes);
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(screen)) continue;
            Intent intent = new Intent().setClassName(context, classes[i]);
            // Every query parameter reaches the screen as a String extra, e.g. ?id=5 gives extra
            // "id" = "5".
            for (String key : uri.getQueryParameterNames())
                intent.putExtra(key, uri.getQueryParameter(key));
            return intent;
        }
        return null;
    }

    // ---- configuration from the server ----

    /** Keeps the `config` section of a `get` reply. */
    public void saveConfig(JSONObject response) {
        // Only `config.results` is stored. A reply that lacks either level leaves the config kept
        // earlier untouched.
        JSONObject config = response.optJSONObject("config");
        if (config != null && config.optJSONObject("results") != null)
            prefs.edit().putString("config", config.optJSONObject("results").toString()).apply();
    }

    /** A value of the kept config, else of the app config from `get-app-config`, else def. */
    public Object getConfig(String key, Object def) {
        // `config` is searched before `app_config`. A key holding JSON null counts as absent, so
        // the search moves on to the next source. A corrupt stored string is skipped rather than
        // thrown.
        for (String name : new String[]{"config", "app_config"}) {
            try {
                JSONObject json = new JSONObject(prefs.getString(name, "{}"));
                if (json.has(key) && !json.isNull(key)) return json.get(key);
            } catch (JSONException ignored) {
            }
        }
        return def;
    }

    public SettingsProvider getSettingsProvider() {
        return new SettingsProvider(this);
    }

    public String getBackgroundColor() {
        // An empty or absent color gives null rather than "".
        Object color = getConfig("background_color", "");
        return color.toString().isEmpty() ? null : color.toString();
    }

    public String getRegional() {
        return prefs.getString("regional", "");
    }

    public void setRegional(JSONArray regional) {
        prefs.edit().putString("regional", regional.toString()).apply();
    }

    public void clearRegional() {
        prefs.edit().remove("regional").apply();
    }

    public String getMainPage() {
        return prefs.getString("main_page", "");
    }

    public void saveMainPage(JSONArray mainPage) {
        prefs.edit().putString("main_page", mainPage.toString()).apply();
    }

    public void clearMainPage() {
        prefs.edit().remove("main_page").apply();
    }

    public void saveProducts(JSONArray products) {
        prefs.edit().putString("products", products.toString()).apply();
    }

    public void clearProducts() {
        prefs.edit().remove("products").apply();
    }

    public void savePayments(JSONArray payments) {
        prefs.edit().putString("payments", payments.toString()).apply();
    }

    public void clearPayments() {
        prefs.edit().remove("payments").apply();
    }

    public void savePaymentGroups(JSONObject groups) {
        prefs.edit().putString("payment_group", groups.toString()).apply();
    }

    public void setProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    /** Row (one column) or grid: the viewer's last choice, else the server's product layout. */
    public boolean isRowLayout() {
        // The stored row_layout choice wins. Without it, a product_layout of "list" (also the
        // default) means rows, and any other value means the grid.
        return prefs.getBoolean("row_layout", prefs.getString("product_layout", "list").equals("list"));
    }

    public void setRowLayout(boolean row) {
        prefs.edit().putBoolean("row_layout", row).apply();
    }

    public boolean isLayoutSwitchEnabled() {
        // Only an explicit false turns switching off. An absent value, or any other value, leaves
        // it on.
        return !Boolean.FALSE.equals(getConfig("layout_switch", true));
    }

    public GridLayoutManager createLayoutManager(boolean row) {
        // The row layout is one column and the grid is two columns.
        return new GridLayoutManager(context, row ? 1 : 2);
    }

    /** Keeps each voucher's description by its id. */
    public void saveDescriptions(Map<String, String> descriptions) {
        try {
            // Merges into the descriptions already kept: ids in the new map overwrite, other ids
            // stay, so descriptions build up across calls.
            JSONObject kept = new JSONObject(prefs.getString("voucher_descriptions", "{}"));
            for (Map.Entry<String, String> entry : descriptions.entrySet())
                kept.put(entry.getKey(), entry.getValue());
            prefs.edit().putString("voucher_descriptions", kept.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    // ---- products and payments ----

    private JSONObject findProduct(String productId) {
        try {
            // Searches the kept product list from the start on every call, and the first product
            // whose id matches wins. An absent or corrupt list gives null.
            JSONArray products = new JSONArray(prefs.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("id").equals(productId)) return product;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /** The form rules of a product kept at start-up; the plain rules when it is not kept. */
    public UserProfile getUserProfile(String productId) {
        JSONObject product = findProduct(productId);
        return UserProfile.fromJson(productId, product != null ? product : new JSONObject());
    }

    /** The details page of a product's voucher, or "" when the product has none. */
    public String getDetailsUrl(String productId, int voucherId) {
        JSONObject product = findProduct(productId);
        String url = product == null ? "" : product.optString("details_url");
        if (url.isEmpty()) return "";
        // Adds voucher_id after "&" or "?" depending on whether the address already has a query,
        // e.g. "p/x?a=1" with voucher 7 gives "p/x?a=1&voucher_id=7", then resolves the result
        // against the server.
        return resolveUrl(url + (url.contains("?") ? "&" : "?") + "voucher_id=" + voucherId);
    }

    /** The inquiry check configured for a provider, or null when it has none. */
    public PaymentCheckRequest getCheckRequest(int providerId, int voucherId) {
        // check_requests must be a JSON object keyed by the provider id as a string. key defaults
        // to "customer_id" when the entry leaves it out.
        Object checks = getConfig("check_requests", null);
        if (!(checks instanceof JSONObject)) return null;
        JSONObject check = ((JSONObject) checks).optJSONObject(String.valueOf(providerId));
        if (check == null) return null;
        PaymentCheckRequest request = new PaymentCheckRequest();
        request.setProviderId(providerId);
        request.setVoucherId(voucherId);
        request.setId(check.optString("id"));
        request.setKey(check.optString("key", "customer_id"));
        return request;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        ArrayList<PaymentOption> options = new ArrayList<>();
        try {
            // getJSONObject throws out of the whole loop, so the options parsed before a bad entry
            // are returned and the rest are dropped.
            JSONArray payments = new JSONArray(prefs.getString("payments", "[]"));
            for (int i = 0; i < payments.length(); i++)
                options.add(PaymentOption.fromJson(payments.getJSONObject(i)));
        } catch (JSONException ignored) {
        }
        return options;
    }

    /**
     * The kept payment groups, each with its payment options; ids limits the options (null: all),
     * skipEmpty leaves out the groups that keep no option.
     */
    public ArrayList<PaymentOption.PaymentGroup> getPaymentGroups(List<String> ids, boolean skipEmpty) {
        ArrayList<PaymentOption.PaymentGroup> groups = new ArrayList<>();
        Map<String, PaymentOption> options = new HashMap<>();
        // Options are indexed by id so each group's member ids can be looked up. A later option
        // with the same id replaces an earlier one.
        for (PaymentOption option : getPaymentOptions()) options.put(option.getId(), option);
        try {
            JSONObject kept = new JSONObject(prefs.getString("payment_group", "{}"));
            Iterator<String> titles = kept.keys();
            while (titles.hasNext()) {
                String title = titles.next();
                JSONArray members = kept.getJSONArray(title);
                ArrayList<PaymentOption> list = new ArrayList<>();
                for (int i = 0; i < members.length(); i++) {
                    PaymentOption option = options.get(members.getString(i));
                    // Member ids with no kept option are skipped. When ids is given, options
                    // outside it are skipped too.
                    if (option != null && (ids == null || ids.contains(option.getId()))) list.add(option);
                }
                // With skipEmpty false, a group can come back with an empty list.
                if (skipEmpty && list.isEmpty()) continue;
                groups.add(new PaymentOption.PaymentGroup().setName(title).setPayments(list));
            }
        } catch (JSONException ignored) {
        }
        return groups;
    }

    public String formatCurrency(long amount) {
        // Indonesian number grouping uses dots, so 15000 becomes "Rp15.000".
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("in", "ID"));
        return "Rp" + format.format(amount);
    }

    /** A phone number in the local form: digits only, 62 turned into 0. */
    public String formatPhone(String phone) {
        if (phone == null) return "";
        String digits = phone.replaceAll("[^0-9]", "");
        // Non-digits are removed first, so "+62 812-34" becomes "081234". A number that does not
        // start with 62 comes back as bare digits.
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    /**
     * A phone number as products that ask for it carry it: "9", then each digit shifted by the
     * server's key digit for its place. It stays digits, as the purchase form keeps only digits.
     */
    public String encryptPhone(String phone) {
        // Formatting is stripped first, so the result is always the "9" followed by one digit per
        // input digit. Each output digit is (input digit + key digit at position i mod key length)
        // mod 10, which keeps it in 0–9. A null phone throws, unlike formatPhone.
        String digits = phone.replaceAll("[^0-9]", "");
        StringBuilder encrypted = new StringBuilder("9");
        for (int i = 0; i < digits.length(); i++)
            encrypted.append((digits.charAt(i) - '0' + PHONE_KEY.charAt(i % PHONE_KEY.length()) - '0') % 10);
        return encrypted.toString();
    }

    /** Keeps the numbers last bought for, newest first, per product. */
    public void saveHistory(String profileKey, String value) {
        // An empty value is never recorded.
        if (value == null || value.isEmpty()) return;
        try {
            JSONArray old = new JSONArray(prefs.getString("history_" + profileKey, "[]"));
            // The new value goes first, and older entries follow in their order with any copy of
            // the value removed; the list stops at 10. E.g. old [b, a, c] saving a gives [a, b,
            // c].
            JSONArray history = new JSONArray().put(value);
            for (int i = 0; i < old.length() && history.length() < 10; i++)
                if (!old.getString(i).equals(value)) history.put(old.getString(i));
            prefs.edit().putString("history_" + profileKey, history.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public void getTransactionDetails(ApiClient client, int id, ApiClient.ApiCallback callback) {
        // Adds the transaction id under the bracketed requests key to the shared auth parameters
        // and posts to the `get` endpoint. The reply goes to callback.
        Map<String, String> params = getRequestParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        client.post(getApiUrl("get"), params, callback);
    }

    // ---- look ----

    public boolean isDarkMode() {
        // Reads the night bit of the configuration currently applied to the resources.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Theme names by theme id, as BaseActivity reads it: 0 system, 1 light, 2 dark. */
    public String[] getThemeNames() {
        return new String[]{context.getString(R.string.theme_system), context.getString(R.string.theme_light), context.getString(R.string.theme_dark)};
    }

    public String[] getPrintSizes() {
        return new String[]{"58mm", "80mm"};
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The index of the character under a touch on a TextView. */
    public int getOffsetForPosition(TextView textView, float x, float y) {
        Layout layout = textView.getLayout();
        if (layout == null) return -1;
        // Touch coordinates are relative to the view, so padding is subtracted and scroll is added
        // to get layout coordinates before finding the line and then the character. Returns -1
        // when the text has not been laid out yet.
        int line = layout.getLineForVertical((int) (y - textView.getTotalPaddingTop() + textView.getScrollY()));
        return layout.getOffsetForHorizontal(line, x - textView.getTotalPaddingLeft() + textView.getScrollX());
    }

    // ---- web pages ----

    /**
     * Prepares a web view for the server's pages: JavaScript on, location allowed, and the
     * `w38s` interface through which a page hands the device location back.
     */
    public void setupWebView(Activity activity, WebView webView, LockScreenHelper lockScreenHelper) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin without prompting, and does not remember the
                // grant (the retain argument is false).
                callback.invoke(origin, true, false);
            }
        });
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setLatLong(double latitude, double longitude) {
                // Page JavaScript calls this on a WebView thread, not the main thread. The
                // coordinates are stored as strings and the time in epoch seconds.
                prefs.edit().putString("latitude", String.valueOf(latitude))
                        .putString("longitude", String.valueOf(longitude))
                        .putLong("location_updated", System.currentTimeMillis() / 1000).apply();
            }
        }, "w38s");
    }

    public void loadHtml(Activity activity, WebView webView, String html, LockScreenHelper lockScreenHelper) {
        setupWebView(activity, webView, lockScreenHelper);
        // Using the server address as the base lets relative links and assets in the HTML resolve
        // against the server.
        webView.loadDataWithBaseURL(getServerUrl(), html, "text/html", "utf-8", null);
    }

    /** Loads a page of the server into a web view whose WebViewClient the caller keeps. */
    public void loadWebView(Context ctx, WebView webView, String url, LockScreenHelper lockScreenHelper) {
        webView.getSettings().setJavaScriptEnabled(true);
        // A relative path is resolved against the server before loading.
        webView.loadUrl(resolveUrl(url));
    }
}
