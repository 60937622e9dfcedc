package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Money calls of the stand-in server: orders that take the balance and become transactions (in
 * process on the first look, done after), deposits, product choices, and the calls that change a
 * transaction or the notifications. Also the views of transactions and deposits.
 */
final class OrderHandler {

    static final String IN_PROCESS = "Diproses";
    static final String SUCCESS = "Sukses";
    static final String FAILED = "Gagal";
    static final String WAITING = "Menunggu pembayaran";

    private final Store store;

    OrderHandler(Store store) {
        this.store = store;
    }

    JSONObject handle(String endpoint, Map<String, String> form) throws JSONException {
        JSONObject user = store.auth(form);
        if (user == null) return Store.fail(Store.TOKEN_ERROR);
        switch (endpoint) {
            case "order": return order(user, form);
            case "deposit": return deposit(user, form);
            case "product-choice": return productChoice(user, form);
            case "notifications-mark-as-read":
                for (JSONObject n : store.notifications) if (n.optInt("user") == user.getInt("id")) n.put("read", true);
                return Store.ok("Semua notifikasi ditandai sudah dibaca.");
            case "delete-notifications": {
                String type = Store.form(form, "type");
                if (!type.equals("all") && !type.equals("already_read")) return Store.fail("Jenis hapus tidak dikenal.");
                store.notifications.removeIf(n -> n.optInt("user") == user.optInt("id") && (type.equals("all") || n.optBoolean("read")));
                return Store.ok("Notifikasi dihapus.");
            }
        }
        JSONObject t = store.transaction(user, (int) Store.number(form.get("id"), 0));
        if (t == null) return Store.fail("Transaksi tidak ditemukan.");
        switch (endpoint) {
            case "delete-transaction":
                if (IN_PROCESS.equals(t.getString("status"))) return Store.fail("Transaksi yang sedang diproses tidak dapat dihapus.");
                store.transactions.remove(t);
                return Store.ok("Transaksi berhasil dihapus.");
            case "mark-paid":
                if (t.optLong("paid") > 0) return Store.fail("Transaksi sudah ditandai lunas.");
                t.put("paid", System.currentTimeMillis() / 1000);
                return Store.ok("Transaksi ditandai lunas.");
            case "record-payment": {
                long amount = Store.number(form.get("amount"), 0);
                if (amount <= 0) return Store.fail("Jumlah pembayaran tidak valid.");
                t.getJSONArray("payments").put(new JSONObject().put("amount", amount).put("amount_str", Store.money(amount))
                        .put("status", Store.form(form, "status")).put("source", Store.form(form, "source"))
                        .put("date", Store.date(System.currentTimeMillis())));
                if ("lunas".equals(Store.form(form, "status")) && t.optLong("paid") == 0)
                    t.put("paid", System.currentTimeMillis() / 1000);
                return Store.ok("Pembayaran dicatat.");
            }
        }
        return null;
    }

    private JSONObject order(JSONObject user, Map<String, String> form) throws JSONException {
        JSONObject voucher = store.voucher((int) Store.number(form.get("voucher_id"), 0));
        if (voucher == null || voucher.optInt("status", 1) != 1) return Store.fail("Produk tidak tersedia.");
        JSONObject product = store.product(voucher.getString("product_id"));
        long quantity = Store.number(form.get("quantity"), 1);
        if (quantity < voucher.optInt("min_quantity", 1) || quantity > voucher.optInt("max_quantity", 1))
            return Store.fail("Jumlah harus antara " + voucher.optInt("min_quantity", 1) + " dan " + voucher.optInt("max_quantity", 1) + ".");
        String customerId = Store.form(form, "id_plgn");
        String phone = Store.form(form, "phone");
        if (product.optBoolean("encrypt_phone") && phone.startsWith("9")) phone = Store.decryptPhone(phone);
        boolean shipped = voucher.optInt("shipping_type") != 0;
        if (!product.isNull("customer_id_label") && customerId.isEmpty())
            return Store.fail(product.getString("customer_id_label") + " wajib diisi.");
        if (!shipped && product.optBoolean("phone_required", true) && phone.isEmpty()) return Store.fail("Nomor HP wajib diisi.");
        if (store.data.getJSONObject("config").optBoolean("pin_required")) {
            if (Store.form(form, "pin").isEmpty()) return Store.fail("PIN transaksi diperlukan.");
            if (!Store.form(form, "pin").equals(user.optString("pin"))) return Store.fail("PIN transaksi salah.");
        }
        String target = customerId.isEmpty() ? phone : customerId;
        long window = ((Number) store.option("duplicate_seconds")).longValue() * 1000L;
        if (!"1".equals(Store.form(form, "confirm"))) {
            for (JSONObject t : store.transactions) {
                if (t.optInt("user") == user.getInt("id") && t.optInt("voucher_id") == voucher.getInt("id")
                        && t.optString("target").equals(target) && System.currentTimeMillis() - t.optLong("created") < window)
                    return Store.refuse("Transaksi " + voucher.getString("name") + " ke " + target
                            + " sudah pernah dilakukan pada " + t.getString("date") + ". Lanjutkan?");
            }
        }
        long price = voucher.getLong("price");
        if (voucher.has("bill_check")) {
            JSONObject customer = store.customer(voucher.getString("bill_check"), customerId);
            if (customer == null) return Store.refuse("ID pelanggan tidak ditemukan.");
            if (customer.optLong("bill") <= 0) return Store.refuse("Tagihan sudah lunas.");
            price += customer.optLong("bill");
        }
        long total = price * quantity;
        JSONObject shipping = null;
        if (shipped) {
            JSONObject courier = courier(Store.form(form, "shipping[courier_id]"));
            String province = Store.form(form, "shipping[province_id]");
            if (courier == null) return Store.fail("Pilih kurir pengiriman.");
            if (city(province, Store.form(form, "shipping[city_id]")) == null) return Store.fail("Alamat pengiriman tidak valid.");
            long cost = shippingCost(courier, province, quantity);
            shipping = new JSONObject().put("courier", courier.getString("name")).put("cost", cost).put("cost_str", Store.money(cost));
            for (String key : new String[]{"name", "phone", "province_id", "city_id", "postal_code", "address"})
                shipping.put(key, Store.form(form, "shipping[" + key + "]"));
            total += cost;
        }
        long discount = 0;
        if (!Store.form(form, "coupon_code").isEmpty()) {
            JSONObject coupon = coupon(Store.form(form, "coupon_code"));
            if (coupon == null || !couponFits(coupon, voucher, price * quantity)) return Store.refuse("Kupon tidak berlaku untuk transaksi ini.");
            discount = Math.min(coupon.optLong("discount"), total);
            total -= discount;
        }
        String paymentId = Store.form(form, "payment").isEmpty() ? "balance" : Store.form(form, "payment");
        JSONObject payment = store.payment(store.data.getJSONArray("payments"), paymentId);
        JSONArray allowed = product.optJSONArray("allowed_payments");
        if (payment == null || "off".equals(payment.optString("status")) || (allowed != null && !Store.contains(allowed, paymentId)))
            return Store.refuse("Metode pembayaran tidak tersedia.");
        boolean byBalance = paymentId.equals("balance");
        if (byBalance && user.optLong("balance") < total)
            return Store.refuse("Saldo tidak mencukupi. Saldo Anda " + Store.money(user.optLong("balance")) + ".");
        if (byBalance) store.addBalance(user, -total);
        long now = System.currentTimeMillis();
        JSONObject t = new JSONObject().put("id", store.nextTransactionId()).put("user", user.getInt("id"))
                .put("voucher_id", voucher.getInt("id")).put("customer_id", customerId).put("phone", phone)
                .put("target", target).put("quantity", quantity).put("price", price).put("discount", discount)
                .put("total", total).put("payment", paymentId).put("payment_name", payment.optString("name"))
                .put("status", byBalance ? IN_PROCESS : WAITING).put("charged", byBalance)
                .put("created", now).put("date", Store.date(now)).put("reads", 0).put("paid", 0)
                .put("payments", new JSONArray()).put("sms_notification", Store.form(form, "sms_notification"))
                .put("name", shipping != null ? shipping.getString("name") : customerName(voucher, target));
        if (shipping != null) t.put("shipping", shipping);
        store.transactions.add(0, t);
        return Store.ok(byBalance ? "Transaksi sedang diproses." : "Silakan selesaikan pembayaran melalui " + payment.optString("name") + ".")
                .put("status", true).put("results", new JSONObject().put("id", t.getInt("id")));
    }

    private JSONObject deposit(JSONObject user, Map<String, String> form) throws JSONException {
        JSONObject terms = store.data.getJSONObject("deposit_terms");
        if (!terms.optBoolean("allow_deposit"))
            return Store.refuse(store.data.getJSONObject("config").optString("deposit_closed_message"));
        long amount = Store.number(form.get("amount"), 0);
        long min = terms.getLong("min"), max = terms.getLong("max"), multiple = Math.max(1, terms.getLong("multiple"));
        if (amount < min || amount > max)
            return Store.refuse("Jumlah isi saldo harus antara " + Store.money(min) + " dan " + Store.money(max) + ".");
        if (amount % multiple != 0) return Store.refuse("Jumlah isi saldo harus kelipatan " + Store.money(multiple) + ".");
        JSONObject payment = store.payment(terms.getJSONArray("payments"), Store.form(form, "payment"));
        if (payment == null || "off".equals(payment.optString("status"))) return Store.refuse("Metode pembayaran tidak tersedia.");
        if (amount < payment.optLong("min") || (payment.optLong("max") > 0 && amount > payment.optLong("max")))
            return Store.refuse("Isi saldo melalui " + payment.getString("name") + " harus antara " + Store.money(payment.optLong("min"))
                    + " dan " + (payment.optLong("max") > 0 ? Store.money(payment.optLong("max")) : "tanpa batas") + ".");
        long now = System.currentTimeMillis();
        JSONObject d = new JSONObject().put("id", store.nextDepositId()).put("user", user.getInt("id")).put("amount", amount)
                .put("payment", payment.getString("id")).put("payment_name", payment.getString("name"))
                .put("status", WAITING).put("date", Store.date(now))
                .put("instructions", "Bayar " + Store.money(amount) + " melalui " + payment.getString("name") + ". " + payment.optString("template"));
        store.deposits.add(0, d);
        store.notify(user, 0, "Isi saldo " + Store.money(amount), "Menunggu pembayaran melalui " + payment.getString("name") + ".");
        return Store.ok("Permintaan isi saldo dibuat.").put("status", true).put("results", new JSONObject().put("id", d.getInt("id")));
    }

    private JSONObject productChoice(JSONObject user, Map<String, String> form) throws JSONException {
        JSONObject t = store.transaction(user, (int) Store.number(form.get("id"), 0));
        if (t == null) return Store.fail("Transaksi tidak ditemukan.");
        JSONObject voucher = store.voucher(t.getInt("voucher_id"));
        if (!"choices".equals(voucher.optString("inquiry")) || t.optBoolean("chosen") || !SUCCESS.equals(t.getString("status")))
            return Store.fail("Transaksi ini tidak menunggu pilihan.");
        int choice = (int) Store.number(form.get("choice"), 0);
        JSONObject chosen = store.voucher(choice);
        boolean listed = false;
        for (int i = 0; i < voucher.getJSONArray("choices").length(); i++) listed |= voucher.getJSONArray("choices").getInt(i) == choice;
        if (chosen == null || !listed) return Store.fail("Pilihan tidak tersedia.");
        long price = chosen.getLong("price") * t.getLong("quantity");
        if (user.optLong("balance") < price) return Store.fail("Saldo tidak mencukupi. Saldo Anda " + Store.money(user.optLong("balance")) + ".");
        store.addBalance(user, -price);
        t.put("chosen", true).put("voucher_id", choice).put("price", chosen.getLong("price"))
                .put("total", t.getLong("total") + price).put("status", IN_PROCESS).put("reads", 0).put("charged", true);
        return Store.ok("Pilihan disimpan, transaksi diproses.").put("results", new JSONObject().put("id", t.getInt("id")));
    }

    // ---- progress of records ----

    /** One look at a transaction: in process on the first look, done on the next one. */
    void look(JSONObject t) throws JSONException {
        if (IN_PROCESS.equals(t.getString("status")) && t.getInt("reads") > 0) complete(t);
        t.put("reads", t.getInt("reads") + 1);
    }

    private void complete(JSONObject t) throws JSONException {
        JSONObject voucher = store.voucher(t.getInt("voucher_id"));
        JSONObject user = store.userById(t.getInt("user"));
        String inquiry = voucher.optString("inquiry");
        if (inquiry.equals("bill")) {
            JSONObject customer = store.customer(voucher.getString("customer_check_id"), t.getString("customer_id"));
            if (customer == null || customer.optLong("bill") <= 0) {
                t.put("status", FAILED).put("message", customer == null ? "ID pelanggan tidak ditemukan." : "Tagihan sudah lunas.");
                if (t.optBoolean("charged")) store.addBalance(user, t.getLong("total"));
                return;
            }
        }
        if (voucher.has("bill_check")) {
            JSONObject customer = store.customer(voucher.getString("bill_check"), t.getString("customer_id"));
            if (customer != null) customer.put("bill", 0);
        }
        StringBuilder sn = new StringBuilder();
        for (int i = 0; i < (voucher.getString("product_id").equals("pln") ? 20 : 12); i++) sn.append((t.getInt("id") * 7 + i * 3) % 10);
        t.put("status", SUCCESS).put("sn", inquiry.isEmpty() ? sn.toString() : "");
        String message = voucher.getString("name") + " ke " + t.getString("target") + " berhasil.";
        store.notify(user, 0, "Transaksi sukses", message);
        if (!user.optString("fcm_token").isEmpty()) {
            Map<String, String> payload = new HashMap<>();
            payload.put("transaction_id", String.valueOf(t.getInt("id")));
            payload.put("title", "Transaksi sukses");
            payload.put("message", message);
            store.push(user.optString("fcm_token"), payload);
        }
    }

    /** A bank or counter payment has arrived (the test plays the bank): the record goes on. */
    boolean confirmPayment(String kind, int id) throws JSONException {
        if (kind.equals("deposit")) {
            JSONObject d = store.deposit(null, id);
            if (d == null || !WAITING.equals(d.getString("status"))) return false;
            d.put("status", SUCCESS);
            JSONObject user = store.userById(d.getInt("user"));
            store.addBalance(user, d.getLong("amount"));
            store.notify(user, 0, "Isi saldo berhasil", "Saldo bertambah " + Store.money(d.getLong("amount")) + ".");
            if (!user.optString("fcm_token").isEmpty()) {
                Map<String, String> payload = new HashMap<>();
                payload.put("deposit_id", String.valueOf(id));
                payload.put("title", "Isi saldo berhasil");
                payload.put("message", "Saldo bertambah " + Store.money(d.getLong("amount")) + ".");
                store.push(user.optString("fcm_token"), payload);
            }
            return true;
        }
        JSONObject t = store.transaction(null, id);
        if (t == null || !WAITING.equals(t.getString("status"))) return false;
        t.put("status", IN_PROCESS).put("reads", 0);
        return true;
    }

    // ---- views ----

    JSONObject transactionView(JSONObject t) throws JSONException {
        JSONObject voucher = store.voucher(t.getInt("voucher_id"));
        String status = t.getString("status");
        JSONObject view = new JSONObject().put("id", t.getInt("id")).put("voucher_id", voucher.getInt("id"))
                .put("product_id", voucher.getString("product_id")).put("product", voucher.getString("name"))
                .put("provider", voucher.optString("provider_name")).put("customer_id", t.getString("customer_id"))
                .put("name", t.optString("name")).put("phone", t.getString("phone")).put("quantity", t.getLong("quantity"))
                .put("price", t.getLong("price")).put("price_str", Store.money(t.getLong("price")))
                .put("discount", t.getLong("discount")).put("total", t.getLong("total")).put("total_str", Store.money(t.getLong("total")))
                .put("payment", t.getString("payment")).put("payment_name", t.getString("payment_name"))
                .put("status", status).put("is_in_process", IN_PROCESS.equals(status))
                .put("is_inquiry_product", voucher.has("inquiry")).put("paid", t.getLong("paid"))
                .put("payments", t.getJSONArray("payments")).put("date", t.getString("date"))
                .put("sn", t.optString("sn")).put("message", t.optString("message"));
        if (t.has("shipping")) view.put("shipping", t.getJSONObject("shipping"));
        JSONArray images = new JSONArray();
        if (SUCCESS.equals(status))
            images.put(new JSONObject().put("url", "images/struk-" + t.getInt("id") + ".png").put("path", "struk-" + t.getInt("id") + ".png"));
        view.put("images", images);
        if (SUCCESS.equals(status) && "bill".equals(voucher.optString("inquiry"))) {
            JSONObject customer = store.customer(voucher.getString("customer_check_id"), t.getString("customer_id"));
            JSONObject pay = store.voucher(voucher.getInt("ppob_voucher_id"));
            long bill = customer.optLong("bill");
            JSONObject ppob = Store.voucherView(pay);
            ppob.put("price", pay.getLong("price") + bill).put("price_str", Store.money(pay.getLong("price") + bill));
            JSONArray billing = new JSONArray(customer.getJSONArray("rows").toString());
            billing.put(new JSONArray().put("Tagihan").put(Store.money(bill)));
            billing.put(new JSONArray().put("Biaya admin").put(Store.money(pay.getLong("price"))));
            billing.put(new JSONArray().put("Total bayar").put(Store.money(pay.getLong("price") + bill)));
            view.put("ppob_product", ppob).put("billing_details", billing);
        }
        if (SUCCESS.equals(status) && "choices".equals(voucher.optString("inquiry")) && !t.optBoolean("chosen")) {
            JSONArray items = new JSONArray();
            JSONArray choices = voucher.getJSONArray("choices");
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = store.voucher(choices.getInt(i));
                items.put(new JSONObject().put("value", String.valueOf(choice.getInt("id")))
                        .put("label", choice.getString("name") + " - " + Store.money(choice.getLong("price")))
                        .put("description", choice.optString("description")).put("price", choice.getLong("price")));
            }
            view.put("product_choices", new JSONObject().put("title", "Pilih paket").put("items", items));
        }
        return view;
    }

    static JSONObject depositView(JSONObject d) throws JSONException {
        return new JSONObject().put("id", d.getInt("id")).put("amount", d.getLong("amount"))
                .put("amount_str", Store.money(d.getLong("amount"))).put("payment", d.getString("payment"))
                .put("payment_name", d.getString("payment_name")).put("status", d.getString("status"))
                .put("date", d.getString("date")).put("instructions", d.optString("instructions"));
    }

    // ---- shipping and coupons ----

    JSONObject courier(String id) {
        JSONArray couriers = store.data.optJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++)
            if (couriers.optJSONObject(i).optString("id").equals(id)) return couriers.optJSONObject(i);
        return null;
    }

    JSONObject city(String provinceId, String cityId) {
        JSONArray regional = store.data.optJSONArray("regional");
        for (int i = 0; i < regional.length(); i++) {
            JSONObject province = regional.optJSONObject(i);
            if (!province.optString("id").equals(provinceId)) continue;
            JSONArray cities = province.optJSONArray("cities");
            for (int j = 0; j < cities.length(); j++)
                if (cities.optJSONObject(j).optString("id").equals(cityId)) return cities.optJSONObject(j);
        }
        return null;
    }

    long shippingCost(JSONObject courier, String provinceId, long quantity) {
        long cost = courier.optLong("base") + courier.optLong("per_item") * Math.max(0, quantity - 1);
        return provinceId.equals(String.valueOf(store.option("origin_province"))) ? cost : cost + courier.optLong("outside");
    }

    JSONObject coupon(String code) {
        JSONArray coupons = store.data.optJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++)
            if (coupons.optJSONObject(i).optString("code").equalsIgnoreCase(code)) return coupons.optJSONObject(i);
        return null;
    }

    static boolean couponFits(JSONObject coupon, JSONObject voucher, long amount) {
        JSONArray products = coupon.optJSONArray("products");
        boolean product = products == null || Store.contains(products, voucher.optString("product_id"));
        return product && amount >= coupon.optLong("min_price");
    }

    /** The customer's name from the inquiry data, when the voucher's check knows the number. */
    private String customerName(JSONObject voucher, String target) throws JSONException {
        for (String key : new String[]{"customer_check_id", "phone_check_id", "bill_check"}) {
            JSONObject customer = voucher.has(key) ? store.customer(voucher.getString(key), target) : null;
            if (customer == null) continue;
            JSONArray rows = customer.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(0).equals("Nama")) return rows.getJSONArray(i).getString(1);
        }
        return "";
    }
}
