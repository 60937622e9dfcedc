/*
 * Reacts to Bluetooth printer connection events by updating the state shared on the activity:
 * printSocket, the progress view, the confirm button and the device field. A successful connection
 * saves the printer's address under "print_device", keeps the socket and enables confirming. A
 * disconnect clears the socket and disables the controls. Permission denial, Bluetooth being off
 * and a closed socket are all handled by resetPrinter.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import util.BluetoothConnector;
import utils.Toaster;

import java.io.IOException;

class PrinterConnectionListener implements BluetoothConnector.Callback {
    final TransactionDetailsActivity activity;
    PrinterConnectionListener(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectFailed(
        BluetoothDevice device, IOException e
    ) {
        // The view changes are posted with runOnUiThread so they run on the UI thread whichever
        // thread reports the failure. The null checks cover views the print dialog has not created
        // yet.
        activity.runOnUiThread(() -> {
            if (activity.progressView != null) {
                activity.progressView.setVisibility(View.GONE);
            }
            if (activity.deviceLayout != null) {
                // The device field keeps its error but stays enabled, so another printer can be
                // picked.
                activity.deviceLayout.setError(
                    activity.getString(R.string.device_no_connection)
                );
                activity.deviceLayout.setErrorEnabled(true);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onPermissionDenied() {
        activity.resetPrinter();
    }
    @Override
    public void onBluetoothOff() {
        activity.resetPrinter();
    }

    @Override
    public void onScanFailed() {
        Toaster.make(
            activity.context,
            activity.getString(R.string.device_not_found),
            Toast.LENGTH_SHORT, Toaster.ERROR
        ).show();
    }

    @Override
    public void onConnected(
        BluetoothSocket socket
    ) {
        activity.runOnUiThread(() -> {
            activity.store.prefs().edit().putString(
                "print_device", socket.getRemoteDevice().getAddress()
            ).apply();
            // Once printSocket is set, later print dialogs open with the confirm button enabled
            // (see PrintDialogListener.onShow).
            activity.printSocket = socket;
            if (activity.progressView != null) {
                activity.progressView.setVisibility(View.GONE);
            }
            // confirmButton stays null until PrintDialogListener.onShow assigns it, hence the
            // check.
            if (activity.confirmButton != null) {
                activity.confirmButton.setEnabled(true);
            }
            if (activity.deviceLayout != null) {
                activity.deviceLayout.setErrorEnabled(false);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }
    @Override
    public void onAdapterReady(
        BluetoothAdapter adapter
    ) {
        activity.showDevices(activity.bluetoothHelper.getDevices());
    }

    @Override
    public void onSocketClosed() {
        activity.resetPrinter();
    }

    @Override
    public void onDisconnected() {
        // With printSocket cleared, a newly opened print dialog starts with confirm disabled. The
        // progress view stays shown and the device field disabled until onConnected restores them.
        activity.printSocket = null;
        if (activity.progressView != null) {
            activity.progressView.setVisibility(View.VISIBLE);
        }
        if (activity.confirmButton != null) {
            activity.confirmButton.setEnabled(false);
        }
        if (activity.deviceLayout != null) {
            activity.deviceLayout.setErrorEnabled(false);
            activity.deviceLayout.setEnabled(false);
        }
    }
}
