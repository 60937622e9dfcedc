/*
 * Runs a checkout as a chain of bottom-sheet steps; each pass through show() picks the first unmet
 * need among coupon, saved address, quantity, customer id or phone, address choice and
 * confirmation. Finishing a step stores its value and calls restartFlow, which copies the state
 * into a new PurchaseFlow and calls its show(). The confirm button builds order parameters that go
 * to the PurchaseCallback, if one is set, or through submitOrder, an optional PIN dialog and
 * sendOrderRequest. An accepted order is polled by pollTransaction until finishWithResult reports
 * it, or an inquiry reply opens a follow-up flow or a product choice.
 */
package checkout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CouponAdapter;
import androidx.core.content.ContextCompat;
import core.Session;
import data.Courier;
import data.PaymentCheckRequest;
import models.PaymentOption;
import data.ShippingAddress;
import models.UserProfile;
import models.Voucher;
import keyboard.KeyboardVisibility;
import androidx.appcompat.content.res.AppCompatResources;
import utils.ApiClient;
import utils.Toaster;
import utils.VoucherDbHelper;
import dialogs.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ProductChoiceDialog;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the purchase flow in a bottom sheet: optional coupon step, shipping
 * address check, quantity, customer id / phone input, address and courier
 * choice, confirmation, order submission and polling of the transaction result.
 */
public class PurchaseFlow
{
    /**
     * Lets the hosting screen take over parts of the flow; when set, errors and the finished
     * transaction go here instead of toasts and TransactionDetailsActivity, and restartFlow and
     * openPpobDetail pass it on to the next flow.
     */
    public interface PurchaseCallback
    {
        /**
         * Called when the end icon of the phone field in the input sheet is tapped, with that
         * field as argument.
         */
        void onPhoneIconClick(TextInputEditText input);

        /**
         * Same as onPhoneIconClick, for the customer id field, whose end icon drawable comes from
         * setEndIcon.
         */
        void onNameIconClick(TextInputEditText input);

        /**
         * Receives the built order parameters in place of the flow's own submitOrder call; while a
         * callback is set the flow sends nothing itself, and parameters resent after a token
         * broadcast also land here.
         */
        void onPurchase(PurchaseFlow flow, Map<String, String> params);

        /**
         * Gets the messages from showError and handleOrderError that would otherwise be shown as a
         * toast.
         */
        void onError(String message);

        /**
         * Called by finishWithResult with the transaction id and the last transaction details
         * reply, or null when none was read; the bottom sheet is already dismissed by then.
         */
        void onTransactionDone(int transactionId, String data);
    }

    public interface FavoriteListener
    {
        /**
         * Called after each heart-button toggle with the voucher id and the new state; setting a
         * listener is also what makes the heart button appear.
         */
        void onFavoriteChanged(int voucherId, boolean favorite);
    }

    /**
     * When true, the next show() opens the coupon sheet and clears the flag. The show() that runs
     * when that sheet is dismissed then moves on to the next step. setProduct sets it for products
     * that offer coupons; restartFlow clears it.
     */
    private boolean needsInitialForm = false;

    /**
     * Context for every dialog, database helper and request; package-visible so the adapters can
     * use it.
     */
    final Activity activity;

    /**
     * Shared session that supplies request parameters, API URLs, user profiles, payment options
     * and preferences.
     */
    private final Session session;

    /**
     * Courier dialog created by showCourierSheet; CourierAdapter dismisses it when a courier is
     * tapped.
     */
    AlertDialog dialog;

    /**
     * One sheet reused by each sheet step of this flow: every step replaces its content view and
     * show listener, and show() displays it.
     */
    BottomSheetDialog bottomSheet;

    /**
     * Optional; when null the flow shows toasts, submits orders itself and opens
     * TransactionDetailsActivity on its own.
     */
    private PurchaseCallback callback;

    private FavoriteListener favoriteListener;

    /**
     * Non-null while registered for token broadcasts in sendOrderRequest; it is cleared whenever
     * it is unregistered so it is not registered a second time.
     */
    private BroadcastReceiver tokenReceiver;

    /**
     * Drives pollCount for transaction polling. It is created when the order is accepted and
     * cancelled in finishWithResult, when the poll limit is reached or when an inquiry result
     * opens its next step.
     */
    private Timer pollTimer;

    /**
     * Created once in sendOrderRequest and reused for resends and polling; finishWithResult,
     * failures and inquiry follow-ups close it.
     */
    private LoadingDialog progressDialog;

    /**
     * Coupon from the coupon sheet, either a listed one or one typed by code; sent as coupon_code
     * and coupon_ref_id and carried by restartFlow.
     */
    private CouponAdapter.Coupon selectedCoupon;

    /**
     * Product being bought; set by setProduct and read by show() and by the step sheets, so show()
     * needs it set first.
     */
    private Voucher voucher;

    /**
     * Profile looked up for the voucher's product id; it decides which fields are asked for, their
     * labels and formats, and the allowed payments.
     */
    private UserProfile userProfile;

    /**
     * An empty value means not yet entered, which sends show() to the input sheet when the profile
     * requires a phone.
     */
    private String phoneNumber = "";

    /**
     * Payment id sent as "payment"; each confirmation sheet starts it at "balance" and the payment
     * choice dialog replaces it.
     */
    private String paymentMethod;

    /**
     * Empty means not entered; setCustomerId maps null to an empty string.
     */
    private String customerId = "";

    /**
     * Inquiry result shown directly on the confirmation sheet instead of starting a check: a
     * JSONArray of rows or a text, as set by openPpobDetail.
     */
    private Object extraData;

    /**
     * Text placed in the customer id field when the input sheet opens.
     */
    private String presetName;

    /**
     * Text placed in the phone field when the input sheet opens.
     */
    private String presetPhone;

    /**
     * Drawable for the end icon of the customer id field.
     */
    private Drawable endIcon;

    /**
     * Product icon on the confirmation sheet; the icon view is hidden there when this is null.
     */
    private Drawable icon;

    /**
     * Zero means no quantity chosen yet: requests send "1" in that case, and show() opens the
     * quantity sheet when zero is below the minimum and more than one unit is allowed.
     */
    private int quantity;

    /**
     * Roughly the seconds since the order was accepted: set to 1 there, then raised by pollTimer
     * each second; pollTransaction compares it with maxPollCount.
     */
    private int pollCount = 0;

    /**
     * Upper bound for pollCount; once reached, a transaction that is still processing is reported
     * as it stands.
     */
    private final int maxPollCount = 10;

    /**
     * Whether the voucher has a row in the favorites table; read when the confirmation sheet is
     * built and flipped by the heart button.
     */
    private boolean favorited;

    /**
     * Chosen address, set by AddressAdapter; once non-null, show() skips the address picker and
     * the confirmation sheet shows shipping details.
     */
    ShippingAddress shippingAddress;

    /**
     * Chosen courier, set by CourierAdapter; the confirmation sheet reads it whenever
     * shippingAddress is set, so the two have to be set together.
     */
    Courier courier;

    /**
     * When true, show() does not open the customer id and phone sheet even while those values are
     * empty.
     */
    private boolean skipDetails = false;

    /**
     * Product data has to be set through the setters before show() is called.
     */
    public PurchaseFlow(final Activity activity)
    {
        // The sheet is created once here; each step only swaps its content.
        this.bottomSheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.session = Session.getInstance(activity);
        // Starts as no quantity chosen.
        this.quantity = 0;
    }

    /**
     * Builds the coupon step: a code field, a redeem button and a list filled from the server once
     * the sheet shows. Each way of closing the sheet, whether the close icon, a list tap, redeem
     * or a cancel by back or outside tap, ends in dismissal, so selectedCoupon is settled before
     * the flow continues.
     */
    private void showCouponSheet()
    {
        final View couponView = View.inflate(this.activity, R.layout.coupon_layout, null);
        final Toolbar toolbar = couponView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        if (toolbar.getNavigationIcon() != null)
        {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }
        final EditText couponSearch = couponView.findViewById(R.id.search_et);
        // Shows the code of a coupon already chosen, so the field starts with it.
        if (this.selectedCoupon != null)
        {
            couponSearch.setText(this.selectedCoupon.getCode());
        }
        final MaterialButton redeemButton = couponView.findViewById(R.id.action_btn);
        final TextView couponTitle = couponView.findViewById(R.id.title);
        final LinearLayout loadingLabel = couponView.findViewById(R.id.loading_dot);
        final RecyclerView couponList = couponView.findViewById(R.id.recyclerView);
        couponList.setLayoutManager(new LinearLayoutManager(this.activity));
        couponList.setItemAnimator(new DefaultItemAnimator());
        final CouponAdapter couponAdapter = new CouponAdapter();
        couponList.setAdapter(couponAdapter);
        this.bottomSheet.setCancelable(true);
        this.bottomSheet.setContentView(couponView);
        this.bottomSheet.setOnDismissListener(d ->
        {
            // Removed first because the same sheet is reused by the next step; left in place,
            // every later dismissal of that step would call show() again.
            this.bottomSheet.setOnDismissListener(null);
            this.show();
        });
        // Listeners and the coupon request are set up only once the sheet is showing, and the
        // request is sent each time it shows.
        this.bottomSheet.setOnShowListener(d ->
        {
            final FrameLayout bottomSheetContainer = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetContainer != null)
            {
                // Sets the collapsed height to the content view's height so the sheet opens with
                // its whole layout visible; the same is done in every sheet step.
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(couponView.getHeight());
            }
            toolbar.setNavigationOnClickListener(v -> this.bottomSheet.dismiss());
            // Picking a listed coupon stores it and closes the sheet, which continues the flow
            // through the dismiss listener.
            couponAdapter.setOnItemClickListener(position ->
            {
                this.selectedCoupon = couponAdapter.getItem(position);
                this.bottomSheet.dismiss();
            });
            redeemButton.setOnClickListener(v ->
            {
                // The typed code decides the coupon: empty clears any choice, a code equal to the
                // selected one keeps it with its ref id, and any other code becomes a new coupon
                // with empty ref id, name and description.
                final String couponCode = couponSearch.getText().toString();
                if (!couponCode.isEmpty())
                {
                    if (this.selectedCoupon == null
                            || !this.selectedCoupon.getCode().equals(couponCode))
                    {
                        this.selectedCoupon = new CouponAdapter.Coupon()
                                .setCode(couponSearch.getText().toString())
                                .setRefId("")
                                .setName("")
                                .setDescription("")
                                .setEnabled(true);
                    }
                }
                else
                {
                    this.selectedCoupon = null;
                }
                this.bottomSheet.dismiss();
            });
            // The coupon check sends what the flow knows so far; values not chosen yet go as empty
            // strings and a quantity of 0 goes as "1".
            final Map couponParams = this.session.getRequestParams();
            couponParams.put("requests[coupon][product]", String.valueOf(this.voucher.getProductId()));
            couponParams.put("requests[coupon][provider_id]", String.valueOf(this.voucher.getProviderId()));
            couponParams.put("requests[coupon][voucher_id]", String.valueOf(this.voucher.getId()));
            couponParams.put("requests[coupon][phone_number]",
                    this.phoneNumber != null ? this.phoneNumber : "");
            couponParams.put("requests[coupon][customer_id]",
                    this.customerId != null && !this.customerId.isEmpty()
                            ? this.customerId : "");
            couponParams.put("requests[coupon][quantity]",
                    this.quantity == 0 ? "1" : String.valueOf(this.quantity));
            couponParams.put("requests[coupon][courier]",
                    this.courier != null ? this.courier.getId() : "");
            couponParams.put("requests[coupon][payment]",
                    this.paymentMethod != null ? this.paymentMethod : "");
            final ApiClient httpClient = new ApiClient(this.activity);
            // CouponCallback receives d, the showing dialog, so it can ignore replies that arrive
            // after the sheet closed.
            httpClient.post(
                    this.session.getApiUrl("get"),
                    couponParams,
                    new CouponCallback(this, d, loadingLabel, couponTitle, couponAdapter));
        });
    }

    /**
     * Step for shipped products when no address is stored yet: it offers closing or opening
     * ShippingAddressActivity with "add" set. Neither button continues this flow.
     */
    private void showEmptyAddressSheet()
    {
        final View emptyAddressView = View.inflate(this.activity, R.layout.empty_address, null);
        // The layout is shared with the address picker, so the empty message is shown and the list
        // hidden here.
        emptyAddressView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        emptyAddressView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
        emptyAddressView.findViewById(R.id.close_btn)
                .setOnClickListener(v -> this.bottomSheet.dismiss());
        emptyAddressView.findViewById(R.id.action_btn).setOnClickListener(v ->
        {
            this.bottomSheet.dismiss();
            this.activity.startActivity(
                    new Intent(this.activity, ShippingAddressActivity.class)
                            .putExtra("add", true));
        });
        this.bottomSheet.setContentView(emptyAddressView);
        this.bottomSheet.setOnShowListener(d ->
        {
            final FrameLayout bottomSheetContainer = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetContainer != null)
            {
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(emptyAddressView.getHeight());
            }
        });
    }

    /**
     * Starts a second flow for a product returned by an inquiry, passing along phone, customer id
     * and callback. For a product without shipping, its confirmation sheet shows the returned
     * details from extraData instead of starting a new check.
     */
    private void openPpobDetail(final JSONObject ppobDetails, final Voucher ppobVoucher) throws JSONException
    {
        final PurchaseFlow detailFlow = new PurchaseFlow(this.activity);
        detailFlow.setProduct(ppobVoucher);
        // billing_details wins when present; an empty array is passed as null, which lets the next
        // confirmation sheet run a check instead.
        if (ppobDetails.has("billing_details"))
        {
            detailFlow.setExtraData(ppobDetails.getJSONArray("billing_details").length() > 0
                    ? ppobDetails.getJSONArray("billing_details") : null);
        }
        else
        {
            // Without billing_details the "sn" text is used and an empty one becomes null. A
            // missing "sn" key throws JSONException to the caller, where pollTransaction's catch
            // reports the transaction without data.
            detailFlow.setExtraData(!ppobDetails.getString("sn").isEmpty()
                    ? ppobDetails.getString("sn") : null);
        }
        detailFlow.setPhoneNumber(this.phoneNumber);
        if (this.customerId != null)
        {
            detailFlow.setCustomerId(this.customerId);
        }
        if (this.callback != null)
        {
            detailFlow.setCallback(this.callback);
        }
        // The new flow runs show() on its own sheet; this flow's sheet was dismissed when the
        // order was accepted.
        detailFlow.show();
    }

    /**
     * Builds the last step from the gathered state: product and provider, an optional favorites
     * toggle and web details, shipping and courier or the plain price, an inquiry panel for
     * products without shipping, the quantity total, the payment choice, an optional SMS number
     * and the buy button, which calls submitPurchase.
     */
    private void showConfirmSheet()
    {
        // Reformats the stored phone through the session when the profile asks for it, so the
        // displayed and the submitted number match.
        if (this.userProfile.shouldFormatPhone())
        {
            this.phoneNumber = this.session.formatPhone(this.phoneNumber);
        }
        final View confirmView = View.inflate(this.activity, R.layout.buy_confirm, null);
        ((TextView) confirmView.findViewById(R.id.title))
                .setText(R.string.product_details);
        confirmView.findViewById(R.id.close)
                .setOnClickListener(v -> this.bottomSheet.dismiss());
        if (this.favoriteListener != null)
        {
            // The heart button appears only when a FavoriteListener is set; the favorites table is
            // counted for this voucher id and any row means favorited.
            final ImageButton heartButton = confirmView.findViewById(R.id.favorite_btn);
            try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(this.activity))
            {
                this.favorited = DatabaseUtils.queryNumEntries(
                        dbHelper.getReadableDatabase(),
                        "favorites",
                        "voucher_id=" + this.voucher.getId(),
                        null) != 0L;
            }
            if (this.favorited)
            {
                heartButton.setImageDrawable(
                        ContextCompat.getDrawable(this.activity, R.drawable.ic_favorite_checked));
            }
            heartButton.setVisibility(View.VISIBLE);
            // Each tap flips favorited, deletes or inserts the favorites row with product,
            // provider and voucher ids, swaps the icon, shows a toast and then tells the listener
            // the new state.
            heartButton.setOnClickListener(v ->
            {
                if (this.favorited)
                {
                    this.favorited = false;
                    try (SQLiteOpenHelper favDb =
                                 new VoucherDbHelper(this.activity))
                    {
                        final SQLiteDatabase favDbWrite =
                                favDb.getReadableDatabase();
                        favDbWrite.delete(
                                "favorites",
                                "voucher_id=" + this.voucher.getId(),
                                null);
                    }
                    heartButton.setImageDrawable(
                            ContextCompat.getDrawable(this.activity, R.drawable.ic_favorite));
                    Toaster.make(
                            this.activity,
                            this.activity.getString(R.string.unfavorite),
                            Toast.LENGTH_SHORT,
                            Toaster.TYPE_DEFAULT).show();
                }
                else
                {
                    this.favorited = true;
                    final ContentValues favoriteValues = new ContentValues();
                    favoriteValues.put("product_id", this.voucher.getProductId());
                    favoriteValues.put("provider_id", this.voucher.getProviderId());
                    favoriteValues.put("voucher_id", this.voucher.getId());
                    try (SQLiteOpenHelper favDb =
                                 new VoucherDbHelper(this.activity))
                    {
                        final SQLiteDatabase favDbWrite =
                                favDb.getReadableDatabase();
                        favDbWrite.insert("favorites", null, favoriteValues);
                    }
                    heartButton.setImageDrawable(
                            ContextCompat.getDrawable(
                                    this.activity,
                                    R.drawable.ic_favorite_checked));
                    Toaster.make(
                            this.activity,
                            this.activity.getString(R.string.favorite),
                            Toast.LENGTH_SHORT,
                            Toaster.TYPE_DEFAULT).show();
                }
                this.favoriteListener.onFavoriteChanged(
                        this.voucher.getId(),
                        this.favorited);
            });
        }
        final ImageView iconView = confirmView.findViewById(R.id.icon);
        if (this.icon != null)
        {
            iconView.setImageDrawable(this.icon);
        }
        else
        {
            iconView.setVisibility(View.GONE);
        }
        final TextView productNameValue = confirmView.findViewById(R.id.product_name);
        final TextView providerNameValue = confirmView.findViewById(R.id.provider_name);
        final TextView productDescValue = confirmView.findViewById(R.id.product_description);
        final TextView customerIdValue = confirmView.findViewById(R.id.cust_id);
        final TextView phoneValue = confirmView.findViewById(R.id.phone_number);
        // The product name label shows the profile's name, while the voucher's own name goes in
        // the description field.
        productNameValue.setText(this.userProfile.getName());
        ((TextView) confirmView.findViewById(R.id.provider_label))
                .setText(this.userProfile.getProviderLabel());
        providerNameValue.setText(this.voucher.getProviderName());
        ((TextView) confirmView.findViewById(R.id.voucher_label))
                .setText(this.userProfile.getVoucherLabel());
        productDescValue.setText(this.voucher.getName());
        // A non-empty details URL is loaded into the WebView and makes the web_steps section
        // visible.
        final String detailsUrl = this.session.getDetailsUrl(
                this.voucher.getProductId(), this.voucher.getId());
        if (detailsUrl != null && !detailsUrl.isEmpty())
        {
            final WebView productWebView = confirmView.findViewById(R.id.web_details);
            productWebView.setWebViewClient(new WebViewClient()
            {
                // Any link followed inside the details page closes the sheet and is opened by the
                // session instead; returning true stops the WebView from loading it itself.
                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view, String url)
                {
                    PurchaseFlow.this.bottomSheet.dismiss();
                    session.openUrl(url);
                    return true;
                }
            });
            this.session.loadWebView(this.activity, productWebView, detailsUrl, null);
            confirmView.findViewById(R.id.web_steps).setVisibility(View.VISIBLE);
        }
        // With an address, the courier's name, cost, delivery estimate and payment amount are
        // shown; without one, the shipping section is hidden and the voucher price is shown as the
        // payment amount.
        if (this.shippingAddress != null)
        {
            final TextView shipToNameValue = confirmView.findViewById(R.id.ship_name);
            final TextView shipToPhoneValue = confirmView.findViewById(R.id.ship_phone);
            final TextView shipToAddressValue = confirmView.findViewById(R.id.ship_address);
            final TextView courierNameValue = confirmView.findViewById(R.id.courier_name_val);
            final TextView courierCostValue = confirmView.findViewById(R.id.courier_cost_val);
            final TextView courierEtdValue = confirmView.findViewById(R.id.courier_etd_val);
            final TextView paymentAmountValue = confirmView.findViewById(R.id.payment_amount);
            shipToNameValue.setText(this.shippingAddress.getName());
            shipToPhoneValue.setText(this.shippingAddress.getPhone());
            final String shipToAddress = this.shippingAddress.getAddress() + " "
                    + this.shippingAddress.getCity() + " - "
                    + this.shippingAddress.getProvince() + " "
                    + this.shippingAddress.getPostalCode();
            shipToAddressValue.setText(shipToAddress);
            courierNameValue.setText(this.courier.getName());
            courierCostValue.setText(this.courier.getCostText());
            // Drops the first five characters of the estimate text, which showCourierSheet built
            // from the etd template.
            courierEtdValue.setText(this.courier.getEtd().substring(5));
            paymentAmountValue.setText(this.courier.getPaymentAmountText());
        }
        else
        {
            confirmView.findViewById(R.id.shipping_layout).setVisibility(View.GONE);
            final TextView paymentAmountValue = confirmView.findViewById(R.id.payment_amount);
            paymentAmountValue.setText(this.voucher.getPriceText());
        }
        // Only products without shipping get the inquiry panel and the customer id and phone rows.
        if (this.voucher.getShippingType() == 0)
        {
            // A check configured for this provider and voucher, or null when there is none.
            PaymentCheckRequest inquiryRequest =
                    this.session.getCheckRequest(
                            this.voucher.getProviderId(),
                            this.voucher.getId());
            PaymentStatusPanel paymentStatusPanel;
            // Given extraData is shown as it is, and no request is sent.
            if (this.extraData != null)
            {
                paymentStatusPanel =
                        new PaymentStatusPanel(
                                this.activity,
                                confirmView,
                                inquiryRequest);
                paymentStatusPanel.showResult(this.extraData);
            }
            else if (inquiryRequest != null)
            {
                // Otherwise a configured check starts polling at once with the entered customer id
                // and phone.
                paymentStatusPanel =
                        new PaymentStatusPanel(
                                this.activity, confirmView, inquiryRequest);
                paymentStatusPanel.startPolling(
                        this.customerId, this.phoneNumber);
            }
            else
            {
                // no configured check: prepare one for the voucher's own check ids
                inquiryRequest = new PaymentCheckRequest();
                // Fallback request keyed "customer_id" whose id is filled in below from the
                // voucher's customer or phone check id; no panel exists yet at this point.
                inquiryRequest.setProviderId(this.voucher.getProviderId());
                inquiryRequest.setVoucherId(this.voucher.getId());
                inquiryRequest.setId("");
                inquiryRequest.setKey("customer_id");
                paymentStatusPanel = null;
            }
            // With a customer id label the row shows the entered id under that label; otherwise
            // the row, two levels up from the value view, is hidden.
            if (this.userProfile.getCustomerIdLabel() != null)
            {
                customerIdValue.setText(this.customerId);
                ((TextView) confirmView.findViewById(R.id.cust_id_label)).setText(
                        this.userProfile.getCustomerIdLabel());
                // The fallback request first takes the voucher's customer check id, if there is
                // one, and starts polling with it.
                if (paymentStatusPanel == null
                        && inquiryRequest != null
                        && this.voucher.getCustomerCheckId() != null)
                {
                    inquiryRequest.setId(
                            this.voucher.getCustomerCheckId());
                    paymentStatusPanel =
                            new PaymentStatusPanel(
                                    this.activity, confirmView, inquiryRequest);
                    paymentStatusPanel.startPolling(
                            this.customerId, this.phoneNumber);
                }
            }
            else
            {
                ((LinearLayout) customerIdValue.getParent().getParent()).setVisibility(View.GONE);
            }
            if (this.userProfile.isPhoneRequired())
            {
                phoneValue.setText(this.phoneNumber);
                // Only when no panel has started yet does the phone check id get a turn; the same
                // request object is reused with its id replaced.
                if (paymentStatusPanel == null
                        && inquiryRequest != null
                        && this.voucher.getPhoneCheckId() != null)
                {
                    inquiryRequest.setId(
                            this.voucher.getPhoneCheckId());
                    new PaymentStatusPanel(
                            this.activity, confirmView, inquiryRequest)
                            .startPolling(this.customerId, this.phoneNumber);
                }
            }
            else
            {
                ((LinearLayout) phoneValue.getParent().getParent()).setVisibility(View.GONE);
            }
        }
        else
        {
            ((LinearLayout) customerIdValue.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneValue.getParent().getParent()).setVisibility(View.GONE);
        }
        final TextView totalPriceLabel = confirmView.findViewById(R.id.total_price);
        // Example: price 10000 and quantity 3 show formatCurrency(10000) + " x 3 = " +
        // formatCurrency(30000); a quantity of 0 or 1 shows the plain price text.
        if (this.quantity > 1)
        {
            totalPriceLabel.setText(
                    this.session.formatCurrency(this.voucher.getPrice()) + " x "
                            + this.quantity + " = "
                            + this.session.formatCurrency(this.voucher.getPrice() * this.quantity));
        }
        else
        {
            totalPriceLabel.setText(this.voucher.getPriceText());
        }
        final ArrayList paymentOptions = this.session.getPaymentOptions();
        // With no payment options from the session only the account balance is possible, so the
        // choice button is hidden.
        if (paymentOptions.isEmpty())
        {
            this.paymentMethod = "balance";
            confirmView.findViewById(R.id.payment_more).setVisibility(View.GONE);
        }
        else
        {
            // One map holds both directions, id to name and name to id, so "balance" looks up its
            // display name and that name looks back up to "balance".
            final Map paymentOptionMap = new HashMap();
            final ArrayList enabledPaymentOptions = new ArrayList();
            for (int i = 0; i < paymentOptions.size(); i++)
            {
                final PaymentOption paymentOption =
                        (PaymentOption) paymentOptions.get(i);
                paymentOptionMap.put(paymentOption.getId(), paymentOption.getName());
                paymentOptionMap.put(paymentOption.getName(), paymentOption.getId());
                // Only enabled options are counted, to decide whether a choice is needed at all.
                if (paymentOption.isEnabled())
                {
                    enabledPaymentOptions.add(paymentOption.getName());
                }
            }
            // Each sheet starts on balance; the label shows its name, or nothing when no option
            // has the id "balance".
            this.paymentMethod = "balance";
            final TextView paymentLabel = confirmView.findViewById(R.id.payment);
            paymentLabel.setText(
                    (CharSequence) paymentOptionMap.get(this.paymentMethod));
            // The choice button is hidden when the single enabled option is balance itself.
            if (enabledPaymentOptions.size() == 1
                    && enabledPaymentOptions.get(0)
                    .equals(paymentOptionMap.get("balance")))
            {
                confirmView.findViewById(R.id.payment_more).setVisibility(View.GONE);
            }
            else
            {
                // The dialog's groups: first a nameless group holding only a balance entry built
                // here, with the stored balance text as subtitle, then the session's groups.
                final ArrayList paymentGroups = new ArrayList();
                final ArrayList balanceOption = new ArrayList();
                final String userBalance =
                        this.session
                                .getPrefs()
                                .getString("balance_str", "");
                balanceOption.add(
                        new PaymentOption()
                                .setId(
                                        "balance")
                                .setName(
                                        "Saldo Akun")
                                .setImage(
                                        "")
                                .setSubtitle(
                                        userBalance.isEmpty()
                                                ? ""
                                                : userBalance)
                                .setEnabled(
                                        true));
                paymentGroups.add(
                        new PaymentOption.PaymentGroup()
                                .setName(
                                        "")
                                .setPayments(
                                        balanceOption));
                // With an allowed list from the profile, each enabled option whose id is not in
                // the list is disabled but still listed; setEnabled(false) is called on the
                // objects returned by getPaymentGroups.
                if (this.userProfile.getAllowedPayments() != null)
                {
                    final ArrayList allPaymentOptions =
                            this.session.getPaymentGroups(null, false);
                    for (final Object item : allPaymentOptions)
                    {
                        final PaymentOption.PaymentGroup payGroup =
                                (PaymentOption.PaymentGroup) item;
                        final ArrayList filteredOptions = new ArrayList();
                        for (final Object obj : payGroup.getPayments())
                        {
                            final PaymentOption opt =
                                    (PaymentOption) obj;
                            if (opt.isEnabled()
                                    && !this.userProfile.getAllowedPayments()
                                    .contains(opt.getId()))
                            {
                                opt.setEnabled(
                                        false);
                            }
                            filteredOptions.add(opt);
                        }
                        payGroup.setPayments(filteredOptions);
                        paymentGroups.add(payGroup);
                    }
                }
                else
                {
                    paymentGroups.addAll(this.session.getPaymentGroups(null, false));
                }
                // Each tap rebuilds the groups with selected set only on the option whose id
                // matches the current payment method, then opens ChoiceDialog; a choice updates
                // paymentMethod and the label.
                confirmView.findViewById(R.id.payment_more)
                        .setOnClickListener(v ->
                        {
                            final ArrayList choiceItems = new ArrayList();
                            for (final Object groupObj : paymentGroups)
                            {
                                final PaymentOption.PaymentGroup gp =
                                        (PaymentOption.PaymentGroup) groupObj;
                                final PaymentOption.PaymentGroup copyGroup =
                                        new PaymentOption.PaymentGroup();
                                copyGroup.setName(
                                        gp.getName());
                                final ArrayList groupOptions = new ArrayList();
                                for (final Object optObj : gp.getPayments())
                                {
                                    final PaymentOption opt =
                                            (PaymentOption) optObj;
                                    opt.setSelected(
                                            this.paymentMethod != null
                                                    && this.paymentMethod.equals(opt.getId()));
                                    groupOptions.add(opt);
                                }
                                copyGroup.setPayments(groupOptions);
                                choiceItems.add(copyGroup);
                            }
                            new ChoiceDialog(
                                    this.activity,
                                    this.activity.getString(R.string.payment_option),
                                    choiceItems,
                                    choice ->
                                    {
                                        this.paymentMethod = choice.getId();
                                        paymentLabel.setText(
                                                choice.getName());
                                    }).show();
                        });
            }
        }
        // When the SMS box is ticked the number must have at least 8 characters, else the field
        // shows an error and nothing is sent; unticked, an empty SMS number is sent.
        final MaterialCheckBox smsCheckbox = confirmView.findViewById(R.id.check_transaction);
        final TextInputEditText smsPhoneInput = confirmView.findViewById(R.id.sms_phone_number);
        final TextInputLayout smsPhoneLayout =
                (TextInputLayout) smsPhoneInput.getParent().getParent();
        final MaterialButton confirmButton = confirmView.findViewById(R.id.buy_btn);
        // Enabled when phone and customer id are each either entered or not required, and for
        // shipped products regardless, since those fields are not asked for them.
        confirmButton.setEnabled(
                ((!this.phoneNumber.isEmpty() || !this.userProfile.isPhoneRequired())
                        && (this.userProfile.getCustomerIdLabel() == null
                        || !this.customerId.isEmpty()))
                        || this.voucher.getShippingType() != 0);
        // Button text follows the product id prefix, then the lower-cased voucher name prefix;
        // when none matches, the layout's own text stays.
        if (this.voucher.getProductId().startsWith("rental")
                || this.voucher.getProductId().startsWith("sewa"))
        {
            confirmButton.setText(R.string.form_rent_action);
        }
        else if (this.voucher.getProductId().startsWith("donasi"))
        {
            confirmButton.setText(R.string.form_donate_action);
        }
        else if (this.voucher.getName().toLowerCase().startsWith("cek"))
        {
            confirmButton.setText(R.string.form_cek_action);
        }
        else if (this.voucher.getName().toLowerCase().startsWith("bayar"))
        {
            confirmButton.setText(R.string.form_pay_action);
        }
        confirmButton.setOnClickListener(v ->
        {
            if (smsCheckbox.isChecked())
            {
                if (smsPhoneInput.getText() != null)
                {
                    if (smsPhoneInput.getText().toString().length() < 8)
                    {
                        smsPhoneLayout.setError(
                                this.activity.getString(R.string.field_error_1));
                        smsPhoneLayout.setErrorEnabled(true);
                        return;
                    }
                    this.submitPurchase(
                            this.voucher.getId(),
                            smsPhoneInput.getText().toString());
                }
                else
                {
                    smsPhoneLayout.setError(
                            this.activity.getString(R.string.field_error_1));
                    smsPhoneLayout.setErrorEnabled(true);
                }
            }
            else
            {
                this.submitPurchase(this.voucher.getId(), "");
            }
        });
        // Runs after the enable rule above so that any status other than 1 overrides it with an
        // out-of-stock label and a disabled button.
        if (this.voucher.getStatus() != 1)
        {
            confirmButton.setText(this.activity.getString(R.string.item_out_of_stock));
            confirmButton.setEnabled(false);
        }
        this.bottomSheet.setContentView(confirmView);
        this.bottomSheet.setOnShowListener(d ->
        {
            final FrameLayout bottomSheetContainer = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetContainer != null)
            {
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(confirmView.getHeight());
            }
        });
    }

    /**
     * Step asking for customer id and phone, each shown only when the profile needs it. Both the
     * keyboard Done action on the phone field and the floating button validate the same way and,
     * on success, store the values and restart the flow.
     */
    private void showNameInputSheet()
    {
        final View nameInputView = View.inflate(this.activity, R.layout.name_input, null);
        final TextInputEditText custNameInput = nameInputView.findViewById(R.id.cust_id);
        final TextInputLayout custNameLayout =
                (TextInputLayout) custNameInput.getParent().getParent();
        // The customer id field is shown with the profile's label as hint and takes focus; its end
        // icon is tinted with the accent color.
        if (this.userProfile.getCustomerIdLabel() != null)
        {
            custNameLayout.setHint(this.userProfile.getCustomerIdLabel());
            custNameLayout.setVisibility(View.VISIBLE);
            if (this.endIcon != null)
            {
                custNameLayout.setEndIconDrawable(this.endIcon);
            }
            custNameLayout.setEndIconTintList(
                    AppCompatResources.getColorStateList(this.activity, R.color.colorAccent));
            custNameInput.requestFocus();
        }
        final TextInputEditText phoneInput = nameInputView.findViewById(R.id.phone_number);
        final TextInputLayout phoneInputLayout =
                (TextInputLayout) phoneInput.getParent().getParent();
        // Without a phone field the customer id field is the last one, so its keyboard action
        // becomes Done; with a phone field, the phone takes focus unless the customer field
        // already has it.
        if (!this.userProfile.isPhoneRequired())
        {
            phoneInputLayout.setVisibility(View.GONE);
            if (this.userProfile.getCustomerIdLabel() != null)
            {
                custNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
        else if (!custNameInput.isFocused())
        {
            phoneInput.requestFocus();
        }
        // End icons pass their field to the callback; without a callback no click listener is set
        // on them here.
        if (this.callback != null)
        {
            custNameLayout.setEndIconOnClickListener(v ->
                    this.callback.onNameIconClick(custNameInput));
            phoneInputLayout.setEndIconOnClickListener(v ->
                    this.callback.onPhoneIconClick(phoneInput));
        }
        // Presets are placed with the cursor at the end of the text.
        if (this.presetName != null)
        {
            custNameInput.setText(this.presetName);
            custNameInput.setSelection(this.presetName.length());
        }
        if (this.presetPhone != null)
        {
            phoneInput.setText(this.presetPhone);
            phoneInput.setSelection(this.presetPhone.length());
        }
        // Validation order: an empty customer id, when labelled, is reported first, then an empty
        // required phone. The phone is stored only when required, the customer id whenever its
        // text is non-null, and restartFlow then shows the next step.
        phoneInput.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                final CharSequence customerNameInput =
                        custNameInput.getText();
                final CharSequence ppobPhoneInput =
                        phoneInput.getText();
                if (this.userProfile.getCustomerIdLabel() != null
                        && (customerNameInput == null
                        || customerNameInput.length() == 0))
                {
                    custNameLayout.setError(
                            this.activity.getString(R.string.field_empty)
                                    .replace(
                                            "{FIELD}",
                                            this.userProfile.getCustomerIdLabel()));
                }
                else if (this.userProfile.isPhoneRequired()
                        && (ppobPhoneInput == null
                        || ppobPhoneInput.length() == 0))
                {
                    phoneInputLayout.setError(
                            this.activity.getString(R.string.field_empty)
                                    .replace(
                                            "{FIELD}",
                                            this.activity.getString(R.string.phone)));
                    phoneInputLayout.setErrorEnabled(true);
                }
                else
                {
                    if (this.userProfile.isPhoneRequired())
                    {
                        this.phoneNumber =
                                ppobPhoneInput != null
                                        ? ppobPhoneInput.toString() : "";
                    }
                    if (customerNameInput != null)
                    {
                        this.customerId =
                                customerNameInput.toString();
                    }
                    this.restartFlow();
                }
            }
            // Returning false leaves the default handling of the action in place.
            return false;
        });
        final FloatingActionButton confirmFab = nameInputView.findViewById(R.id.fab);
        confirmFab.setColorFilter(Color.WHITE);
        // The floating button hides while the keyboard is open and comes back when it closes.
        KeyboardVisibility.observe(
                this.activity,
                isOpen ->
                {
                    if (isOpen)
                    {
                        confirmFab.setVisibility(View.GONE);
                    }
                    else
                    {
                        confirmFab.setVisibility(View.VISIBLE);
                    }
                });
        // Same checks and effects as the keyboard Done action above.
        confirmFab.setOnClickListener(v ->
        {
            final CharSequence customerNameInput =
                    custNameInput.getText();
            final CharSequence ppobPhoneInput =
                    phoneInput.getText();
            if (this.userProfile.getCustomerIdLabel() != null
                    && (customerNameInput == null
                    || customerNameInput.length() == 0))
            {
                custNameLayout.setError(
                        this.activity.getString(R.string.field_empty)
                                .replace(
                                        "{FIELD}",
                                        this.userProfile.getCustomerIdLabel()));
            }
            else if (this.userProfile.isPhoneRequired()
                    && (ppobPhoneInput == null
                    || ppobPhoneInput.length() == 0))
            {
                phoneInputLayout.setError(
                        this.activity.getString(R.string.field_empty)
                                .replace(
                                        "{FIELD}",
                                        this.activity.getString(R.string.phone)));
                phoneInputLayout.setErrorEnabled(true);
            }
            else
            {
                if (this.userProfile.isPhoneRequired())
                {
                    this.phoneNumber =
                            ppobPhoneInput != null
                                    ? ppobPhoneInput.toString() : "";
                }
                if (customerNameInput != null)
                {
                    this.customerId =
                            customerNameInput.toString();
                }
                this.restartFlow();
            }
        });
        this.bottomSheet.setContentView(nameInputView);
        this.bottomSheet.setOnShowListener(d ->
        {
            final BottomSheetDialog bsd =
                    (BottomSheetDialog) d;
            final FrameLayout bottomSheetContainer =
                    bsd.findViewById(R.id.design_bottom_sheet);
            if (bsd.getWindow() != null)
            {
                // Resizes the window for the keyboard and asks for the keyboard to show at once,
                // so the fields stay visible while typing.
                bsd.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            if (bottomSheetContainer != null)
            {
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(nameInputView.getHeight());
            }
        });
    }

    /**
     * Asks for the PIN in OtpDialog; on confirm it is added as "pin" and submitOrder runs again,
     * which now passes its PIN check. Cancelling only closes the dialog and sends nothing.
     */
    private void requestPin(final Map orderParams)
    {
        new OtpDialog(this.activity)
                .setListener(new OtpDialog.OtpListener()
                {
                    @Override
                    public void onConfirmed(OtpDialog otpDialog, String pin)
                    {
                        otpDialog.close();
                        orderParams.put("pin", pin);
                        PurchaseFlow.this.submitOrder(orderParams);
                    }

                    @Override
                    public void onCancelled(OtpDialog otpDialog)
                    {
                        otpDialog.close();
                    }
                }).open();
    }

    /**
     * Step asking for a quantity within the voucher's minimum and maximum. The keyboard Done
     * action and the floating button run the same check, and a valid value is stored before the
     * flow restarts with it.
     */
    private void showQuantitySheet()
    {
        final View quantityView = View.inflate(this.activity, R.layout.quantity, null);
        final TextInputEditText qtyInput = quantityView.findViewById(R.id.quantity);
        // Starts at the minimum, with the cursor placed after its first character.
        qtyInput.setText(
                String.valueOf(
                        this.voucher.getMinQuantity()));
        qtyInput.setSelection(1);
        final TextInputLayout qtyLayout =
                (TextInputLayout) qtyInput.getParent().getParent();
        // Error text with {MIN} and {MAX} filled in from the voucher.
        final String qtyError =
                this.activity.getString(R.string.quantity_error)
                        .replace("{MIN}",
                                String.valueOf(
                                        this.voucher.getMinQuantity()))
                        .replace("{MAX}",
                                String.valueOf(
                                        this.voucher.getMaxQuantity()));
        qtyInput.setOnEditorActionListener((v, actionId, event) ->
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                final CharSequence qtyText = qtyInput.getText();
                if (qtyText == null || qtyText.length() == 0)
                {
                    qtyLayout.setError(qtyError);
                    qtyLayout.setErrorEnabled(true);
                }
                else
                {
                    // Bounds are inclusive: with minimum 2 and maximum 10, 1 and 11 are rejected
                    // while 2 and 10 pass.
                    final int userQty = Integer.parseInt(
                            qtyText.toString());
                    if (userQty < this.voucher.getMinQuantity()
                            || userQty > this.voucher.getMaxQuantity())
                    {
                        qtyLayout.setError(qtyError);
                        qtyLayout.setErrorEnabled(true);
                    }
                    else
                    {
                        this.quantity = userQty;
                        this.restartFlow();
                    }
                }
            }
            return false;
        });
        final FloatingActionButton confirmFab = quantityView.findViewById(R.id.fab);
        confirmFab.setColorFilter(Color.WHITE);
        KeyboardVisibility.observe(
                this.activity,
                isOpen ->
                {
                    if (isOpen)
                    {
                        confirmFab.setVisibility(View.GONE);
                    }
                    else
                    {
                        confirmFab.setVisibility(View.VISIBLE);
                    }
                });
        // Same checks as the keyboard action above.
        confirmFab.setOnClickListener(v ->
        {
            final CharSequence qtyText = qtyInput.getText();
            if (qtyText == null || qtyText.length() == 0)
            {
                qtyLayout.setError(qtyError);
                qtyLayout.setErrorEnabled(true);
            }
            else
            {
                final int userQty = Integer.parseInt(
                        qtyText.toString());
                if (userQty < this.voucher.getMinQuantity()
                        || userQty > this.voucher.getMaxQuantity())
                {
                    qtyLayout.setError(qtyError);
                    qtyLayout.setErrorEnabled(true);
                }
                else
                {
                    this.quantity = userQty;
                    this.restartFlow();
                }
            }
        });
        this.bottomSheet.setContentView(quantityView);
        this.bottomSheet.setOnShowListener(d ->
        {
            final BottomSheetDialog bsd =
                    (BottomSheetDialog) d;
            final FrameLayout bottomSheetContainer =
                    bsd.findViewById(R.id.design_bottom_sheet);
            if (bsd.getWindow() != null)
            {
                bsd.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            if (bottomSheetContainer != null)
            {
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(quantityView.getHeight());
            }
        });
    }

    /**
     * Address step for shipped products: loads every stored address, newest id first, into
     * AddressAdapter, whose tap stores one and requests shipping costs. The add button leaves the
     * flow for ShippingAddressActivity.
     */
    private void showAddressPicker()
    {
        final View addressPickerView = View.inflate(this.activity, R.layout.empty_address, null);
        final RecyclerView addressRecyclerView = addressPickerView.findViewById(R.id.recyclerView);
        final ArrayList addressList = new ArrayList();
        try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(this.activity))
        {
            final SQLiteDatabase db = dbHelper
                    .getReadableDatabase();
            final Cursor cursor = db.rawQuery(
                    "select * from shipping_address order by id desc",
                    null);
            final int count = cursor.getCount();
            // The cursor is placed on the first row and advanced once per row, count times.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++)
            {
                final ShippingAddress sa = new ShippingAddress();
                sa.setId(
                        cursor.getInt(cursor.getColumnIndex("id")));
                sa.setName(
                        cursor.getString(cursor.getColumnIndex("name")));
                sa.setPhone(
                        cursor.getString(cursor.getColumnIndex("phone")));
                sa.setProvinceId(
                        cursor.getInt(cursor.getColumnIndex("province_id")));
                sa.setProvince(
                        cursor.getString(cursor.getColumnIndex("province")));
                sa.setCityId(
                        cursor.getInt(cursor.getColumnIndex("city_id")));
                sa.setCity(
                        cursor.getString(cursor.getColumnIndex("city")));
                sa.setPostalCode(
                        cursor.getString(cursor.getColumnIndex("postal_code")));
                sa.setAddress(
                        cursor.getString(cursor.getColumnIndex("address")));
                addressList.add(sa);
                cursor.moveToNext();
            }
            cursor.close();
        }
        addressRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        addressRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // AddressAdapter gets this flow so a tap can store the address and continue.
        addressRecyclerView.setAdapter(new AddressAdapter(this, addressList));
        addressPickerView.findViewById(R.id.close_btn)
                .setOnClickListener(v -> this.bottomSheet.dismiss());
        // Adding an address closes the sheet and opens ShippingAddressActivity with "add" set.
        addressPickerView.findViewById(R.id.action_btn).setOnClickListener(v ->
        {
            this.bottomSheet.dismiss();
            this.activity.startActivity(
                    new Intent(this.activity, ShippingAddressActivity.class)
                            .putExtra("add", true));
        });
        this.bottomSheet.setContentView(addressPickerView);
        this.bottomSheet.setOnShowListener(d ->
        {
            final FrameLayout bottomSheetContainer = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (bottomSheetContainer != null)
            {
                BottomSheetBehavior.from(bottomSheetContainer).setPeekHeight(addressPickerView.getHeight());
            }
        });
    }

    /**
     * Package-visible for AddressAdapter. Needs shippingAddress set; asks the server for costs to
     * that province, city and postal code, then opens the courier dialog with the returned results
     * or shows the error message.
     */
    final void requestShippingCosts()
    {
        // The loading dialog cannot be cancelled and is closed first on every reply path.
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.activity)
                .setMessage(this.activity.getString(R.string.loading_text))
                .setCancelable(false).build();
        loadingDialog.show();
        final Map costParams = this.session.getRequestParams();
        costParams.put("requests[shipping_costs][voucher_id]",
                String.valueOf(this.voucher.getId()));
        costParams.put("requests[shipping_costs][province_id]",
                String.valueOf(this.shippingAddress.getProvinceId()));
        costParams.put("requests[shipping_costs][city_id]",
                String.valueOf(this.shippingAddress.getCityId()));
        costParams.put("requests[shipping_costs][postal_code]",
                this.shippingAddress.getPostalCode());
        // A quantity of 0 means none chosen and is sent as "1".
        costParams.put("requests[shipping_costs][quantity]",
                this.quantity == 0 ? "1" : String.valueOf(this.quantity));

        ApiClient costRequester = new ApiClient(this.activity);
        costRequester.post(this.session.getApiUrl("get"), costParams,
                new ApiClient.ApiCallback()
                {
                    @Override
                    public void onError(String error_msg)
                    {
                        loadingDialog.dismiss();
                        PurchaseFlow.this.showError(
                                error_msg);
                    }

                    @Override
                    public void onSuccess(String response)
                    {
                        loadingDialog.dismiss();
                        try
                        {
                            final JSONObject responseJson =
                                    new JSONObject(response);
                            // Two levels of success: the outer reply and the nested shipping_costs
                            // object each carry their own flag and message.
                            if (responseJson.getBoolean("success"))
                            {
                                final JSONObject costResponse =
                                        responseJson
                                                .getJSONObject("shipping_costs");
                                if (costResponse.getBoolean("success"))
                                {
                                    // When reached from AddressAdapter the address sheet is
                                    // already dismissed, so the courier dialog stands alone.
                                    PurchaseFlow.this.showCourierSheet(costResponse.getJSONArray("results"));
                                }
                                else
                                {
                                    PurchaseFlow.this.showError(
                                            costResponse.getString("message"));
                                }
                            }
                            else
                            {
                                PurchaseFlow.this.showError(
                                        responseJson.getString("message"));
                            }
                        }
                        catch (final JSONException e)
                        {
                            PurchaseFlow.this.showError(e.getMessage());
                        }

                    }
                });
    }

    /**
     * Requests transaction details once and acts on the reply. A finished transaction, any failure
     * or reaching maxPollCount goes to finishWithResult; a transaction still in process is
     * requested again at once, with no pause, while pollTimer keeps raising pollCount. Inquiry
     * products may instead open a follow-up flow or a product choice.
     */
    private void pollTransaction(final ApiClient client, final int transactionId)
    {
        session.getTransactionDetails(client, transactionId, new ApiClient.ApiCallback()
        {
            @Override
            public void onError(String errorMessage)
            {
                finishWithResult(transactionId, null);

            }

            @Override
            public void onSuccess(String result)
            {
                // A pollCount of zero means the counter was not started, and the details are not
                // read.
                if (pollCount==0)
                {
                    finishWithResult(transactionId, null);

                }
                else
                {
                    try
                    {
                        JSONObject detailsJson = new JSONObject(result);
                        detailsJson = detailsJson.getJSONObject("transaction_details");
                        if (detailsJson.getBoolean("success"))
                        {
                            final JSONObject results = detailsJson.getJSONObject("results");
                            // Either flag marks an inquiry reply, which can lead to a follow-up
                            // step.
                            if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) || (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek")))
                            {
                                // A returned product opens a new flow through openPpobDetail;
                                // polling and the progress dialog end first, and the callback is
                                // not told about the transaction.
                                if (results.has("ppob_product"))
                                {
                                    pollTimer.cancel();
                                    progressDialog.dismiss();
                                    openPpobDetail( results, Voucher.fromJson(activity, results.getJSONObject("ppob_product")));

                                }
                                else if (
                                        results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0)
                                {
                                    // A non-empty product_choices list ends polling and opens
                                    // ProductChoiceDialog for the transaction id from the reply.
                                    pollTimer.cancel();
                                    progressDialog.dismiss();
                                    new ProductChoiceDialog(activity, results.getInt("id"), results.getJSONObject("product_choices")).open();
                                }
                                else
                                {
                                    // Otherwise the is_in_process flag decides: false reports the
                                    // result now.
                                    if (!results.getBoolean("is_in_process"))
                                    {
                                        finishWithResult(transactionId, result);
                                    }
                                    else
                                    {
                                        // Example: pollCount is 1 when the order is accepted, the
                                        // timer raises it at once and then each second, so it
                                        // reaches 10 about eight seconds later; the next reply
                                        // after that is reported even if still in process.
                                        if (pollCount >= maxPollCount)
                                        {
                                            if (pollTimer != null)
                                            {
                                                pollTimer.cancel();
                                                pollTimer.purge();
                                                pollTimer = null;
                                            }
                                            finishWithResult(transactionId, result);
                                        }
                                        else
                                        {
                                            pollTransaction(client, transactionId);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Transactions that are not inquiries are reported after the first
                                // successful reply.
                                finishWithResult(transactionId, result);
                            }
                        }
                        else
                        {
                            finishWithResult(transactionId, result);
                        }
                    }
                    catch (final JSONException e)
                    {
                        // An unreadable reply is reported without data.
                        finishWithResult(transactionId, null);
                    }
                }

            }
        });
    }

    /**
     * Ends polling and the progress dialog, closes the sheet and hands over the result: to
     * callback.onTransactionDone if set, otherwise by opening TransactionDetailsActivity with the
     * id and, when present, the raw details JSON as "data".
     */
    private void finishWithResult(final int txId, String data)
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (this.progressDialog!=null)
        {
            if (this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }
        }
        // Without a callback the flow itself opens the details screen.
        if (this.callback == null)
        {
            this.bottomSheet.dismiss();
            final Intent detailsIntent = new Intent(this.activity, TransactionDetailsActivity.class);
            detailsIntent.putExtra("id", txId);
            if (data != null)
                detailsIntent.putExtra("data", data);
            this.activity.startActivity(detailsIntent);
            // The current activity is finished so the details screen takes its place.
            this.activity.finish();
        }
        else
        {
            this.bottomSheet.dismiss();
            // The callback gets the raw details reply as data, or null after an error or an unread
            // reply.
            this.callback.onTransactionDone(txId, data);
        }
    }

    /**
     * Hands the current state to a fresh flow, whose show() picks the next step. Only quantity,
     * product, coupon, customer id, phone, icon, courier, shipping address, favorite listener and
     * callback are carried, and the coupon step is not asked again. The payment method, extra
     * data, presets, end icon and skipDetails are not.
     */
    final void restartFlow()
    {
        if (this.bottomSheet.isShowing())
        {
            this.bottomSheet.dismiss();
        }
        // The new flow gets its own bottom sheet; this one stays dismissed.
        final PurchaseFlow nextFlow = new PurchaseFlow(this.activity);
        nextFlow.setQuantity(this.quantity);
        nextFlow.setProduct(this.voucher);
        // Must follow setProduct, which sets needsInitialForm again from the profile; without this
        // line the coupon sheet would come back on every step.
        nextFlow.needsInitialForm = false;
        nextFlow.selectedCoupon = this.selectedCoupon;
        nextFlow.setFavoriteListener(this.favoriteListener);
        nextFlow.setCustomerId(this.customerId);
        nextFlow.setPhoneNumber(this.phoneNumber);
        nextFlow.setIcon(this.icon);
        nextFlow.setCourier(this.courier);
        nextFlow.setShippingAddress(this.shippingAddress);
        nextFlow.setCallback(this.callback);
        nextFlow.show();
    }

    /**
     * Turns the shipping-cost results into Courier objects and shows them in a dialog kept in
     * dialog, so CourierAdapter can close it. Each entry needs id, name, cost, cost_str, etd,
     * payment_amount and payment_amount_str.
     */
    private void showCourierSheet(final JSONArray couriers)
    {
        final String etdTemplate = this.activity.getResources().getString(R.string.etd);
        final ArrayList courierList = new ArrayList<Courier>();
        // The try wraps the whole loop: a bad entry stops parsing there, and couriers read before
        // it are still shown.
        try
        {
            for (int i = 0; i < couriers.length(); i++)
            {
                final JSONObject courierObj = couriers.getJSONObject(i);
                final Courier courier = new Courier();
                courier.setId(courierObj.getString("id"));
                courier.setName(courierObj.getString("name"));
                courier.setCost(courierObj.getInt("cost"));
                courier.setCostText(courierObj.getString("cost_str"));
                // The estimate is the etd template with {EST} replaced by the reply's etd text.
                courier.setEtd(etdTemplate.replace("{EST}",
                        courierObj.getString("etd")));
                courier.setPaymentAmount(
                        courierObj.getInt("payment_amount"));
                courier.setPaymentAmountText(
                        courierObj.getString("payment_amount_str"));
                courierList.add(courier);
            }
        }
        catch (final JSONException ignored)
        {
        }
        final View courierView = View.inflate(this.activity, R.layout.courier_list, null);
        final RecyclerView courierRecyclerView = courierView.findViewById(R.id.recyclerView);
        courierRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        courierRecyclerView.setItemAnimator(new DefaultItemAnimator());
        courierRecyclerView.setAdapter(new CourierAdapter(this, courierList));

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity);
        builder.setCancelable(true);
        builder.setView(courierView);
        this.dialog = builder.create();
        dialog.show();

    }

    /**
     * Turns the gathered state into order parameters and passes them to dispatchOrder. Null values
     * are sent as empty strings, and a quantity of zero is sent as "1".
     */
    private void submitPurchase(final int voucherId, final String smsNotification)
    {
        final Map orderParams = this.session.getRequestParams();
        // A voucherId of 0 means the flow's own voucher; the confirm button passes the voucher id
        // itself.
        orderParams.put("voucher_id",
                String.valueOf(voucherId == 0 ? this.voucher.getId() : voucherId));
        if (this.customerId != null)
        {
            // With the "rp" format every non-digit is removed, e.g. "12.345-6" becomes "123456";
            // other formats send the text unchanged. The phone below follows the same rule.
            orderParams.put("id_plgn", this.userProfile.getCustomerIdFormat() != null
                    && this.userProfile.getCustomerIdFormat().equals("rp")
                    ? this.customerId.replaceAll("\\D", "") : this.customerId);
        }
        else
        {
            orderParams.put("id_plgn", "");
        }
        if (this.phoneNumber != null)
        {
            orderParams.put("phone", this.userProfile.getPhoneFormat() != null
                    && this.userProfile.getPhoneFormat().equals("rp")
                    ? this.phoneNumber.replaceAll("\\D", "")
                    : this.phoneNumber);
        }
        else
        {
            orderParams.put("phone", "");
        }
        orderParams.put("quantity",
                this.quantity == 0 ? "1" : String.valueOf(this.quantity));
        orderParams.put("sms_notification", smsNotification);
        if (this.selectedCoupon != null)
        {
            orderParams.put("coupon_code", this.selectedCoupon.getCode());
            orderParams.put("coupon_ref_id", this.selectedCoupon.getRefId());
        }
        if (this.shippingAddress != null)
        {
            // For a shipped product the address's phone replaces the entered phone.
            orderParams.put("phone", this.shippingAddress.getPhone());
            orderParams.put("shipping[name]", this.shippingAddress.getName());
            orderParams.put("shipping[phone]", this.shippingAddress.getPhone());
            orderParams.put("shipping[province_id]",
                    String.valueOf(this.shippingAddress.getProvinceId()));
            orderParams.put("shipping[city_id]", String.valueOf(this.shippingAddress.getCityId()));
            orderParams.put("shipping[postal_code]", this.shippingAddress.getPostalCode());
            orderParams.put("shipping[address]", this.shippingAddress.getAddress());
        }
        if (this.courier != null)
        {
            orderParams.put("shipping[courier_id]", this.courier.getId());
        }
        // Sent empty when no payment method was set.
        orderParams.put("payment", this.paymentMethod != null ? this.paymentMethod : "");
        this.dispatchOrder(orderParams);
    }

    /**
     * A set callback receives the parameters and nothing is sent here; without one submitOrder
     * sends them, asking for a PIN first when the session requires it.
     */
    private void dispatchOrder(final Map orderParams)
    {
        if (this.callback != null)
        {
            this.callback.onPurchase(this, orderParams);
            return;
        }
        this.submitOrder(orderParams);
    }

    /**
     * Sends the order and handles the reply. It adds the stored location values, fills an empty
     * phone from the saved user phone, shows the progress dialog and keeps a broadcast receiver
     * for tokens while the request runs. An accepted order starts polling; a refused one goes to
     * handleOrderError.
     */
    private void sendOrderRequest(final Map orderParams)
    {
        orderParams.put("longitude", session.getPrefs().getString("longitude", ""));
        orderParams.put("latitude", session.getPrefs().getString("latitude", ""));
        orderParams.put("location_updated",
                String.valueOf(session.getPrefs().getLong("location_updated", 0L)));
        // Only an empty phone is replaced; a missing "phone" key stays missing.
        if (orderParams.get("phone") != null
                && ((String) orderParams.get("phone")).isEmpty())
        {
            orderParams.put("phone", this.session.getPrefs().getString("user_phone", ""));
        }
        // The dialog is built once and reused, so a resend after a token or a confirmation does
        // not stack dialogs.
        if (this.progressDialog == null)
        {
            this.progressDialog =
                    new LoadingDialog.LoadingDialogBuilder(this.activity)
                            .setMessage(
                                    this.activity.getString(R.string.loading_text))
                            .setCancelable(false).build();
        }
        if (!this.progressDialog.isShowing())
        {
            this.progressDialog.show();
        }
        // A token broadcast adds the token and dispatches the same parameters again, through the
        // callback if one is set. A broadcast without a token unregisters the receiver and closes
        // the progress dialog. An accepted order, a failed request and an unreadable reply
        // unregister it too; a refused order keeps it for a pushed token.
        if (this.tokenReceiver == null)
        {
            this.tokenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, final Intent intent)
                {
                    if (intent.getStringExtra("token") != null)
                    {
                        orderParams.put("token",
                                intent.getStringExtra("token"));
                        dispatchOrder(orderParams);
                    }
                    else
                    {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                    }
                }
            };
            final IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.w38s.TOKEN_RECEIVER");
            // The registerReceiver overload with flags exists from API 26, so older versions use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.activity.registerReceiver(tokenReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                this.activity.registerReceiver(tokenReceiver, filter);
        }
        // The same client is passed on to pollTransaction for the details requests.
        final ApiClient client =
                new ApiClient(this.activity);
        client.post(this.session.getApiUrl("order"), orderParams,
                new ApiClient.ApiCallback()
                {
                    @Override
                    public void onError(String error_msg)
                    {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                        showError(error_msg);
                    }

                    @Override
                    public void onSuccess(String response)
                    {
                        try
                        {
                            final JSONObject responseJson =
                                    new JSONObject(response);

                            if (responseJson.getBoolean("success"))
                            {
                                // Both success and status must be true for the order to count as
                                // accepted; anything else hands the message to handleOrderError.
                                if (responseJson.getBoolean("status"))
                                {
                                    // Saves the customer id under the profile key when it is
                                    // non-empty, otherwise the phone; id_plgn must be present in
                                    // the parameters or requireNonNull throws.
                                    final String customerIdParam = (String) orderParams.get("id_plgn");
                                    Objects.requireNonNull(customerIdParam);
                                    session.saveHistory(userProfile.getKey(),
                                            (String) (!customerIdParam.isEmpty() ?
                                                    orderParams.get("id_plgn") : orderParams.get("phone")));
                                    bottomSheet.dismiss();
                                    // unregisterReceiver throws for a receiver that is not
                                    // registered, so it is called here only while tokenReceiver is
                                    // set.
                                    if (tokenReceiver != null)
                                        activity.unregisterReceiver(tokenReceiver);
                                    tokenReceiver = null;
                                    // Polling starts with pollCount 1, not 0, because
                                    // pollTransaction treats 0 as not started.
                                    pollCount = 1;
                                    pollTimer = new Timer();
                                    pollTimer.schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pollCount++;
                                        }
                                    }, 0L, 1000L);
                                    // The new transaction id is read from results.id of the order
                                    // reply.
                                    pollTransaction(client, responseJson.getJSONObject("results").getInt("id"));
                                }
                                else
                                {
                                    progressDialog.dismiss();
                                    handleOrderError(orderParams,
                                            responseJson.getString("message"));
                                }
                            }
                            else
                            {
                                progressDialog.dismiss();
                                handleOrderError(orderParams,
                                        responseJson.getString("message"));
                            }
                        }
                        catch (final JSONException e)
                        {
                            if (tokenReceiver != null)
                                activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            progressDialog.dismiss();
                            showError(e.getMessage());
                        }
                    }
                });
    }

    private void setCourier(final Courier courier)
    {
        this.courier = courier;
    }

    /**
     * Errors go to the callback when one is set, otherwise to a toast.
     */
    private void showError(final String message)
    {
        if (this.callback == null)
        {
            ToastHelper.show(
                    this.activity, message, false);
        }
        else
        {
            this.callback.onError(message);
        }
    }

    /**
     * A message containing the phrase checked below, on parameters not yet confirmed, opens a
     * dialog; Proceed adds confirm=1 and resends through sendOrderRequest, skipping the PIN step
     * since any pin is still in the parameters. Other messages go out the same way as in
     * showError.
     */
    private void handleOrderError(
            final Map orderParams,
            final String message)
    {
        // The "confirm" key limits this dialog to one showing per parameter map.
        if (message.toLowerCase().contains("sudah pernah dilakukan pada")
                && !orderParams.containsKey("confirm"))
        {
            new MaterialAlertDialogBuilder(this.activity)
                    .setCancelable(false).setTitle(R.string.prerequisite)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, (dialog, which) ->
                    {
                    }).setPositiveButton(R.string.proceed, (dialog, which) ->
            {
                // Proceed resends at once; Cancel leaves the order unsent with the progress dialog
                // already closed.
                orderParams.put("confirm", "1");
                this.sendOrderRequest(orderParams);
            }).show();
        }
        else if (this.callback == null)
        {
            ToastHelper.show(
                    this.activity, message, false);
        }
        else
        {
            this.callback.onError(message);
        }
    }

    /**
     * Used by restartFlow; no range check happens here, show() checks the value.
     */
    private void setQuantity(final int quantity)
    {
        this.quantity = quantity;
    }


    private void setShippingAddress(final ShippingAddress shippingAddress)
    {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Shows the next step. A voucher with a URL skips all sheets: the session opens that URL and
     * no sheet is shown. Otherwise the first matching branch fills the sheet, which is shown at
     * the end; setProduct must have been called first.
     */
    public void show()
    {
        if (this.voucher.getUrl() !=null && !this.voucher.getUrl().isEmpty())
        {
           // voucher_id, phone and customer_id are appended to the URL, encoded. They are joined
           // with "&" when the URL already has a "?", and with "?" otherwise. Null values go as "".
           session.openUrl(this.voucher.getUrl() + (this.voucher.getUrl().contains("?") ? "&" : "?") + "voucher_id=" + this.voucher.getId() + "&phone=" + Uri.encode(this.phoneNumber != null ? this.phoneNumber : "") + "&customer_id=" + Uri.encode(this.customerId != null ? this.customerId : ""));
        }
        else
{
    // The database is opened only to count stored addresses.
    try (SQLiteOpenHelper dbHelper = new VoucherDbHelper(this.activity))
    {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Checked before every other need, so coupons are offered before quantity or customer data
        // exist; the coupon request then sends defaults for those.
        if (this.needsInitialForm)
        {
            this.needsInitialForm = false;
            this.showCouponSheet();
        }
        else if (this.voucher.getShippingType() != 0
                && DatabaseUtils.queryNumEntries(db, "shipping_address") == 0)
        {
            // A shipped product with no stored address stops at the empty-address sheet.
            this.showEmptyAddressSheet();
        }
        else if ((this.voucher.getMinQuantity() > this.quantity
                || this.quantity > this.voucher.getMaxQuantity())
                && this.voucher.getMaxQuantity() > 1)
        {
            // Example: minimum 1, maximum 5 and quantity 0 open the quantity sheet; a maximum of 1
            // never does, and quantity 0 is then sent as "1".
            this.showQuantitySheet();
        }
        else if (((this.phoneNumber.isEmpty()
                && this.userProfile.isPhoneRequired())
                || (this.userProfile.getCustomerIdLabel() != null
                && this.customerId.isEmpty()))
                && this.voucher.getShippingType() == 0
                && !this.skipDetails)
        {
            // For products without shipping, a missing required phone or a missing labelled
            // customer id opens the input sheet unless skipDetails is set.
            this.showNameInputSheet();
        }
        else if (this.voucher.getShippingType() != 0
                && this.shippingAddress == null)
        {
            // Shipped products pick an address next; after a courier tap both address and courier
            // are set and this branch is passed.
            this.showAddressPicker();
        }
        else
        {
            // All needed values are present, so the confirmation sheet follows.
            this.showConfirmSheet();
        }
    }
    this.bottomSheet.show();}
    }

    /**
     * Closes the sheet if it is showing and does nothing otherwise.
     */
    public void dismissSheet()
    {
        if (this.bottomSheet != null && this.bottomSheet.isShowing())
        {
            this.bottomSheet.dismiss();
        }
    }

    /**
     * Public entry for sending prepared parameters. When the session requires a PIN and none is
     * present, the PIN dialog runs first and calls back here with it.
     */
    public void submitOrder(final Map orderParams)
    {
        if (session.isPinRequired() && orderParams.containsKey("pin") == false)
        {
            requestPin(orderParams);
            return;
        }
        sendOrderRequest(orderParams);
    }

    public void setExtraData(final Object data)
    {
        this.extraData = data;
    }

    public void setCustomerId(final String customerId)
    {
        this.customerId = customerId != null ? customerId : "";
    }

    public void setPresetName(final String presetName)
    {
        this.presetName = presetName;
    }

    public void setEndIcon(final Drawable endIcon)
    {
        this.endIcon = endIcon;
    }

    public void setSkipDetails(final boolean skipDetails)
    {
        this.skipDetails = skipDetails;
    }

    public void setFavoriteListener(
            final FavoriteListener favoriteListener)
    {
        this.favoriteListener = favoriteListener;
    }

    public void setIcon(final Drawable icon)
    {
        this.icon = icon;
    }

    public void setCallback(final PurchaseCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Input of three or more characters keeps only digits, e.g. "+62 812" becomes "62812"; shorter
     * input is kept as it is and null becomes empty.
     */
    public void setPhoneNumber(final String phoneNumber)
    {
        if (phoneNumber != null && phoneNumber.length() >= 3)
        {
            this.phoneNumber = phoneNumber.replaceAll("\\D", "");
        }
        else
        {
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
        }
    }

    public void setPresetPhone(final String presetPhone)
    {
        this.presetPhone = presetPhone;
    }

    /**
     * Must run before show(): it picks the profile for the product and turns the coupon step on
     * when that profile enables coupons.
     */
    public void setProduct(final Voucher voucher)
    {
        this.voucher = voucher;
        this.userProfile = this.session.getUserProfile(voucher.getProductId());
        this.needsInitialForm = this.userProfile.isCouponEnabled();
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    /**
     * Inquiry panel inside the confirmation sheet: shows a progress bar while
     * the customer data is checked, then either detail rows or an HTML message.
     */
    static class PaymentStatusPanel
    {
        private final int timeoutSeconds = 30;

        /**
         * Phone sent with each check; set by startPolling.
         */
        String phone;

        /**
         * Outer container of the panel; hiding it hides the whole panel.
         */
        LinearLayout checkingLayout;

        /**
         * Request description whose key names the request block and whose id, provider id and
         * voucher id are sent.
         */
        PaymentCheckRequest paymentRequest;

        Activity activity;

        /**
         * Seconds counted by pollTimer since startPolling; StatusCallback treats 0 as never
         * started and compares the value with the reply's timeout.
         */
        int elapsedSeconds = 0;

        String customerId;

        /**
         * Counting timer only; it sends no requests.
         */
        private Timer pollTimer;

        /**
         * messageView shows a text result, detailsLayout holds the detail rows;
         * both are inside resultLayout, progressBar is inside checkingLayout.
         */
        TextView messageView;

        LinearLayout detailsLayout;

        ProgressBar progressBar;

        LinearLayout resultLayout;

        /**
         * Looks up the panel views inside the given confirmation view; no request is sent until
         * startPolling.
         */
        PaymentStatusPanel(
                final Activity activity,
                final View layout,
                final PaymentCheckRequest paymentRequest)
        {
            this.activity = activity;
            this.paymentRequest = paymentRequest;
            this.checkingLayout = layout.findViewById(R.id.checking_layout);
            this.resultLayout = layout.findViewById(R.id.result_layout);
            this.messageView = layout.findViewById(R.id.message_result);
            this.detailsLayout = layout.findViewById(R.id.details_result);
            this.progressBar = layout.findViewById(R.id.progress_bar);
        }

        /** Cancels and removes any active polling Timer. Safe to call when pollTimer is null. */
        final void stopTimer()
        {
            if (pollTimer != null)
            {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }

        /**
         * Sends one check request for the configured inquiry; the response is
         * handled by StatusCallback.
         */
        final void checkStatus()
        {
            // Switches to the progress state before each request.
            resultLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            checkingLayout.setVisibility(View.VISIBLE);
            final Session session = Session.getInstance(activity);
            final Map checkParams = session.getRequestParams();
            // Keys are built from the request's key, e.g. key "customer_id" gives
            // "requests[customer_id][action]" with value "check".
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][action]", "check");
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][id]", paymentRequest.getId());
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][provider_id]", String.valueOf(paymentRequest.getProviderId()));
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][voucher_id]", String.valueOf(paymentRequest.getVoucherId()));
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][customer_id]", this.customerId != null ? this.customerId : "");
            checkParams.put("requests["
                    + paymentRequest.getKey()
                    + "][phone_number]", this.phone != null ? this.phone : "");
            final ApiClient client = new ApiClient(activity);
            // Each check gets a new StatusCallback, which may call checkStatus again.
            client.post(session.getApiUrl("get"), checkParams, new StatusCallback(this));
        }

        /**
         * Resets the elapsed counter, starts a 1-second Timer that increments
         * elapsedSeconds and sends the first check.
         *
         * @param customerId  customer_id to send with the check request
         * @param phone  phone_number to send with the check request
         */
        void startPolling(
                final String customerId,
                final String phone)
        {
            // A null id or phone is stored as empty so the request carries both keys.
            this.customerId = (customerId != null ? customerId : "");
            this.phone = (phone != null ? phone : "");
            // Starts at 1 so StatusCallback does not take it for never started; the timer's first
            // run at delay 0 raises it to 2 at once.
            this.elapsedSeconds = 1;
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    elapsedSeconds++;
                }
            }, 0L, 1000L);
            this.checkStatus();
        }

        /**
         * Shows a check result: a non-empty JSONArray of [label, value] rows or
         * a non-empty HTML String. Anything else hides the panel.
         *
         * @param result  either a {@link org.json.JSONArray} of row pairs, or an HTML {@link String}
         */
        void showResult(Object result)
        {
            // Any result ends the counting timer first.
            stopTimer();
            progressBar.setVisibility(View.GONE);
            // Example: [["Name","A"],["Total","B"]] yields two row_2 views, each taking its label
            // from index 0 and its value from index 1.
            if (result instanceof JSONArray && (((JSONArray) result).length()) > 0)
            {
                messageView.setVisibility(View.GONE);
                detailsLayout.removeAllViews();
                try
                {
                    for (int i = 0; i < (((JSONArray) result).length()); i++)
                    {
                        JSONArray row = (((JSONArray) result).getJSONArray(i));
                        final View rowView = View.inflate(this.activity, R.layout.row_2, null);
                        ((TextView) rowView.findViewById(R.id.row_name)).setText(row.getString(0));
                        ((TextView) rowView.findViewById(R.id.val)).setText(row.getString(1));
                        detailsLayout.addView(rowView);
                    }
                    detailsLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    // checkingLayout stays visible as the panel's container while the progress bar
                    // inside it is hidden.
                    checkingLayout.setVisibility(View.VISIBLE);
                }
                catch (JSONException e)
                {
                    // A malformed row hides the whole panel; rows added before it stay in
                    // detailsLayout but are not visible.
                    checkingLayout.setVisibility(View.GONE);
                }
            }
            else if (result instanceof String && !((String) result).isEmpty())
            {
                final String message = (String) result;
                detailsLayout.setVisibility(View.GONE);
                // The flags overload of Html.fromHtml exists only from API 24.
                messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                messageView.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.VISIBLE);
                checkingLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // null, an empty array, an empty string or any other type hide the panel.
                checkingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the views of one courier_row: name, delivery estimate and cost, plus the parent view
     * that is toggled by position.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder
    {
        final View rootView;

        final TextView nameView;

        final TextView etaView;

        final TextView priceView;

        CourierViewHolder(final View itemView)
        {
            super(itemView);
            this.rootView = itemView.findViewById(R.id.parent);
            this.nameView = itemView.findViewById(R.id.name);
            this.etaView = itemView.findViewById(R.id.eta);
            this.priceView = itemView.findViewById(R.id.cost);
        }
    }

    /**
     * Holds the views of one address_row: name, phone and joined address, plus the parent view
     * that is toggled by position.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder
    {
        final View rootView;

        final TextView nameView;

        final TextView phoneView;

        final TextView addressView;

        AddressViewHolder(final View itemView)
        {
            super(itemView);
            this.rootView = itemView.findViewById(R.id.parent);
            this.nameView = itemView.findViewById(R.id.ship_name);
            this.phoneView = itemView.findViewById(R.id.ship_phone);
            this.addressView = itemView.findViewById(R.id.ship_address);
        }
    }
}
