/*
 * Displays one transaction as a fixed-width receipt and lets the user act on it. onCreate first
 * tries the "data" extra through showDetails and only asks the server through loadDetails when
 * that fails; a successful parse fills transaction, which the receipt, requestParams, printing and
 * buy-again all read afterwards. Store builds one receipt string used both by ReceiptView on
 * screen and by finishPrint for the Bluetooth printer, so both show the same columns. Server
 * actions each show a non-cancelable LoadingDialog and pass it to a callback class, while printing
 * goes through BluetoothConnector, the print dialog and the shared printSocket.
 */
package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import checkout.PurchaseFlow;
import checkout.ToastHelper;
import dialogs.LoadingDialog;
import models.ImageFile;
import models.Voucher;
import util.BluetoothConnector;
import utils.ApiClient;
import utils.Toaster;

/**
 * One transaction as its receipt, with its images and what can be done with it: print the
 * receipt, mark it paid, buy the same product again, delete it. Opened with the extras "id" and
 * "data" (the transaction_details reply the purchase already has); without a usable "data" it asks
 * the server itself.
 */
public class TransactionDetailsActivity extends ContactPickerActivity {

    Context context;
    Store store;
    Transaction transaction;
    ReceiptView receiptView;
    /**
     * The image path to save, a key into imageViews; it is set before openSaveImageDialog and
     * always cleared by savePendingImage.
     */
    String pendingImageName;
    Button confirmButton;
    /**
     * Shared by showDevices, which checks whether it is already linked to the saved printer,
     * resetPrinter, which closes it, and finishPrint, which writes to it.
     */
    BluetoothSocket printSocket;
    View progressView;
    TextInputLayout deviceLayout;
    BluetoothConnector bluetoothHelper;

    /**
     * Starts as the intent's "id" (0 when absent) and is replaced by the server's id once a
     * transaction is parsed.
     */
    int id;
    ApiClient api;
    AlertDialog printDialog;
    View loadingView, contentView, markPaidButton, buyAgainButton, imagesTitle;
    TextView messageView;
    LinearLayout imagesLayout;
    /**
     * Thumbnail per image path, rebuilt by showImages and read by savePendingImage to find the
     * bitmap to write.
     */
    final Map<String, ImageView> imageViews = new HashMap<>();

    /**
     * Registered as a field so it exists before the activity starts, which
     * registerForActivityResult requires; a cancelled picker delivers a null Uri.
     */
    final ActivityResultLauncher<String> saveImageLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument(), this::savePendingImage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);
        setTitle(R.string.transaction_details);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        store = new Store();
        api = new ApiClient(this);
        id = getIntent().getIntExtra("id", 0);

        loadingView = findViewById(R.id.loading);
        contentView = findViewById(R.id.content);
        messageView = findViewById(R.id.message);
        receiptView = new ReceiptView(findViewById(R.id.receipt));
        imagesTitle = findViewById(R.id.images_title);
        imagesLayout = findViewById(R.id.images);
        markPaidButton = findViewById(R.id.btn_mark_paid);
        buyAgainButton = findViewById(R.id.btn_buy_again);
        findViewById(R.id.btn_print).setOnClickListener(v -> startPrint());
        markPaidButton.setOnClickListener(v -> confirmMarkPaid());
        buyAgainButton.setOnClickListener(v -> buyAgain());
        findViewById(R.id.btn_delete).setOnClickListener(v -> confirmDelete());
        // Tapping the error text retries the request, since showMessage leaves only that view
        // visible.
        messageView.setOnClickListener(v -> loadDetails());

        // The purchase flow's reply is tried first, so a screen opened right after buying shows
        // without a second request.
        if (!showDetails(getIntent().getStringExtra("data"))) loadDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the Bluetooth connection made for printing, if printing was ever started.
        if (bluetoothHelper != null) bluetoothHelper.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The connector asked for the Bluetooth permissions itself, so their result is forwarded
        // to it.
        if (requestCode == BluetoothConnector.REQUEST_PERMISSIONS && bluetoothHelper != null)
            bluetoothHelper.onPermissionsResult(grantResults);
    }

    /**
     * Not cancelable, so the user cannot leave the dialog while the callback that dismisses it is
     * still pending.
     */
    LoadingDialog createLoadingDialog() {
        return new LoadingDialog.LoadingDialogBuilder(this).setMessage(getString(R.string.loading)).setCancelable(false).build();
    }

    /**
     * Reads transaction, so it can only be used after showDetails has succeeded.
     */
    Map<String, String> requestParams() {
        Map<String, String> params = prefs.getRequestParams();
        params.put("id", String.valueOf(transaction.getId()));
        return params;
    }

    // ---- the transaction ----

    void loadDetails() {
        messageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        prefs.getTransactionDetails(api, id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // A reply that does not parse or reports failure shows its message, preferring the
                // transaction_details one.
                if (!showDetails(body)) showMessage(replyMessage(body));
            }

            @Override
            public void onError(String message) {
                showMessage(message);
            }
        });
    }

    /** Shows a transaction_details reply; false when there is none or the server refused it. */
    boolean showDetails(String data) {
        // Expects {"transaction_details": {"success": true, "results": {...}}}; a null, malformed
        // or refused reply returns false and leaves the views untouched.
        if (data == null) return false;
        try {
            JSONObject details = new JSONObject(data).getJSONObject("transaction_details");
            if (!details.getBoolean("success")) return false;
            transaction = Transaction.fromJson(details.getJSONObject("results"), id);
        } catch (JSONException e) {
            return false;
        }
        // The server's id wins over the intent's, so a later reload asks for the same transaction.
        id = transaction.getId();
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        showTransaction();
        showImages();
        return true;
    }

    /**
     * Static and exception-free: a body that is not JSON gives "", which showMessage replaces with
     * the generic failure text.
     */
    static String replyMessage(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject details = json.optJSONObject("transaction_details");
            if (details != null && !details.optString("message").isEmpty()) return details.optString("message");
            return json.optString("message");
        } catch (JSONException e) {
            return "";
        }
    }

    void showMessage(String message) {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        // With message "Timeout" the view reads "Timeout", a blank line, then the
        // transaction_load_failed text; with no message only the latter.
        messageView.setText(message == null || message.isEmpty()
                ? getString(R.string.transaction_load_failed)
                : message + "\n\n" + getString(R.string.transaction_load_failed));
    }

    void showTransaction() {
        receiptView.updateReceipt(store.buildReceipt(transaction.getId()));
        // Mark paid is offered only while no paid time is set, and buy again only for a positive
        // voucher id, since 0 means no voucher to fetch.
        markPaidButton.setVisibility(transaction.getPaidTime() == 0 ? View.VISIBLE : View.GONE);
        buyAgainButton.setVisibility(transaction.getSelectedVoucherId() > 0 ? View.VISIBLE : View.GONE);
    }

    void showImages() {
        // Cleared first so a reload after an error does not add a second set of thumbnails or keep
        // stale entries in imageViews.
        imagesLayout.removeAllViews();
        imageViews.clear();
        imagesTitle.setVisibility(transaction.images.isEmpty() ? View.GONE : View.VISIBLE);
        // 96 dp in pixels, e.g. density 2.0 gives 192 px squares with a 16 px (size / 12) gap
        // above and to the right.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (ImageFile.Info info : transaction.images) {
            ImageView thumbnail = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, size / 12, size / 12, 0);
            thumbnail.setLayoutParams(params);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setContentDescription(info.path);
            thumbnail.setOnClickListener(v -> showImage(thumbnail, info));
            imagesLayout.addView(thumbnail);
            imageViews.put(info.path, thumbnail);
            Picasso.get().load(prefs.resolveUrl(info.url)).resize(size, size).centerCrop().into(thumbnail);
        }
    }

    // ---- images ----

    void showImage(ImageView thumbnail, ImageFile.Info info) {
        // The dialog and the full image view are passed to ImageLoadCallback, which receives
        // Picasso's result for this load.
        LoadingDialog loadingDialog = createLoadingDialog();
        loadingDialog.show();
        SubsamplingScaleImageView fullImage = (SubsamplingScaleImageView) View.inflate(this, R.layout.dialog_full_image, null);
        // Loads the unresized image into the thumbnail itself; noPlaceholder keeps the cropped
        // thumbnail visible until the full image arrives.
        Picasso.get().load(prefs.resolveUrl(info.url)).noPlaceholder()
                .into(thumbnail, new ImageLoadCallback(this, loadingDialog, fullImage, thumbnail, info));
    }

    /** Asks where to keep the image named by pendingImageName. */
    void openSaveImageDialog() {
        saveImageLauncher.launch(pendingImageName);
    }

    void savePendingImage(Uri uri) {
        // A null name or a thumbnail no longer in imageViews after a reload ends without writing
        // anything.
        ImageView thumbnail = pendingImageName != null ? imageViews.get(pendingImageName) : null;
        // Cleared before any early return so a stale name cannot be saved by a later picker
        // result.
        pendingImageName = null;
        if (uri == null || thumbnail == null) return;
        Drawable drawable = thumbnail.getDrawable();
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            // A drawable that is not a bitmap, a null stream or a failed compress all throw here
            // to share the failure toast with real I/O errors; the quality 100 is ignored for PNG.
            if (!(drawable instanceof BitmapDrawable) || out == null
                    || !((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException();
            Toaster.make(this, getString(R.string.image_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        } catch (IOException e) {
            ToastHelper.show(this, getString(R.string.image_save_failed), true);
        }
    }

    // ---- delete, mark paid, buy again ----

    void confirmDelete() {
        new MaterialAlertDialogBuilder(this).setTitle(R.string.delete_transaction)
                .setMessage(R.string.delete_transaction_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    LoadingDialog loadingDialog = createLoadingDialog();
                    loadingDialog.show();
                    // The delete request sends the transaction id; DeleteCallback receives the
                    // reply and the loading dialog to dismiss.
                    api.post(prefs.getApiUrl("delete-transaction"), requestParams(), new DeleteCallback(this, loadingDialog));
                })
                .show();
    }

    /** The confirmation stays open until the server accepts; MarkPaidCallback closes it. */
    void confirmMarkPaid() {
        // The positive button gets a null listener here and its own after show, because getButton
        // returns null before show and the builder's listener would dismiss the dialog on tap.
        AlertDialog confirmDialog = new MaterialAlertDialogBuilder(this).setTitle(R.string.mark_paid)
                .setMessage(R.string.mark_paid_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, null)
                .show();
        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            LoadingDialog loadingDialog = createLoadingDialog();
            loadingDialog.show();
            api.post(prefs.getApiUrl("mark-paid"), requestParams(), new MarkPaidCallback(this, loadingDialog, confirmDialog));
        });
    }

    void buyAgain() {
        LoadingDialog loadingDialog = createLoadingDialog();
        loadingDialog.show();
        Map<String, String> params = prefs.getRequestParams();
        // Asks only for the voucher this transaction bought; VouchersCallback handles the reply.
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getSelectedVoucherId()));
        api.post(prefs.getApiUrl("get"), params, new VouchersCallback(this, loadingDialog));
    }

    /**
     * A purchase of the voucher. When the transaction names its customer and phone, the form's
     * icons copy them; otherwise they pick from the contacts.
     */
    PurchaseFlow createPurchase(Voucher v) {
        PurchaseFlow purchaseFlow = new PurchaseFlow(this);
        purchaseFlow.setProduct(v);
        // Phone and customer id start empty so the purchase form does not carry over earlier
        // values; FormCallback may fill them from the transaction.
        purchaseFlow.setPhoneNumber(null);
        purchaseFlow.setCustomerId(null);
        // Encryption follows the user profile of the voucher's product, not of the original
        // transaction.
        setEncryptEnabled(prefs.getUserProfile(v.getProductId()).isEncryptEnabled());
        // Both fields must be non-empty for the copy icons; one missing value switches the whole
        // form to contact picking.
        if (!transaction.getCustomerId().isEmpty() && !transaction.getPhone().isEmpty()) {
            purchaseFlow.setCallback(new FormCallback(this));
        } else {
            purchaseFlow.setCallback(new FormWatcherCallback(this));
        }
        return purchaseFlow;
    }

    // ---- printing ----

    void startPrint() {
        // Created once and reused on later prints, so its connection survives until onDestroy
        // closes it.
        if (bluetoothHelper == null) bluetoothHelper = new BluetoothConnector(this, new PrinterConnectionListener(this));
        bluetoothHelper.start();
    }

    /** The print dialog, listing the paired devices; the last used printer is connected again. */
    void showDevices(ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(this, R.layout.dialog_print, null);
        deviceLayout = view.findViewById(R.id.device_layout);
        progressView = view.findViewById(R.id.print_progress);
        AutoCompleteTextView deviceInput = view.findViewById(R.id.device);
        TextInputEditText amountInput = view.findViewById(R.id.print_amount);
        MaterialCheckBox paidCheck = view.findViewById(R.id.print_paid);
        AutoCompleteTextView sizeInput = view.findViewById(R.id.print_size_input);
        TextInputEditText headerInput = view.findViewById(R.id.print_header_input);
        TextInputEditText footerInput = view.findViewById(R.id.print_footer_input);
        // Reset for each new dialog so a button from an earlier print dialog is not reused.
        confirmButton = null;

        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices)
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        deviceInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // Picking a device connects right away, before Print is pressed.
        deviceInput.setOnItemClickListener((parent, item, position, rowId) -> bluetoothHelper.connect(devices.get(position)));
        // With no paired devices the picker is disabled and only the scan button can add one.
        deviceLayout.setEnabled(!devices.isEmpty());

        SharedPreferences printPrefs = store.prefs();
        sizeInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, prefs.getPrintSizes()));
        // Passing false shows the saved size without filtering the dropdown to it; 58mm is the
        // default when none is saved.
        sizeInput.setText(printPrefs.getString("print_size", "58mm"), false);
        headerInput.setText(printPrefs.getString("print_header", ""));
        footerInput.setText(printPrefs.getString("print_footer", ""));

        // All three buttons get null listeners; PrintDialogListener receives the views once the
        // dialog is shown and wires them.
        printDialog = new MaterialAlertDialogBuilder(this).setTitle(R.string.print_receipt).setView(view)
                .setNeutralButton(R.string.scan_devices, null)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.print, null)
                .create();
        printDialog.setOnShowListener(new PrintDialogListener(this, deviceNames, deviceInput, view, printDialog, devices,
                amountInput, paidCheck, sizeInput, headerInput, footerInput));
        printDialog.show();

        // Only the first device whose address matches the saved one is selected and, unless the
        // socket is already connected to it, connected again.
        String savedAddress = printPrefs.getString("print_device", "");
        for (int i = 0; i < devices.size(); i++) {
            if (!devices.get(i).getAddress().equals(savedAddress)) continue;
            deviceInput.setText(deviceNames.get(i), false);
            if (printSocket == null || !printSocket.isConnected()
                    || !printSocket.getRemoteDevice().getAddress().equals(savedAddress))
                bluetoothHelper.connect(devices.get(i));
            break;
        }
    }

    /**
     * Compares by hardware address, so the same printer found twice by a scan counts once.
     */
    boolean isDeviceAdded(ArrayList devices, String address) {
        for (Object device : devices)
            if (((BluetoothDevice) device).getAddress().equals(address)) return true;
        return false;
    }

    /** Drops the printer connection and closes the print dialog. */
    void resetPrinter() {
        // A failing close is ignored since the socket is dropped either way and the next print
        // connects anew.
        if (printSocket != null) {
            try {
                printSocket.close();
            } catch (IOException ignored) {
            }
            printSocket = null;
        }
        if (printDialog != null && printDialog.isShowing()) printDialog.dismiss();
    }

    /** Records a payment the customer made (the receipt already shows it); "lunas" also marks it paid. */
    void recordPayment(long amount, int transactionId, String status, String source) {
        // Uses the given id, not requestParams, so it does not depend on the loaded transaction
        // for the id.
        Map<String, String> params = prefs.getRequestParams();
        params.put("id", String.valueOf(transactionId));
        params.put("amount", String.valueOf(amount));
        params.put("status", status);
        params.put("source", source);
        api.post(prefs.getApiUrl("record-payment"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // A failed reply shows the server message; a success with status "lunas" on an
                    // unpaid transaction sets paidTime to the current time in seconds and redraws.
                    if (!json.getBoolean("success")) ToastHelper.show(context, json.getString("message"), false);
                    else if ("lunas".equals(status) && transaction.getPaidTime() == 0) store.markPaid(System.currentTimeMillis() / 1000);
                } catch (JSONException e) {
                    ToastHelper.show(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message) {
                ToastHelper.show(context, message, false);
            }
        });
    }

    /** Sends the header, the receipt and the footer to the connected printer. */
    void finishPrint() {
        // Copied locally so resetPrinter setting the field to null cannot affect the write already
        // under way.
        BluetoothSocket socket = printSocket;
        if (socket == null) return;
        int width = store.receiptWidth();
        StringBuilder text = new StringBuilder();
        String header = store.prefs().getString("print_header", "");
        if (!header.isEmpty()) text.append(ReceiptView.center(header, width)).append('\n');
        text.append(store.buildReceipt(transaction.getId()));
        String footer = store.prefs().getString("print_footer", "");
        if (!footer.isEmpty()) text.append(ReceiptView.center(footer, width)).append('\n');
        text.append("\n\n\n");
        // ISO-8859-1 is one byte per character; characters outside it are replaced with '?' by
        // getBytes.
        byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Socket writes block, so they run off the UI thread and only the toasts return to it
        // through runOnUiThread.
        new Thread(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                runOnUiThread(() -> Toaster.make(context, getString(R.string.print_sent), Toast.LENGTH_SHORT, Toaster.SUCCESS).show());
            } catch (IOException e) {
                runOnUiThread(() -> {
                    ToastHelper.show(context, getString(R.string.device_no_connection), true);
                    // A failed write drops the connection so the next print starts a new one
                    // through the connector.
                    if (bluetoothHelper != null) bluetoothHelper.close();
                });
            }
        }).start();
    }

    /** The kept data of this screen: print settings, voucher descriptions, the receipt. */
    class Store {
        SharedPreferences prefs() {
            return prefs.getPrefs();
        }

        void markPaid(long time) {
            // Changes only the local copy and redraws, which also hides the mark-paid button.
            transaction.paidTime = time;
            showTransaction();
        }

        void saveVoucherDescriptions(Map<String, String> descriptions) {
            prefs.saveDescriptions(descriptions);
        }

        int receiptWidth() {
            // 80mm paper holds 48 characters per line; any other size, including the 58mm default,
            // holds 32.
            return "80mm".equals(prefs().getString("print_size", "58mm")) ? 48 : 32;
        }

        /** The receipt of the transaction, as many characters wide as the paper holds. */
        String buildReceipt(int transactionId) {
            int width = receiptWidth();
            Transaction t = transaction;
            StringBuilder receipt = new StringBuilder();
            // The receipt_title text with {NUMBER} replaced by the id, centred on the first line.
            receipt.append(ReceiptView.center(getString(R.string.receipt_title).replace("{NUMBER}", String.valueOf(transactionId)), width)).append('\n');
            if (!t.date.isEmpty()) receipt.append(ReceiptView.center(t.date, width)).append('\n');
            receipt.append(ReceiptView.line(width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_product), t.product, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_provider), t.provider, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_customer), t.customerId, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_name), t.name, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_phone), t.phone, width));
            // Rows with empty values are dropped by ReceiptView.row, and quantity only shows when
            // above 1.
            if (t.quantity > 1) receipt.append(ReceiptView.row(getString(R.string.receipt_quantity), String.valueOf(t.quantity), width));
            // The server's formatted text is preferred; the number is formatted locally only when
            // that text is empty.
            receipt.append(ReceiptView.row(getString(R.string.receipt_price), t.priceText.isEmpty() ? prefs.formatCurrency(t.price) : t.priceText, width));
            // Total shows only when it differs from price; fromJson defaults total to price when
            // absent.
            if (t.total != t.price) receipt.append(ReceiptView.row(getString(R.string.receipt_total), t.totalText.isEmpty() ? prefs.formatCurrency(t.total) : t.totalText, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_status), t.status, width));
            receipt.append(ReceiptView.row(getString(R.string.receipt_sn), t.sn, width));
            // The payments block appears when any payment is listed or a paid time is set, even
            // with no payments.
            if (!t.payments.isEmpty() || t.paidTime > 0) {
                receipt.append(ReceiptView.line(width));
                receipt.append(getString(R.string.receipt_payments)).append('\n');
                long paidTotal = 0;
                for (Transaction.Payment payment : t.payments) {
                    receipt.append(ReceiptView.row(payment.date, prefs.formatCurrency(payment.amount), width));
                    paidTotal += payment.amount;
                }
                if (!t.payments.isEmpty()) {
                    receipt.append(ReceiptView.row(getString(R.string.receipt_paid_total), prefs.formatCurrency(paidTotal), width));
                    // E.g. total 50000 with payments 20000 and 10000 gives paid 30000 and
                    // remaining 20000; no remaining row once paid.
                    if (paidTotal < t.total && t.paidTime == 0)
                        receipt.append(ReceiptView.row(getString(R.string.receipt_remaining), prefs.formatCurrency(t.total - paidTotal), width));
                }
                if (t.paidTime > 0)
                    receipt.append(ReceiptView.row(getString(R.string.receipt_paid), Transaction.formatTime(t.paidTime), width));
            }
            receipt.append(ReceiptView.line(width));
            return receipt.toString();
        }
    }

    /** The receipt on screen, in a fixed-width font as it is printed. */
    static class ReceiptView {
        final TextView textView;

        ReceiptView(TextView textView) {
            this.textView = textView;
            // A monospace face makes each character one column wide so the padded rows line up as
            // on paper.
            textView.setTypeface(Typeface.MONOSPACE);
        }

        void updateReceipt(String receipt) {
            textView.setText(receipt);
        }

        static String line(int width) {
            // A run of width dashes, e.g. 32 for 58mm paper, ending with a newline.
            return new String(new char[width]).replace('\0', '-') + "\n";
        }

        static String center(String text, int width) {
            StringBuilder out = new StringBuilder();
            for (String part : text.split("\n")) {
                if (out.length() > 0) out.append('\n');
                // Each line is padded separately, e.g. width 32 and a 5-character line gives 13
                // spaces; a line as long as the width or longer gets none. No trailing newline is
                // added.
                int pad = (width - part.length()) / 2;
                if (pad > 0) out.append(new String(new char[pad]).replace('\0', ' '));
                out.append(part);
            }
            return out.toString();
        }

        /** A label on the left and its value on the right; a value too long goes on the next line. */
        static String row(String label, String value, int width) {
            if (value == null || value.isEmpty()) return "";
            // E.g. width 32, label of 5 and value of 9 characters leaves 18 spaces between them;
            // at 0 or fewer the value moves to its own line.
            int space = width - label.length() - value.length();
            if (space >= 1) return label + new String(new char[space]).replace('\0', ' ') + value + "\n";
            return label + "\n" + value + "\n";
        }
    }

    /** The transaction as the server's transaction_details gives it, with payments made since. */
    static class Transaction {
        static class Payment {
            final long amount;
            final String date;

            Payment(long amount, String date) {
                this.amount = amount;
                this.date = date;
            }
        }

        int id, voucherId, quantity;
        String product, provider, customerId, name, phone, priceText, totalText, status, date, sn;
        long price, total, paidTime;
        final ArrayList<Payment> payments = new ArrayList<>();
        ArrayList<ImageFile.Info> images = new ArrayList<>();

        static String text(JSONObject json, String key) {
            // Missing keys and JSON null both become "", so the receipt fields are never null.
            return json.isNull(key) ? "" : json.optString(key);
        }

        static String formatTime(long seconds) {
            // Seconds since the epoch shown in the device's locale and time zone, e.g. 0 becomes
            // 01/01/1970 plus the zone offset.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
        }

        static Transaction fromJson(JSONObject json, int fallbackId) {
            Transaction t = new Transaction();
            // The id falls back to the one the screen was opened with, and quantity to 1 when
            // absent.
            t.id = json.optInt("id", fallbackId);
            t.voucherId = json.optInt("voucher_id");
            t.product = text(json, "product");
            t.provider = text(json, "provider");
            t.customerId = text(json, "customer_id");
            t.name = text(json, "name");
            t.phone = text(json, "phone");
            t.quantity = json.optInt("quantity", 1);
            t.price = json.optLong("price");
            t.priceText = text(json, "price_str");
            t.total = json.optLong("total", t.price);
            t.totalText = text(json, "total_str");
            t.status = text(json, "status");
            t.date = text(json, "date");
            t.sn = text(json, "sn");
            // 0 when absent, which means unpaid throughout this screen.
            t.paidTime = json.optLong("paid");
            JSONArray payments = json.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++) {
                JSONObject payment = payments.optJSONObject(i);
                if (payment != null) t.payments.add(new Payment(payment.optLong("amount"), text(payment, "date")));
            }
            // Images come from ImageFile.fromJson, which receives null when the key is absent.
            t.images = ImageFile.fromJson(json.optJSONArray("images"));
            return t;
        }

        int getId() {
            return id;
        }

        int getSelectedVoucherId() {
            return voucherId;
        }

        /** The purchase form's "name" field is the customer id (PurchaseFlow's cust_id). */
        String getCustomerId() {
            return customerId;
        }

        String getPhone() {
            return phone;
        }

        long getPaidTime() {
            return paidTime;
        }

        void addPayment(long amount) {
            // The new payment is dated now in the formatTime format, so it matches payments parsed
            // from the server in the receipt.
            payments.add(new Payment(amount, formatTime(System.currentTimeMillis() / 1000)));
        }
    }
}
