/*
 * Tracks one Bluetooth discovery run for the print dialog, reaching the activity and the dialog's
 * device lists through the PrintButtonListener and its listener. When discovery starts, the scan
 * button is disabled and the progress view shown. Each found device not yet listed is added to
 * devices, and its name, or its address when the name is null, goes into the parallel deviceNames
 * list before the dropdown is rebuilt. When discovery finishes, progress is hidden, the button is
 * re-enabled and this receiver unregisters itself, so it must be registered again for every scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final PrintButtonListener clickHandler;
    DeviceDiscoveryReceiver(PrintButtonListener clickHandler) {
        super();
        this.clickHandler = clickHandler;
    }

    @Override
    public void onReceive(
        Context context, Intent intent
    ) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                clickHandler.button.setEnabled(false);
                clickHandler.listener.activity.progressView.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // The device address is the key for isDeviceAdded. A device reported as
                    // present is skipped, so devices and deviceNames only ever grow together and
                    // stay index-aligned.
                    if (!clickHandler.listener.activity.isDeviceAdded(
                        clickHandler.listener.devices, device.getAddress()
                    )) {
                        clickHandler.listener.activity.deviceLayout.setEnabled(true);
                        clickHandler.listener.devices.add(device);
                        clickHandler.listener.deviceNames.add(
                            device.getName() != null
                                ? device.getName() : device.getAddress()
                        );
                        // A new adapter is set after each addition so the dropdown shows the grown
                        // names list.
                        clickHandler.listener.deviceInput.setAdapter(
                            new ArrayAdapter(
                                context, android.R.layout.simple_spinner_dropdown_item,
                                clickHandler.listener.deviceNames
                            )
                        );
                        if (!clickHandler.listener.deviceNames.isEmpty()) {
                            // Sets the dropdown to half the dialog view's height. For example, 601
                            // px gives 300.5, which is rounded to two places and then cast down to
                            // 300.
                            clickHandler.listener.deviceInput.setDropDownHeight(
                                (int) new BigDecimal(
                                    String.valueOf((float) clickHandler.listener.dialogView.getHeight() / 2.0)
                                ).setScale(2, RoundingMode.HALF_UP).doubleValue()
                            );
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                clickHandler.listener.activity.progressView.setVisibility(View.GONE);
                clickHandler.button.setEnabled(true);
                clickHandler.listener.activity.unregisterReceiver(this);
            }
        }
    }
}
