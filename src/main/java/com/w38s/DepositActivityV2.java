/*
 * Runs the deposit screen: the user types or builds up an amount, picks a payment method, confirms
 * it in a bottom sheet, and the screen posts the deposit and opens the details screen for the new
 * deposit. loadDepositData is the single network entry point; its first call also fetches the
 * deposit terms, balance and payment groups, and each successful call appends one page of deposit
 * history to the adapter. The submit button, the payment row and the sheet all reach
 * validateAmount, which reads depositTerms, so their handlers are wired only after the terms have
 * been parsed. Paging state (currentPage, totalPages, loading) is shared by two scroll listeners
 * and the load callbacks. Pull-to-refresh restarts the activity, so all of this state starts over.
 */
package com.w38s;

import adapters.DepositHistoryAdapter;

import checkout.ChoiceDialog;
import checkout.ToastHelper;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import models.DepositHistoryMapper;
import models.DepositTerms;
import models.PaymentOption;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import utils.ApiClient;

import dialogs.LoadingDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivityV2 extends BaseActivity {

    /**
     * Holds the amount as formatted text. Every reader strips non-digits before parsing, so the
     * grouping separators added by the watcher never reach a number.
     */
    EditText amountInput;
    /**
     * Id of the method last picked in a sheet or restored from preferences. It is used to pre-mark
     * the matching option as selected whenever the chooser dialog is rebuilt.
     */
    String selectedPaymentId;
    MaterialButton submitButton;

    ApiClient apiClient;
    DepositHistoryAdapter adapter;

    MenuItem balanceMenuItem;
    ProgressBar progressBar;
    /**
     * Starts true so neither scroll listener can request page 2 before the first load has
     * finished. Each load callback sets it back to false.
     */
    boolean loading = true;
    /**
     * How many items from the end the bottom-of-scroll check still triggers at. With 10 items and
     * the last visible position 9, 10 <= 9 + 1 allows the next page.
     */
    int preloadThreshold = 1;
    /**
     * 1-based page sent as requests[deposit_history][page]. It is incremented just before each
     * next-page load and stepped back when that load fails.
     */
    int currentPage = 1;
    /**
     * Page count taken from deposit_history.pages. It stays 0 until the first response, which
     * keeps currentPage < totalPages false.
     */
    int totalPages = 0;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    SwipeRefreshLayout refreshLayout;

    /**
     * Method fixed on the main screen's payment row. When it is set, the submit button skips the
     * chooser and opens the confirmation sheet for it directly.
     */
    PaymentOption selectedPayment;
    /**
     * Null until the first successful response. Its null state is also what makes loadDepositData
     * ask for terms, balance and payment groups.
     */
    DepositTerms depositTerms;
    int balance;
    /**
     * Server-formatted balance text for the menu item. It is kept so that a menu created after the
     * response still shows it.
     */
    String balanceTitle;

    /**
     * Builds the watcher that regroups the amount field's digits under the Indonesian locale after
     * each edit.
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // setText below would fire this same watcher again. Detaching it first stops the
                // reformat from recursing, and it is reattached at the end whether or not
                // formatting succeeded.
                amountInput.removeTextChangedListener(this);

                try {
                    // Keeps only the digits, so typing 1500000 leaves "1500000" here, which is
                    // then shown with dot grouping as 1.500.000.
                    String originalString = s.toString().replaceAll("\\D", "");
                    // An emptied field, or a digit string too long for a long, throws
                    // NumberFormatException. That exception is swallowed, so the text is left as
                    // typed.
                    long amount = Long.parseLong(originalString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");

                    String formattedString = formatter.format(amount);
                    amountInput.setText(formattedString);
                    if (amountInput.getText() != null) {
                        // Replacing the text resets the cursor, so it is put back at the end,
                        // where the user is typing.
                        amountInput.setSelection(amountInput.getText().length());
                    }
                } catch (NumberFormatException ignored) {
                }

                amountInput.addTextChangedListener(this);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Tampilkan tombol kembali di Header - Toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        amountInput = findViewById(R.id.depositAmount);
        submitButton = findViewById(R.id.submitButton);

        // Button styling depends on the configured domain. Other domains on API 23 or later get
        // the AppButton text appearance, which setTextAppearance(int) needs.
        if (prefs.getDomain().equals("client-b.example")) {
            submitButton.setCornerRadius(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            submitButton.setTextAppearance(R.style.AppButton);
        }

        amountInput.addTextChangedListener(createAmountWatcher());
        amountInput.requestFocus();
        // The keyboard's Done action acts like tapping the submit button. Returning false still
        // lets the default Done handling run.
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitButton.performClick();
            }
            return false;
        });

        if (prefs.getDomain().equals("client-c.example")) {
            findViewById(R.id.depositForm).setBackgroundColor(Color.WHITE);
        }

        // Shows the quick-amount preset row and hides the weekday variant. Each preset adds its
        // value to what is already in the field rather than replacing it.
        findViewById(R.id.amountPreset).setVisibility(View.VISIBLE);
        findViewById(R.id.amountPresetWeekdays).setVisibility(View.GONE);
        findViewById(R.id.depositAmountLow1).setOnClickListener(v -> addToAmount(10000));
        findViewById(R.id.depositAmountMed1).setOnClickListener(v -> addToAmount(50000));
        findViewById(R.id.depositAmountLow2).setOnClickListener(v -> addToAmount(100000));
        findViewById(R.id.depositAmountMed2).setOnClickListener(v -> addToAmount(250000));
        findViewById(R.id.depositAmountHigh1).setOnClickListener(v -> addToAmount(500000));
        findViewById(R.id.depositAmountHigh2).setOnClickListener(v -> addToAmount(1000000));

        progressBar = findViewById(R.id.progressBar);
        refreshLayout = findViewById(R.id.deposit_history_refresh);
        // Refresh restarts this activity from its own intent instead of reloading in place. That
        // resets the adapter, the paging counters and the selected payment in one step.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });
        apiClient = new ApiClient(this);
        adapter = new DepositHistoryAdapter();
        NestedScrollView nsv = findViewById(R.id.root_container_deposit2);
        RecyclerView historyView = findViewById(R.id.deposit_history);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        historyView.setLayoutManager(layoutManager);
        historyView.setItemAnimator(new DefaultItemAnimator());
        historyView.setAdapter(adapter);

        nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Fires only when the scroll position equals the content height minus the viewport
            // height, that is, exactly at the bottom.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // bottom of scroll view
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // All three must hold: more pages exist, no request is in flight, and the last
                // visible row is within preloadThreshold of the end of the loaded list.
                if (
                        currentPage < totalPages &&
                                !loading &&
                                totalItemCount <= lastVisibleItem + preloadThreshold
                ) {
                    // Set synchronously so that scroll events arriving before the posted block
                    // runs cannot queue a second request for the same page.
                    loading = true;

                    // load data
                    progressBar.setVisibility(View.VISIBLE);
                    // Posting lets the progress bar become visible and be laid out before the view
                    // scrolls to the bottom, so the spinner is in view during the load. The page
                    // number is advanced only here, right before the request.
                    progressBar.post(() -> {
                        nsv.fullScroll(View.FOCUS_DOWN);
                        currentPage += 1;
                        loadDepositData();
                    });
                }
            }
        });

        // Second paging trigger, for when the list is no taller than the scroll view.
        historyView.addOnScrollListener(new PaginationScrollListener(this, nsv));
        // First load runs with depositTerms still null, so it also requests the terms, balance and
        // payment groups.
        loadDepositData();
    }

    /**
     * Submits a deposit for paymentId. The sheet is passed in so that it is dismissed only when
     * the server reports a created deposit and stays open after any refusal.
     */
    private void submitDeposit(String paymentId, BottomSheetDialog bottomSheetDialog) {
        // Closed deposits are refused before any amount check. The configured closed message is
        // used unless it is empty, in which case the built-in string is shown.
        if (!depositTerms.isAllowDeposit()) {
            String depositClosedMessage = (String) prefs.getConfig(
                    "deposit_closed_message",
                    getString(R.string.deposit_closed)
            );

            ToastHelper.show(
                    activity,
                    depositClosedMessage.isEmpty() ? getString(R.string.deposit_closed) : depositClosedMessage,
                    false
            );
            return;
        }

        // Re-checks the general amount rules (terms range and multiple) before the method-specific
        // limits below.
        if (validateAmount()) {
            long amountValue = Long.parseLong(
                    amountInput.getText().toString().replaceAll("\\D", "")
            );
            // cari metode pembayaran
            PaymentOption payment = findPaymentMethod(paymentId);
            // The lookup covers every parsed payment, including those whose status is off.
            if (payment == null) {
                ToastHelper.show(activity, "Silakan pilih pembayaran.", false);
                return;
            }

            // check min-max
            if (
                    amountValue < payment.getMin() ||
                            (amountValue > payment.getMax() && payment.getMax() != 0)
            ) {
                // A max of 0 means the method has no upper limit: the check above skips the upper
                // bound, and the message uses the no-max template. With min 10000 and max 0, an
                // amount of 5000 fails only on the minimum.
                String template = payment.getMax() == 0
                        ? getString(R.string.deposit_amount_no_max) : getString(R.string.deposit_payment_amount);
                ToastHelper.show(
                        activity,
                        template
                                .replace("{PAYMENT}", payment.getName())
                                .replace("{MIN}", prefs.formatCurrency(payment.getMin()))
                                .replace("{MAX}", prefs.formatCurrency(payment.getMax())),
                        false
                );
                return;
            }

            // Not cancelable, so the user cannot start a second submission while the request is
            // pending.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(getString(R.string.please_wait))
                    .setCancelable(false)
                    .build();
            loadingDialog.show();

            // mulai permintaan deposit
            Map map = prefs.getRequestParams();
            // The amount is sent as the bare digit string, e.g. "1500000" rather than the
            // displayed "1.500.000".
            map.put("amount", amountInput.getText().toString().replaceAll("\\D", ""));
            map.put("payment", payment.getId());

            apiClient.post(
                    prefs.getApiUrl("deposit"),
                    map,
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // There are two levels. A false success flag means the request
                                // failed, while success with a false status means the deposit was
                                // declined; only both true opens the details screen.
                                if (responseObject.getBoolean("success")) {
                                    if (responseObject.getBoolean("status")) {
                                        bottomSheetDialog.dismiss();
                                        Intent i = new Intent(activity, DepositDetailsActivity.class);
                                        JSONObject results = responseObject.getJSONObject("results");
                                        // The details screen receives just the numeric id of the
                                        // created deposit, under the extra "id".
                                        i.putExtra("id", results.getInt("id"));
                                        startActivity(i);
                                    } else {
                                        String message = responseObject.getString("message");
                                        ToastHelper.show(activity, message, false);
                                    }
                                } else {
                                    // kirim pesan kesalahan
                                    String message = responseObject.getString("message");
                                    ToastHelper.show(activity, message, true);
                                }
                            } catch (JSONException e) {
                                // A malformed response is reported with the JSON parser's own
                                // message.
                                ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                            }

                        }

                        @Override
                        public void onError(String errorMessage) {
                            // The loading dialog is dismissed on both outcomes, so the screen is
                            // not left blocked.
                            loadingDialog.dismiss();
                            // kirim pesan kesalahan
                            ToastHelper.show(activity, errorMessage, false);
                        }
                    }
            );
        }
    }

    /**
     * Wires the submit button once the payment groups are known. The raw list holds
     * PaymentOption.PaymentGroup elements, which are cast one by one below.
     */
    private void bindPaymentButton(ArrayList paymentGroups) {
        submitButton.setOnClickListener(v -> {
            if (!validateAmount()) {
                return;
            }

            // With a method already fixed on the payment row, submit goes straight to the
            // confirmation sheet.
            if (selectedPayment != null) {
                showPaymentSheet(selectedPayment);
                return;
            }

            // The new group objects wrap the same PaymentOption instances, so setSelected below
            // changes the shared options too. It sets true only on the one whose id equals
            // selectedPaymentId and false on all others.
            ArrayList<PaymentOption.PaymentGroup> clonedGroups = new ArrayList<>();
            for (Object obj : paymentGroups) {
                PaymentOption.PaymentGroup group = (PaymentOption.PaymentGroup) obj;
                PaymentOption.PaymentGroup clonedGroup = new PaymentOption.PaymentGroup();
                clonedGroup.setName(group.getName());
                ArrayList<PaymentOption> clonedMethods = new ArrayList<>();
                for (PaymentOption method : group.getPayments()) {
                    method.setSelected(
                            selectedPaymentId != null &&
                                    selectedPaymentId.equals(method.getId())
                    );
                    clonedMethods.add(method);
                }
                clonedGroup.setPayments(clonedMethods);
                clonedGroups.add(clonedGroup);
            }

            // Picking an option opens the confirmation sheet for it, which also records it as
            // selectedPaymentId.
            new ChoiceDialog(
                    DepositActivityV2.this,
                    getString(R.string.deposit_choose_payment),
                    clonedGroups,
                    this::showPaymentSheet
            ).show();
        });
    }

    /**
     * Checks the typed amount against the deposit terms in a fixed order and shows one toast, for
     * the first rule broken. Callers reach it only after depositTerms has been loaded.
     */
    private boolean validateAmount() {
        if (
                amountInput.getText() == null ||
                        amountInput.getText().length() == 0
        ) {
            String template = getString(R.string.deposit_amount);
            ToastHelper.show(
                    activity,
                    template
                            .replace("{MIN}", prefs.formatCurrency(depositTerms.getMin()))
                            .replace("{MAX}", prefs.formatCurrency(depositTerms.getMax())),
                    false
            );
            return false;
        }

        // With no payment methods configured nothing can be submitted, so this is checked before
        // the amount is parsed.
        if (depositTerms.getPayments().isEmpty()) {
            ToastHelper.show(activity, getString(R.string.deposit_no_payment), false);
            return false;
        }

        long amountValue = Long.parseLong(
                amountInput.getText().toString().replaceAll("\\D", "")
        );
        // Both bounds are inclusive: with min 10000 and max 5000000, the amounts 10000 and 5000000
        // pass while 9999 fails.
        if (amountValue < depositTerms.getMin() || amountValue > depositTerms.getMax()) {
            String template = getString(R.string.deposit_amount);
            ToastHelper.show(
                    activity,
                    template
                            .replace("{MIN}", prefs.formatCurrency(depositTerms.getMin()))
                            .replace("{MAX}", prefs.formatCurrency(depositTerms.getMax())),
                    false
            );
            return false;
        }

        // Integer division drops the remainder, so the product equals the amount only for exact
        // multiples. With a multiple of 10000, 25000 / 10000 = 2 and 2 * 10000 = 20000, which
        // differs, so 25000 is rejected while 30000 passes.
        if (
                !((amountValue / depositTerms.getMultiple()) * depositTerms.getMultiple() == amountValue)
        ) {
            // kirim pesan kesalahan
            String template = getString(R.string.deposit_amount_multiple);
            ToastHelper.show(
                    activity,
                    template
                            .replace("{AMOUNT}", prefs.formatCurrency(depositTerms.getMultiple())),
                    false
            );
            return false;
        }
        return true;
    }

    /**
     * Records the chosen method in memory and in preferences under last_selected_payment_id, which
     * loadDepositData reads back for some domains, and then shows the confirmation sheet.
     */
    private void showPaymentSheet(@NonNull PaymentOption payment) {
        selectedPaymentId = payment.getId();
        prefs.getPrefs().edit().putString("last_selected_payment_id", selectedPaymentId).apply();

        View sheetView = View.inflate(this, R.layout.dialog_choice, null);
        ((TextView) sheetView.findViewById(R.id.choice_title))
                .setText(R.string.confirm_deposit);
        // Uses the field's already grouped text, so 1500000 appears as Rp1.500.000.
        String amountText = "Rp" + amountInput.getText();
        ((TextView) sheetView.findViewById(R.id.choice_menu_value))
                .setText(amountText);
        // The sheet's image is loaded with Glide, with a fallback icon on error; the main payment
        // row uses Picasso instead.
        Glide.with(activity)
                .load(prefs.resolveUrl(payment.getImage()))
                .error(R.drawable.ic_no_image_24dp)
                .into((ImageView) sheetView.findViewById(R.id.selected_payment_image));
        ((TextView) sheetView.findViewById(R.id.selected_payment_name))
                .setText(payment.getName());
        ((TextView) sheetView.findViewById(R.id.selected_payment_template))
                .setText(payment.getTemplate());

        // When a method is fixed on the main screen, the sheet's own control for changing the
        // method is hidden.
        if (selectedPayment != null) {
            // sembunyikan jika pembayaran sudah dipilih
            sheetView.findViewById(R.id.payment_choice).setVisibility(View.GONE);
        }

        BottomSheetDialog bottomSheetDialog = createPaymentSheet(payment, sheetView);
        bottomSheetDialog.show();
    }

    /**
     * Builds the sheet but wires its buttons in the show listener, after the content view is
     * attached and measured.
     */
    private BottomSheetDialog createPaymentSheet(
            @NonNull PaymentOption payment,
            @NonNull View sheetView
    ) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(DepositActivityV2.this);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setOnShowListener(di -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) di)
                    .findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // A peek height equal to the content's measured height makes the sheet open at
                // full size rather than partly collapsed.
                BottomSheetBehavior.from(bottomSheet)
                        .setPeekHeight(sheetView.getHeight());
            }
            // Without a fixed method, tapping the method row in the sheet reopens the chooser
            // through the submit button's handler and closes this sheet.
            if (selectedPayment == null) {
                sheetView.findViewById(R.id.payment_row).setOnClickListener(v -> {
                    submitButton.performClick();
                    di.dismiss();
                });
            }
            // Confirm submits with the method this sheet was built for. The dialog is passed so
            // that submitDeposit can close it after success.
            sheetView.findViewById(R.id.choice_positive).setOnClickListener(v -> submitDeposit(payment.getId(), bottomSheetDialog));
            sheetView.findViewById(R.id.choice_negative).setOnClickListener(v -> di.dismiss());
        });
        return bottomSheetDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added in code. If the balance has already loaded, its text is used;
        // otherwise a placeholder is shown until loadDepositData sets balanceTitle on it.
        balanceMenuItem = menu.add(balanceTitle != null ? balanceTitle : getString(R.string.deposit_balance_menu));
        balanceMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceMenuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fixes method as the main screen's choice. It fills the payment row with the method's image,
     * name and template and makes the row reopen the chooser with the same groups.
     */
    private void selectPaymentMethod(ArrayList groups, PaymentOption method) {
        selectedPayment = method;

        final RelativeLayout paymentRow = findViewById(R.id.payment_row);
        final ImageView paymentImage = findViewById(R.id.selected_payment_image);
        final TextView paymentName = findViewById(R.id.selected_payment_name);
        final TextView paymentInfo = findViewById(R.id.selected_payment_template);

        // Methods without an image show the app launcher icon instead of loading an empty URL.
        if (!method.getImage().isEmpty()) {
            Picasso.get()
                    .load(prefs.resolveUrl(method.getImage()))
                    .error(R.drawable.ic_no_image_24dp)
                    .into(paymentImage);
        } else {
            paymentImage.setImageResource(R.mipmap.ic_launcher);
        }
        paymentName.setText(method.getName());
        paymentInfo.setText(method.getTemplate());
        paymentRow.setOnClickListener(null); // hapus event listener
        paymentRow.setOnClickListener(v -> {
            if (!validateAmount()) return;

            // Does the same selection-marking rebuild as bindPaymentButton, over the same shared
            // options.
            ArrayList clonedGroups = new ArrayList<>();
            for (Object obj : groups) {
                PaymentOption.PaymentGroup group = (PaymentOption.PaymentGroup) obj;
                PaymentOption.PaymentGroup clonedGroup = new PaymentOption.PaymentGroup();
                clonedGroup.setName(group.getName());
                ArrayList clonedMethods = new ArrayList<>();
                for (PaymentOption option : group.getPayments()) {
                    option.setSelected(
                            selectedPaymentId != null && selectedPaymentId.equals(option.getId())
                    );
                    clonedMethods.add(option);
                }
                clonedGroup.setPayments(clonedMethods);
                clonedGroups.add(clonedGroup);
            }

            new ChoiceDialog(
                    DepositActivityV2.this,
                    getString(R.string.deposit_choose_payment),
                    clonedGroups,
                    option -> {
                        // Choosing from here updates the row, which re-binds this handler with the
                        // new method, and then opens the confirmation sheet.
                        selectPaymentMethod(groups, option);
                        showPaymentSheet(option);
                    }
            ).show();
        });
        paymentRow.setVisibility(View.VISIBLE);
        // The button label changes once a method is fixed, because tapping it now opens the sheet
        // directly.
        submitButton.setText(getText(R.string.deposit_payment));
    }

    /**
     * Searches the parsed payments linearly by id. It returns null when nothing matches or when
     * the id or the terms are not available yet.
     */
    @Nullable
    private PaymentOption findPaymentMethod(String paymentId) {
        if (paymentId == null || depositTerms == null || depositTerms.getPayments() == null) return null;

        for (PaymentOption p : depositTerms.getPayments()) {
            if (p.getId().equals(paymentId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Fetches one page of history, plus the terms, balance and payment groups while depositTerms
     * is null, and applies each part found in the response. Refresh stays disabled until a
     * callback turns it back on.
     */
    final void loadDepositData() {
        refreshLayout.setEnabled(false);
        Map map = prefs.getRequestParams();
        // Once the terms are loaded, later pages request only history, so the balance and groups
        // are not fetched again while scrolling.
        if (depositTerms == null) {
            map.put("requests[0]", "deposit_terms");
            map.put("requests[1]", "balance");
            map.put("requests[2]", "payment_group");
        }
        map.put("requests[deposit_history][page]", String.valueOf(currentPage));

        apiClient.post(
                prefs.getApiUrl("get"),
                map,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The shimmer placeholder belongs to the first page only; later pages show
                        // the progress bar instead.
                        if (currentPage == 1) {
                            // batalkan loading placeholder
                            ((ShimmerFrameLayout) findViewById(R.id.loading_placeholder)).stopShimmer();
                            findViewById(R.id.shimmer_view_container).setVisibility(View.GONE);
                        }

                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.getBoolean("success")) {
                                if (responseObject.has("payment_group")) {
                                    // Payment groups are stored in preferences before
                                    // deposit_terms is handled, because prefs.getPaymentGroups
                                    // below is called after this store.
                                    prefs.savePaymentGroups(responseObject.getJSONObject("payment_group").getJSONObject("results"));
                                }

                                if (responseObject.has("deposit_terms")) {
                                    JSONObject depositTermsResult = responseObject.getJSONObject("deposit_terms")
                                            .getJSONObject("results");
                                    depositTerms = new DepositTerms();
                                    depositTerms.setAllowDeposit(
                                            depositTermsResult.getBoolean("allow_deposit")
                                    );
                                    depositTerms.setMin(
                                            depositTermsResult.getLong("min")
                                    );
                                    depositTerms.setMax(
                                            depositTermsResult.getLong("max")
                                    );
                                    depositTerms.setMultiple(
                                            depositTermsResult.getLong("multiple")
                                    );

                                    // baca data jadwal hari
                                    JSONObject daysObject = depositTermsResult.getJSONObject("days");
                                    DepositTerms.DepositDays depositDays = new DepositTerms.DepositDays();
                                    depositDays.setSunday(daysObject.getString("sun"));
                                    depositDays.setMonday(daysObject.getString("mon"));
                                    depositDays.setTuesday(daysObject.getString("tue"));
                                    depositDays.setWednesday(daysObject.getString("wed"));
                                    depositDays.setThursday(daysObject.getString("thu"));
                                    depositDays.setFriday(daysObject.getString("fri"));
                                    depositDays.setSaturday(daysObject.getString("sat"));
                                    depositTerms.setDays(depositDays);

                                    // baca data pembayaran
                                    JSONArray paymentsArray = depositTermsResult.getJSONArray("payments");
                                    ArrayList<PaymentOption> payments = new ArrayList<>();
                                    ArrayList<String> paymentIds = new ArrayList<>();
                                    for (int i = 0; i < paymentsArray.length(); i++) {
                                        JSONObject obj = paymentsArray.getJSONObject(i);
                                        PaymentOption option = new PaymentOption();

                                        option.setId(obj.getString("id"));
                                        option.setName(obj.getString("name"));
                                        option.setRate(obj.getInt("rate"));
                                        option.setRound(obj.getInt("round"));
                                        option.setMin(obj.getInt("min"));
                                        option.setMax(obj.getInt("max"));
                                        option.setTemplate(obj.getString("template"));
                                        // A method is disabled only when status is present and
                                        // equals "off"; a missing status means enabled. Disabled
                                        // methods stay in depositTerms, but their ids are left out
                                        // of the group lookup.
                                        option.setEnabled(
                                                !obj.has("status") || !obj.getString("status").equals("off")
                                        );
                                        if (option.isEnabled()) {
                                            paymentIds.add(option.getId());
                                        }

                                        payments.add(option);
                                    }
                                    depositTerms.setPayments(payments);
                                    ArrayList groups = prefs.getPaymentGroups(paymentIds, true);

                                    // For two domains, the method saved by showPaymentSheet is
                                    // restored if it is still enabled. The break ends only the
                                    // inner loop over one group's methods.
                                    if (prefs.getDomain().equals("client-a.example") || prefs.getDomain().equals("vendor.example")) {
                                        String lastPayment = prefs.getPrefs().getString(
                                                "last_selected_payment_id",
                                                ""
                                        );
                                        if (!lastPayment.isEmpty()) {
                                            for (Object group : groups) {
                                                for (PaymentOption method : ((PaymentOption.PaymentGroup) group).getPayments()) {
                                                    if (
                                                            method.getId().equals(lastPayment) && method.isEnabled()
                                                    ) {
                                                        selectedPaymentId = lastPayment;
                                                        method.setSelected(true);
                                                        selectPaymentMethod(groups, method);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Binding happens only here, after depositTerms is set, so
                                    // validateAmount never runs from the submit handler with
                                    // depositTerms null.
                                    bindPaymentButton(groups);
                                }

                                if (responseObject.has("balance")) {
                                    JSONObject balanceData = responseObject.getJSONObject("balance");
                                    JSONObject balanceResult = balanceData.getJSONObject("results");
                                    balance = balanceResult.getInt("balance");
                                    balanceTitle = balanceData.getJSONObject("results").getString("balance_str");
                                    // The menu may not exist yet; in that case onCreateOptionsMenu
                                    // picks up balanceTitle later.
                                    if (balanceMenuItem != null) balanceMenuItem.setTitle(balanceTitle);
                                }

                                JSONObject depositHistory = responseObject.getJSONObject("deposit_history");
                                // Read again on every page, so the paging checks always use the
                                // latest count.
                                totalPages = depositHistory.getInt("pages");
                                JSONArray historyResults = depositHistory.getJSONArray("results");
                                for (int i = 0; i < historyResults.length(); ++i) {
                                    JSONObject historyItem = historyResults.getJSONObject(i);
                                    // Items are only ever appended, never cleared. A full reset
                                    // happens only through the refresh restart.
                                    adapter.addItem(DepositHistoryMapper.map(activity, historyItem));
                                }

                                // jika halaman sekarang 1 dan tidak ada data history (jumlah rentetan nol)
                                if (currentPage == 1 && historyResults.length() == 0) {
                                    findViewById(R.id.deposit_history_empty).setVisibility(View.VISIBLE);
                                }
                            } else {
                                // kirim pesan kesalahan
                                String message = responseObject.getString("message");
                                ToastHelper.show(activity, message, true);
                            }
                        } catch (JSONException e) {
                            // Parse errors are caught here, so the cleanup below still runs and
                            // paging is unblocked.
                            ToastHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                        }

                        // Runs after both the success path and the error-flag path, clearing
                        // loading so that either scroll listener can request the next page.
                        refreshLayout.setEnabled(true);
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Also cleared on failure, so a later scroll can retry.
                        loading = false;

                        // aktifkan refresh layout lagi
                        refreshLayout.setEnabled(true);

                        if (currentPage == 1) {
                            // batalkan loading placeholder
                            ((ShimmerFrameLayout) findViewById(R.id.loading_placeholder)).stopShimmer();
                            findViewById(R.id.shimmer_view_container).setVisibility(View.GONE);
                        } else {
                            // the failed page is asked for again on the next scroll
                            currentPage -= 1;
                        }

                        progressBar.setVisibility(View.GONE);
                        // kirim pesan kesalahan
                        ToastHelper.show(activity, errorMessage, false);
                    }
                }
        );
    }

    /**
     * Adds a preset value to the current amount. For example, "1.500.000" plus 500000 gives
     * 2000000, which is written as plain digits and regrouped to "2.000.000" by the watcher.
     * Results above 999999999 are clamped to that value, and an empty field takes the preset as it
     * is.
     */
    public void addToAmount(long nominal) {
        if (amountInput != null) {
            // Tambahkan ke nominal input
            if (amountInput.getText() != null && !amountInput.getText().toString().isEmpty()) {
                long newAmount = Long.parseLong(amountInput.getText().toString().replaceAll("\\D", "")) + nominal;
                if (newAmount > 999999999) {
                    amountInput.setText("999999999"); // jumlah maksimal
                } else {
                    amountInput.setText(String.valueOf(newAmount));
                }
            } else {
                amountInput.setText(String.valueOf(nominal));
            }
        }
    }

    /**
     * Paging trigger used while the list is no taller than its scroll view. As an inner class it
     * reads and updates the activity's currentPage and loading directly, and it reaches
     * progressBar and loadDepositData through the stored activity reference.
     */
    class PaginationScrollListener extends RecyclerView.OnScrollListener {

        final DepositActivityV2 depositActivity;
        final NestedScrollView scrollView;

        PaginationScrollListener(@NonNull DepositActivityV2 activity, @NonNull NestedScrollView nestedScrollView) {
            depositActivity = activity;
            scrollView = nestedScrollView;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Same guard as the bottom-of-scroll listener in onCreate, with the height comparison
            // in place of the last-visible-item test.
            if (
                    currentPage < totalPages &&
                            !loading &&
                            recyclerView.getHeight() <= scrollView.getHeight()
            ) {
                // Set before posting so that further onScrolled calls cannot start a duplicate
                // load.
                loading = true;

                // load items
                depositActivity.progressBar.setVisibility(View.VISIBLE);
                depositActivity.progressBar.post(() -> {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    currentPage += 1;
                    depositActivity.loadDepositData();
                });
            }
        }
    }

}
