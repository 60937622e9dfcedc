package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in server's state: the catalogue read from data.json and what the requests change —
 * accounts and their tokens, transactions, deposits, notifications, verification codes and the
 * pushes that would have gone out through FCM. Callers hold its monitor.
 */
final class Store {

    static final String TOKEN_ERROR = "Token tidak benar, silakan login kembali.";
    static final String LOGIN_FIRST = "Silakan login terlebih dahulu.";

    final JSONObject data;
    final List<JSONObject> transactions = new ArrayList<>();
    final List<JSONObject> deposits = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    /** Verification requests by their token: purpose, contact, code, created, help, verified. */
    final Map<String, JSONObject> pending = new LinkedHashMap<>();
    /** The last code sent to each contact (phone "08…" or lower-case e-mail). */
    final Map<String, String> codes = new HashMap<>();
    final List<StandInServer.Push> pushes = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int nextTransactionId = 1001;
    private int nextDepositId = 501;
    private int nextNotificationId = 1;
    private int nextUserId = 1;

    Store(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            nextUserId = Math.max(nextUserId, user.getInt("id") + 1);
            welcome(user);
        }
    }

    static JSONObject load() throws Exception {
        Path file = dataFile();
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** data.json: property standin.data, else under the working directory, else above the class. */
    static Path dataFile() throws Exception {
        String property = System.getProperty("standin.data");
        if (property != null) return Paths.get(property);
        Path relative = Paths.get("stubs/server/standin/data.json");
        if (Files.exists(relative)) return relative;
        Path dir = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (; dir != null; dir = dir.getParent()) {
            for (String name : new String[]{"stubs/server/standin/data.json", "standin/data.json"})
                if (Files.exists(dir.resolve(name))) return dir.resolve(name);
        }
        throw new IllegalStateException("data.json not found");
    }

    // ---- replies ----

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("success", true).put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /** A business refusal of order/deposit: the request was understood, the action not taken. */
    static JSONObject refuse(String message) throws JSONException {
        return ok(message).put("status", false);
    }

    static JSONObject page(List<JSONObject> items, int page, int size) throws JSONException {
        int pages = Math.max(1, (items.size() + size - 1) / size);
        JSONArray results = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * size; i < items.size() && results.length() < size; i++)
            results.put(items.get(i));
        return new JSONObject().put("success", true).put("pages", pages).put("results", results);
    }

    // ---- values ----

    Object option(String key) {
        return data.optJSONObject("server").opt(key);
    }

    int pageSize() {
        return data.optJSONObject("server").optInt("page_size", 10);
    }

    static String money(long amount) {
        return (amount < 0 ? "-" : "") + "Rp" + String.format(Locale.US, "%,d", Math.abs(amount)).replace(',', '.');
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    static long number(String value, long def) {
        String digits = digits(value);
        try {
            return digits.isEmpty() ? def : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optString(i).equals(value)) return true;
        return false;
    }

    /** A phone number as the server keeps it: digits, 62 written as 0. */
    static String phone(String value) {
        String digits = digits(value);
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    /** A contact as the server keys it: an e-mail in lower case, else a phone number. */
    static String contact(String value) {
        if (value == null) return "";
        return value.contains("@") ? value.trim().toLowerCase(Locale.ROOT) : phone(value);
    }

    static String form(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value.trim();
    }

    String token() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) token.append(String.format("%02x", random.nextInt(256)));
        return token.toString();
    }

    String newCode() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    // ---- accounts ----

    List<JSONObject> users() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) list.add(users.optJSONObject(i));
        return list;
    }

    /** The account whose username, e-mail or phone is the given value. */
    JSONObject findUser(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String key = contact(value);
        for (JSONObject user : users()) {
            if (user.optString("username").equalsIgnoreCase(value.trim())
                    || user.optString("email").equalsIgnoreCase(key)
                    || (!key.isEmpty() && phone(user.optString("phone")).equals(key))) return user;
        }
        return null;
    }

    /** The signed-in account of a request, or null when its username and token do not match. */
    JSONObject auth(Map<String, String> form) {
        String username = form(form, "auth_username");
        String token = form(form, "auth_token");
        if (username.isEmpty() || token.isEmpty()) return null;
        for (JSONObject user : users())
            if (user.optString("username").equalsIgnoreCase(username) && token.equals(user.optString("token")))
                return user;
        return null;
    }

    static boolean guest(Map<String, String> form) {
        return form(form, "auth_username").isEmpty() && form(form, "auth_token").isEmpty();
    }

    JSONObject addUser(JSONObject user) throws JSONException {
        user.put("id", nextUserId++);
        data.getJSONArray("users").put(user);
        welcome(user);
        return user;
    }

    private void welcome(JSONObject user) throws JSONException {
        JSONArray seeds = data.optJSONArray("notifications");
        for (int i = 0; seeds != null && i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            notify(user, seed.optInt("type", 1), seed.getString("title"), seed.getString("message"));
        }
    }

    void notify(JSONObject user, int type, String title, String message) throws JSONException {
        notifications.add(0, new JSONObject().put("id", nextNotificationId++).put("user", user.getInt("id"))
                .put("type", type).put("title", title).put("message", message)
                .put("date", date(System.currentTimeMillis())).put("read", false));
    }

    int unread(JSONObject user) {
        int count = 0;
        for (JSONObject n : notifications)
            if (n.optInt("user") == user.optInt("id") && !n.optBoolean("read")) count++;
        return count;
    }

    /** Keeps a message that would have been pushed through FCM to the account's device. */
    void push(String fcmToken, Map<String, String> payload) {
        pushes.add(new StandInServer.Push(fcmToken == null ? "" : fcmToken, payload));
    }

    // ---- verification codes ----

    /** Issues a code for a contact: it would go out by WhatsApp or e-mail; tests read it. */
    JSONObject issue(String purpose, String contact) throws JSONException {
        JSONObject request = new JSONObject().put("purpose", purpose).put("contact", contact)
                .put("code", newCode()).put("token", token()).put("created", System.currentTimeMillis());
        pending.put(request.getString("token"), request);
        if (!purpose.equals("fcm") && !purpose.equals("verified")) codes.put(contact, request.getString("code"));
        return request;
    }

    /** A live verification request of the purpose, for the contact when one is given. */
    JSONObject pending(String token, String purpose, String contact) {
        JSONObject request = token == null ? null : pending.get(token);
        if (request == null || !request.optString("purpose").equals(purpose)) return null;
        long minutes = data.optJSONObject("server").optLong("code_minutes", 10);
        if (System.currentTimeMillis() - request.optLong("created") > minutes * 60_000L) return null;
        if (contact != null && !request.optString("contact").equals(contact)) return null;
        return request;
    }

    // ---- catalogue ----

    JSONObject voucher(int id) {
        JSONArray vouchers = data.optJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++)
            if (vouchers.optJSONObject(i).optInt("id") == id) return vouchers.optJSONObject(i);
        return null;
    }

    JSONObject product(String id) {
        JSONArray products = data.optJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            if (products.optJSONObject(i).optString("id").equals(id)) return products.optJSONObject(i);
        return new JSONObject();
    }

    private static final String[] VOUCHER_KEYS = {"id", "product_id", "provider_id", "provider_name", "name",
            "description", "image", "price", "shipping_type", "customer_check_id", "phone_check_id",
            "min_quantity", "max_quantity", "status", "url"};

    /** A voucher as the app reads it (models.Voucher.fromJson), without the server's own keys. */
    static JSONObject voucherView(JSONObject voucher) throws JSONException {
        JSONObject view = new JSONObject();
        for (String key : VOUCHER_KEYS) if (voucher.has(key)) view.put(key, voucher.get(key));
        return view.put("price_str", money(voucher.getLong("price")));
    }

    JSONObject payment(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optJSONObject(i).optString("id").equals(id)) return list.optJSONObject(i);
        return null;
    }

    /** The customer record of an inquiry check ("customers" in data.json), or null. */
    JSONObject customer(String checkId, String number) {
        JSONObject byNumber = data.optJSONObject("customers").optJSONObject(checkId);
        if (byNumber == null || number == null) return null;
        JSONObject found = byNumber.optJSONObject(number.trim());
        if (found == null) found = byNumber.optJSONObject(phone(number));
        if (found == null && !number.matches("[0-9+. -]*")) {
            try {
                found = byNumber.optJSONObject(phone(new String(Base64.getDecoder().decode(number.trim()), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return found;
    }

    boolean hasCheck(String checkId) {
        return data.optJSONObject("customers").has(checkId);
    }

    // ---- records ----

    JSONObject transaction(JSONObject user, int id) {
        for (JSONObject t : transactions)
            if (t.optInt("id") == id && (user == null || t.optInt("user") == user.optInt("id"))) return t;
        return null;
    }

    JSONObject deposit(JSONObject user, int id) {
        for (JSONObject d : deposits)
            if (d.optInt("id") == id && (user == null || d.optInt("user") == user.optInt("id"))) return d;
        return null;
    }

    int nextTransactionId() {
        return nextTransactionId++;
    }

    int nextDepositId() {
        return nextDepositId++;
    }

    JSONObject userById(int id) {
        for (JSONObject user : users()) if (user.optInt("id") == id) return user;
        return null;
    }

    void addBalance(JSONObject user, long amount) throws JSONException {
        user.put("balance", user.optLong("balance") + amount);
    }

    /**
     * A copy of a display section with the account's values put in: {name}, {username},
     * {balance_str}, {unread}.
     */
    Object fill(Object template, JSONObject user) throws JSONException {
        if (template instanceof JSONObject) {
            JSONObject source = (JSONObject) template, copy = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, fill(source.get(key), user));
            }
            return copy;
        }
        if (template instanceof JSONArray) {
            JSONArray source = (JSONArray) template, copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) copy.put(fill(source.get(i), user));
            return copy;
        }
        if (template instanceof String) {
            String text = (String) template;
            return text.replace("{name}", user == null ? "" : user.optString("name"))
                    .replace("{username}", user == null ? "" : user.optString("username"))
                    .replace("{balance_str}", user == null ? "" : money(user.optLong("balance")))
                    .replace("{unread}", user == null ? "0" : String.valueOf(unread(user)));
        }
        return template;
    }

    /** Undoes the app's phone encryption: "9", then each digit shifted by the key digit for its place. */
    static String decryptPhone(String encrypted) {
        String key = "3847210596";
        StringBuilder phone = new StringBuilder();
        for (int i = 1; i < encrypted.length(); i++)
            phone.append((encrypted.charAt(i) - '0' - (key.charAt((i - 1) % key.length()) - '0') + 10) % 10);
        return phone.toString();
    }
}
