package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's `get`: sections asked as requests[N]=name or requests[name][arg]=value,
 * each answered under its own name with its own success.
 */
final class SectionHandler {

    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?");
    private static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("account", "balance",
            "unread_notification_count", "popup", "deposit_history", "deposit_details", "settings",
            "transaction_details", "transactions", "notifications"));
    /** Sections answered straight from data.json as {success, results} (placeholders filled). */
    private static final Set<String> DISPLAY = new HashSet<>(Arrays.asList("products", "regional", "payments",
            "payment_group", "config", "top_menu", "top_menu_v5", "bottom_menu", "toolbar", "toolbar_button"));

    private final Store store;
    private final OrderHandler orders;

    SectionHandler(Store store, OrderHandler orders) {
        this.store = store;
        this.orders = orders;
    }

    JSONObject handle(Map<String, String> form) throws JSONException {
        Map<String, Map<String, String>> requests = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            Matcher m = REQUEST.matcher(entry.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null) requests.computeIfAbsent(entry.getValue().trim(), k -> new LinkedHashMap<>());
            else requests.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(m.group(2), entry.getValue());
        }
        JSONObject user = store.auth(form);
        if (user == null && !Store.guest(form)) return Store.fail(Store.TOKEN_ERROR);
        if (user != null && !user.optBoolean("phone_verified", true) && Boolean.TRUE.equals(store.option("require_phone_verification")))
            return Store.fail("Nomor HP Anda belum diverifikasi.").put("error_code", "unverified");
        JSONObject reply = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : requests.entrySet()) {
            String name = request.getKey();
            Map<String, String> args = request.getValue();
            reply.put(name, user == null && PRIVATE.contains(name) ? Store.fail(Store.LOGIN_FIRST) : section(name, args, user));
        }
        return reply;
    }

    private JSONObject section(String name, Map<String, String> args, JSONObject user) throws JSONException {
        if (DISPLAY.contains(name)) {
            Object value = store.data.opt(name);
            if (value == null || value == JSONObject.NULL) return Store.fail("Tidak tersedia.");
            return new JSONObject().put("success", true).put("results", store.fill(value, user));
        }
        switch (name) {
            case "main_page": return new JSONObject().put("success", true).put("results", mainPage(user));
            case "product_layout": return new JSONObject().put("success", true).put("result", store.data.optString("product_layout", "list"));
            case "max_cart_item": return new JSONObject().put("success", true).put("result", store.data.optInt("max_cart_item", 10));
            case "navigation_menu":
                return new JSONObject().put("success", true).put("override", false)
                        .put("results", store.fill(store.data.getJSONArray("navigation_menu"), user));
            case "account": return new JSONObject().put("success", true).put("results", account(user));
            case "balance":
                return new JSONObject().put("success", true).put("results", new JSONObject()
                        .put("balance", user.optLong("balance")).put("balance_str", Store.money(user.optLong("balance"))));
            case "unread_notification_count": return new JSONObject().put("success", true).put("result", store.unread(user));
            case "popup": {
                JSONObject popup = store.data.optJSONObject("popup");
                if (popup == null || !popup.optBoolean("enabled") || user.optBoolean("popup_seen"))
                    return Store.fail("Tidak ada pengumuman.");
                user.put("popup_seen", true);
                JSONObject results = (JSONObject) store.fill(popup, user);
                results.remove("enabled");
                return new JSONObject().put("success", true).put("results", results);
            }
            case "privacy_policy": return new JSONObject().put("success", true).put("content", store.data.optString("privacy_policy"));
            case "splash_screen": {
                JSONObject splash = store.data.optJSONObject("splash_screen");
                if (splash == null || !splash.optBoolean("enabled")) return Store.fail("Tidak ada splash.");
                return new JSONObject().put("success", true).put("results", new JSONObject()
                        .put("image_url", splash.getString("image_url")).put("timeout", splash.getInt("timeout"))
                        .put("expired", splash.optLong("expired")));
            }
            case "deposit_terms": return new JSONObject().put("success", true).put("results", store.data.getJSONObject("deposit_terms"));
            case "deposit_history": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject d : store.deposits) if (d.optInt("user") == user.optInt("id")) list.add(OrderHandler.depositView(d));
                return Store.page(list, (int) Store.number(args.get("page"), 1), store.pageSize());
            }
            case "deposit_details": {
                JSONObject d = store.deposit(user, (int) Store.number(args.get("id"), 0));
                return d == null ? Store.fail("Data isi saldo tidak ditemukan.") : Store.ok("").put("results", OrderHandler.depositView(d));
            }
            case "transaction_details": {
                JSONObject t = store.transaction(user, (int) Store.number(args.get("id"), 0));
                if (t == null) return Store.fail("Transaksi tidak ditemukan.");
                orders.look(t);
                return Store.ok("").put("results", orders.transactionView(t));
            }
            case "transactions": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject t : store.transactions) {
                    if (t.optInt("user") != user.optInt("id")) continue;
                    list.add(new JSONObject().put("id", t.getInt("id")).put("product", store.voucher(t.getInt("voucher_id")).getString("name"))
                            .put("customer_id", t.getString("target")).put("price_str", Store.money(t.getLong("total")))
                            .put("status", t.getString("status")).put("date", t.getString("date")));
                }
                return Store.page(list, (int) Store.number(args.get("page"), 1), store.pageSize());
            }
            case "notifications": {
                int type = (int) Store.number(args.get("type"), 2);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject n : store.notifications) {
                    if (n.optInt("user") != user.optInt("id") || (type != 2 && n.optInt("type") != type)) continue;
                    JSONObject row = new JSONObject(n.toString());
                    row.remove("user");
                    list.add(row);
                }
                return Store.page(list, (int) Store.number(args.get("page"), 1), store.pageSize());
            }
            case "vouchers_by_id": {
                JSONArray results = new JSONArray();
                for (String id : String.valueOf(args.get("id")).split(",")) {
                    JSONObject voucher = store.voucher((int) Store.number(id, -1));
                    if (voucher != null) results.put(Store.voucherView(voucher));
                }
                return new JSONObject().put("success", true).put("results", results);
            }
            case "coupon": return coupons(args);
            case "shipping_costs": return shippingCosts(args);
            case "settings": return "set".equals(args.get("action")) ? saveSetting(args, user) : settings(user);
        }
        if ("check".equals(args.get("action"))) return check(args);
        return Store.fail("Permintaan tidak dikenal: " + name);
    }

    private JSONObject account(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getInt("id")).put("username", user.getString("username"))
                .put("name", user.optString("name")).put("email", user.optString("email")).put("phone", user.optString("phone"))
                .put("address", user.optString("address")).put("balance", user.optLong("balance"))
                .put("balance_str", Store.money(user.optLong("balance")))
                .put("phone_verified", user.optBoolean("phone_verified")).put("email_verified", user.optBoolean("email_verified"))
                .put("security", new JSONObject(user.getJSONObject("security").toString()));
    }

    /** The main page; an entry with "voucher_id" is answered with that "voucher" (and its name and image). */
    private JSONArray mainPage(JSONObject user) throws JSONException {
        JSONArray page = (JSONArray) store.fill(store.data.getJSONArray("main_page"), user);
        for (int i = 0; i < page.length(); i++) {
            JSONArray items = page.getJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!item.has("voucher_id")) continue;
                JSONObject voucher = Store.voucherView(store.voucher(item.getInt("voucher_id")));
                item.put("voucher", voucher).put("label", item.optString("label", voucher.getString("name")))
                        .put("icon", item.optString("icon", voucher.optString("image")));
            }
        }
        return page;
    }

    private JSONObject coupons(Map<String, String> args) throws JSONException {
        JSONObject voucher = store.voucher((int) Store.number(args.get("voucher_id"), 0));
        if (voucher == null) return Store.fail("Produk tidak ditemukan.");
        long amount = voucher.getLong("price") * Math.max(1, Store.number(args.get("quantity"), 1));
        JSONArray results = new JSONArray(), coupons = store.data.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            results.put(new JSONObject().put("code", c.getString("code")).put("ref_id", c.getString("ref_id"))
                    .put("name", c.getString("name")).put("description", c.getString("description"))
                    .put("enabled", OrderHandler.couponFits(c, voucher, amount)));
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    private JSONObject shippingCosts(Map<String, String> args) throws JSONException {
        JSONObject voucher = store.voucher((int) Store.number(args.get("voucher_id"), 0));
        if (voucher == null || voucher.optInt("shipping_type") == 0) return Store.fail("Produk ini tidak dikirim.");
        String province = String.valueOf(args.get("province_id"));
        if (orders.city(province, String.valueOf(args.get("city_id"))) == null) return Store.fail("Kota tujuan tidak dikenal.");
        long quantity = Math.max(1, Store.number(args.get("quantity"), 1));
        JSONArray results = new JSONArray(), couriers = store.data.getJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject courier = couriers.getJSONObject(i);
            long cost = orders.shippingCost(courier, province, quantity), amount = voucher.getLong("price") * quantity + cost;
            results.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                    .put("cost", cost).put("cost_str", Store.money(cost)).put("etd", courier.getString("etd"))
                    .put("payment_amount", amount).put("payment_amount_str", Store.money(amount)));
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    /** The inquiry check: rows of the customer the check id and number name, or an HTML note. */
    private JSONObject check(Map<String, String> args) throws JSONException {
        String checkId = String.valueOf(args.get("id"));
        if (!store.hasCheck(checkId)) return Store.fail("Pengecekan tidak tersedia.");
        String number = Store.form(args, "customer_id").isEmpty() ? Store.form(args, "phone_number") : Store.form(args, "customer_id");
        JSONObject customer = store.customer(checkId, number);
        if (customer == null) return new JSONObject().put("success", true).put("result", "<b>Nomor " + number + " tidak ditemukan.</b>");
        if (customer.optInt("pending") > 0) {
            customer.put("pending", customer.optInt("pending") - 1);
            return new JSONObject().put("success", true).put("result", "").put("timeout", store.option("check_timeout"));
        }
        JSONArray rows = new JSONArray(customer.getJSONArray("rows").toString());
        if (customer.has("bill"))
            rows.put(new JSONArray().put("Tagihan").put(customer.optLong("bill") > 0 ? Store.money(customer.optLong("bill")) : "Lunas"));
        return new JSONObject().put("success", true).put("results", rows);
    }

    /** The settings list, each item's defaultValue being the account's stored value. */
    private JSONObject settings(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray(store.data.getJSONArray("settings").toString());
        JSONObject values = user.getJSONObject("settings");
        for (int i = 0; i < list.length(); i++) {
            JSONArray items = list.optJSONObject(i) == null ? null : list.getJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!values.has(item.optString("key"))) continue;
                String value = values.getString(item.getString("key"));
                item.put("defaultValue", item.opt("defaultValue") instanceof Boolean ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return new JSONObject().put("success", true).put("results", list);
    }

    private JSONObject saveSetting(Map<String, String> args, JSONObject user) throws JSONException {
        String key = Store.form(args, "key");
        JSONObject item = null;
        JSONArray list = store.data.getJSONArray("settings");
        for (int i = 0; i < list.length() && item == null; i++) {
            JSONArray items = list.optJSONObject(i) == null ? null : list.getJSONObject(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++)
                if (items.getJSONObject(j).optString("key").equals(key) && !key.isEmpty()) item = items.getJSONObject(j);
        }
        if (item == null || !item.optBoolean("enable")) return Store.fail("Pengaturan tidak dikenal.");
        if (item.optBoolean("pinVerification") && !user.optString("pin").equals(Store.form(args, "pin")))
            return Store.fail("PIN yang Anda masukkan salah.");
        String value = args.containsKey("value") ? args.get("value") : "";
        String type = item.getString("type");
        if (type.equals("switch") || type.equals("checkbox")) {
            if (!value.equals("true") && !value.equals("false")) return Store.fail("Nilai tidak valid.");
        } else if (type.equals("list") || type.equals("dropDown") || type.equals("multiSelectList")) {
            Set<String> allowed = new HashSet<>();
            for (int i = 0; i < item.getJSONArray("items").length(); i++) allowed.add(item.getJSONArray("items").getJSONObject(i).getString("value"));
            List<String> chosen = new ArrayList<>();
            for (String part : (type.equals("multiSelectList") ? value.split(",") : new String[]{value})) {
                if (part.trim().isEmpty() && type.equals("multiSelectList")) continue;
                if (!allowed.contains(part)) return Store.fail("Nilai tidak valid.");
                chosen.add(part);
            }
            value = String.join(",", chosen);
        }
        user.getJSONObject("settings").put(key, value);
        return settings(user).put("message", "Pengaturan disimpan.");
    }
}
