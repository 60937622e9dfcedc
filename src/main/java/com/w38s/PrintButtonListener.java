/*
 * Handles the Scan button in the print dialog: each click registers a new discovery receiver on
 * the details activity for discovery start, device found and discovery end, then asks the
 * activity's bluetooth helper to start a scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.Button;

/**
 * The print dialog's Scan button: listens for the discovery broadcasts on the details screen and
 * starts a scan for printers.
 */
class PrintButtonListener implements View.OnClickListener {
    final PrintDialogListener listener;
    final Button button;
    PrintButtonListener(PrintDialogListener listener, Button button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        TransactionDetailsActivity activity = listener.activity;
        // A new receiver is registered on every click, and it is given this listener so it can
        // reach the dialog state.
        DeviceDiscoveryReceiver receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // From API 33 registerReceiver takes an export flag, and older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        // When the scan does not start, the receiver is unregistered at once, so a failed click
        // leaves nothing registered.
        if (!activity.bluetoothHelper.startDiscovery()) {
            activity.unregisterReceiver(receiver);
        }
    }
}
