/*
 * Sets up the print dialog once it is on screen. It caps the device dropdown's height, makes the
 * neutral button start a device scan and makes the positive button confirm printing. The fields
 * hold the dialog's inputs and the devices and deviceNames lists, which DeviceDiscoveryReceiver
 * later fills through PrintButtonListener. Confirming closes the dialog, applies an entered amount
 * as a payment, saves the print size, header and footer into the store's preferences and then
 * calls finishPrint. The confirm button is stored on the activity so that
 * PrinterConnectionListener can enable or disable it as the printer connects or drops.
 */
package com.w38s;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogListener
    implements DialogInterface.OnShowListener
{
    final TransactionDetailsActivity activity;
    final AlertDialog dialog;
    final ArrayList devices;
    final AutoCompleteTextView deviceInput;
    final View dialogView;
    final ArrayList deviceNames;
    final TextInputEditText amountInput;
    final MaterialCheckBox markPaidCheck;
    final AutoCompleteTextView sizeInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    PrintDialogListener(
        TransactionDetailsActivity activity, ArrayList deviceNames,
        AutoCompleteTextView deviceInput, View dialogView, AlertDialog dialog, ArrayList devices,
        TextInputEditText amountInput, MaterialCheckBox markPaidCheck, AutoCompleteTextView sizeInput,
        TextInputEditText headerInput, TextInputEditText footerInput
    ) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceInput = deviceInput;
        this.dialogView = dialogView;
        this.dialog = dialog;
        this.devices = devices;
        this.amountInput = amountInput;
        this.markPaidCheck = markPaidCheck;
        this.sizeInput = sizeInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dropdown is capped at half the dialog view's height only above three devices. For
        // example, a dialog view of 601 px gives 300.5, which is cast down to 300.
        if (deviceNames.size() > 3) {
            // Limit the device list to half the height of the dialog content
            deviceInput.setDropDownHeight(
                (int) new BigDecimal(
                    String.valueOf((float) dialogView.getHeight() / 2.0)
                ).setScale(2, RoundingMode.HALF_UP).doubleValue()
            );
        }
        // AlertDialog buttons exist only after the dialog is shown, which is why they are looked
        // up here rather than when the dialog is built.
        Button scanButton = this.dialog.getButton(
            AlertDialog.BUTTON_NEUTRAL
        );
        // Setting the listener on the button itself replaces the dialog's default handler, so
        // tapping scan leaves the dialog open.
        scanButton.setOnClickListener(
            new PrintButtonListener(this, scanButton)
        );
        activity.confirmButton = this.dialog.getButton(
            AlertDialog.BUTTON_POSITIVE
        );
        // Without an open printer socket the confirm button starts disabled.
        // PrinterConnectionListener.onConnected enables it once a printer connects.
        if (activity.printSocket == null) {
            activity.confirmButton.setEnabled(false);
        }
        activity.confirmButton.setOnClickListener(v -> {
            // Because the default handler is replaced, the dialog has to be dismissed here
            // explicitly.
            this.dialog.dismiss();
            Editable amountText = amountInput.getText();
            // Every non-digit is stripped, so "15.000 x" becomes 15000. A null or digit-free entry
            // skips all the payment steps.
            String amountDigits = amountText != null ? amountText.toString().replaceAll("\\D", "") : "";
            if (!amountDigits.isEmpty()) {
                long value = Long.parseLong(amountDigits);
                // recordPayment with "lunas" and "print" is called only when the mark-paid box is
                // checked. The local transaction gets the payment added either way.
                if (markPaidCheck.isChecked()) {
                    activity.recordPayment(
                        value, activity.transaction.getId(),
                        "lunas", "print"
                    );
                }
                activity.transaction.addPayment(value);
                // The receipt view may be null. When it is present, it is rebuilt from the store
                // for this transaction id.
                if (activity.receiptView != null) {
                    activity.receiptView.updateReceipt(
                        activity.store.buildReceipt(activity.transaction.getId())
                    );
                }
            }
            String printSize = sizeInput.getText().toString();
            activity.store.prefs().edit().putString("print_size", printSize).apply();
            // A null or empty header leaves the saved header as it was. Otherwise the text is cut
            // to its first 180 characters before saving, so a 200-character header is stored as
            // 180.
            if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
                String printHeader = headerInput.getText().length() > 180
                    ? headerInput.getText().toString().substring(0, 180)
                    : headerInput.getText().toString();
                if (!printHeader.isEmpty()) {
                    activity.store.prefs().edit().putString("print_header", printHeader).apply();
                } else {
                    activity.store.prefs().edit().remove("print_header").apply();
                }
            }
            // The footer follows the same rule as the header, with a 360-character limit.
            if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
                String printFooter = footerInput.getText().length() > 360
                    ? footerInput.getText().toString().substring(0, 360)
                    : footerInput.getText().toString();
                if (!printFooter.isEmpty()) {
                    activity.store.prefs().edit().putString("print_footer", printFooter).apply();
                } else {
                    activity.store.prefs().edit().remove("print_footer").apply();
                }
            }
            activity.finishPrint();
        });
    }
}
