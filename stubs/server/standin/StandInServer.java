package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's own server, which cannot be had here: a small working replacement on the
 * JDK's HTTP server, bound to 127.0.0.1 on a free port. It answers the app's API (form POSTs to
 * api/&lt;endpoint&gt;, JSON replies; see API.md next to this file) from its data file
 * (stubs/server/standin/data.json) with real state: accounts, tokens, balances, orders that become
 * transactions, deposits, verification codes, notifications and settings. Images the data names are
 * served from images/&lt;name&gt;.png as small solid PNGs. Tests start it in-process with
 * {@link #start()}; {@link #main} starts it by hand.
 * <p>
 * The methods under "the outside world" let a test play what cannot be had here: the WhatsApp and
 * e-mail that carry codes, the push service (FCM), the bank that confirms a payment, and seeding.
 */
public final class StandInServer {

    /** A message the server would have sent through FCM: its data payload and the device token. */
    public static final class Push {
        public final String to;
        public final Map<String, String> data;

        Push(String to, Map<String, String> data) {
            this.to = to;
            this.data = Collections.unmodifiableMap(new HashMap<>(data));
        }

        @Override
        public String toString() {
            return "Push to " + to + ": " + data;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final AccountHandler accounts;
    private final OrderHandler orders;
    private final SectionHandler sections;

    private StandInServer(Store store) throws IOException {
        this.store = store;
        accounts = new AccountHandler(store);
        orders = new OrderHandler(store);
        sections = new SectionHandler(store, orders);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts a fresh server (state as in data.json) on a free port of 127.0.0.1. */
    public static StandInServer start() {
        try {
            return new StandInServer(new Store(Store.load()));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- the outside world ----

    /** The last verification code sent to a phone number or e-mail address (by WhatsApp or e-mail), or null. */
    public String codeFor(String contact) {
        synchronized (store) {
            return store.codes.get(Store.contact(contact));
        }
    }

    /** The messages the server would have pushed through FCM since the last call, oldest first. */
    public List<Push> takePushes() {
        synchronized (store) {
            List<Push> taken = new ArrayList<>(store.pushes);
            store.pushes.clear();
            return taken;
        }
    }

    /**
     * The help center has received the user's WhatsApp message for the pending help-center
     * verification of a phone number: pushes {token: Base64("code:token")} to the device and
     * returns that payload, or null when no such verification waits.
     */
    public Map<String, String> helpCenterMessage(String phone, String fcmToken) {
        synchronized (store) {
            JSONObject found = null;
            for (JSONObject request : store.pending.values())
                if (request.optBoolean("help") && request.optString("contact").equals(Store.contact(phone))) found = request;
            if (found == null) return null;
            Map<String, String> payload = new HashMap<>();
            payload.put("token", Base64.getEncoder().encodeToString(
                    (found.optString("code") + ":" + found.optString("token")).getBytes(StandardCharsets.UTF_8)));
            store.push(fcmToken, payload);
            return payload;
        }
    }

    /** The bank or counter confirms a payment: kind "deposit" or "transaction". False when nothing waits. */
    public boolean confirmPayment(String kind, int id) {
        synchronized (store) {
            try {
                return orders.confirmPayment(kind, id);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The live record of an account (balance, pin, password, token, security, settings, ...), or null. */
    public JSONObject user(String username) {
        synchronized (store) {
            return store.findUser(username);
        }
    }

    /** Sets one value of a data.json object, e.g. put("config", "pin_required", false) or put("server", "help_center", true). */
    public void put(String section, String key, Object value) {
        synchronized (store) {
            try {
                store.data.getJSONObject(section).put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    // ---- routing ----

    private JSONObject route(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "get":
                return sections.handle(form);
            case "get-app-config":
                return new JSONObject().put("success", true).put("results", store.data.getJSONObject("app_config"));
            case "login": case "validate-pin": case "pre-register": case "register": case "register-terms":
            case "forgot-password": case "request-token": case "update-security": case "verify-phone":
            case "update-password": case "update-pin":
                return accounts.handle(endpoint, form);
            case "order": case "deposit": case "product-choice": case "delete-transaction": case "mark-paid":
            case "record-payment": case "notifications-mark-as-read": case "delete-notifications":
                return orders.handle(endpoint, form);
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JSONObject reply;
                String error = null;
                synchronized (store) {
                    try {
                        reply = route(path.substring(5), form);
                    } catch (JSONException | RuntimeException e) {
                        reply = null;
                        error = "Kesalahan server: " + e.getMessage();
                    }
                }
                if (reply == null && error == null) error = "Endpoint tidak dikenal: " + path;
                String body = reply != null ? reply.toString() : "{\"success\":false,\"message\":" + JSONObject.quote(error) + "}";
                send(exchange, reply != null || error.startsWith("Kesalahan") ? 200 : 404, "application/json; charset=utf-8",
                        body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                String name = path.substring(8, path.length() - 4);
                int width = name.contains("banner") ? 320 : name.contains("splash") ? 180 : name.contains("struk") ? 160 : 64;
                int height = name.contains("banner") ? 120 : name.contains("splash") ? 320 : name.contains("struk") ? 240 : 64;
                send(exchange, 200, "image/png", png(width, height, name.hashCode()));
            } else {
                String page = path.replaceAll("^/+|/+$", "");
                String html;
                synchronized (store) {
                    html = page.equals("privacy-policy") ? store.data.optString("privacy_policy")
                            : page.equals("tos") ? store.data.optString("terms")
                            : page.equals("product-details") ? detailsPage(exchange.getRequestURI().getRawQuery())
                            : store.data.optJSONObject("pages").optString(page, null);
                }
                if (html == null) send(exchange, 404, "text/html; charset=utf-8", "<p>Halaman tidak ditemukan.</p>".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The details page of the voucher named by voucher_id: its name and description. */
    private String detailsPage(String query) {
        JSONObject voucher = store.voucher((int) Store.number(parseForm(query).get("voucher_id"), 0));
        return voucher == null ? null : "<h3>" + voucher.optString("name") + "</h3><p>" + voucher.optString("description") + "</p>";
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A solid PNG whose colour comes from the seed (one hue per image name, mid saturation). */
    static byte[] png(int width, int height, int seed) {
        int hue = Math.floorMod(seed, 360), mid = 98 + (int) (119 * (1 - Math.abs(hue % 120 / 60.0 - 1)));
        int[] rgb = hue < 60 ? new int[]{217, mid, 98} : hue < 120 ? new int[]{mid, 217, 98} : hue < 180 ? new int[]{98, 217, mid}
                : hue < 240 ? new int[]{98, mid, 217} : hue < 300 ? new int[]{mid, 98, 217} : new int[]{217, 98, mid};
        int r = rgb[0], g = rgb[1], b = rgb[2];
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(r);
                rows.write(g);
                rows.write(b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
