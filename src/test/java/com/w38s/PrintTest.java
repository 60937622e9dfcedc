/*
 * Tests printing a transaction receipt to a Bluetooth printer, using Robolectric shadows for the
 * adapter, the device and its socket. openWithPrinter places a balance-paid order through the
 * server, opens its details and sets up permissions, the adapter's on state and one bonded
 * printer. It then creates that printer's socket and presses print, filling the shared fields both
 * tests use. The first test picks the printer, scans, fills the print form and reads back the
 * bytes the app wrote to the socket. The second walks through a denied permission, Bluetooth
 * turned off and a connection that fails.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import util.BluetoothConnector;

/** The receipt printed on a Bluetooth printer; the test plays the adapter, the printer and its socket. */
public class PrintTest extends StandInTestCase {

    TransactionDetailsActivity a;
    BluetoothAdapter adapter;
    BluetoothDevice printer;
    BluetoothSocket socket;

    /**
     * granted decides whether both Bluetooth permissions are held when print is pressed; enabled
     * sets the adapter's on state.
     */
    void openWithPrinter(boolean granted, boolean enabled) throws Exception {
        signIn("demo", "demo123");
        // The order id from the server's response is what the details screen loads.
        int id = new JSONObject(post("order", "voucher_id=2&id_plgn=&phone=081211112222&quantity=1&payment=balance&pin=123456"))
                .getJSONObject("results").getInt("id");
        a = launch(TransactionDetailsActivity.class, new Intent(context, TransactionDetailsActivity.class).putExtra("id", id));
        waitFor(() -> a.contentView.isShown());
        if (granted) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The printer's RFCOMM socket, as the device hands it out (Robolectric leaves its remote device empty).
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        socket = printer.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID);
        ReflectionHelpers.setField(socket, "mDevice", printer);
        if (!granted) shadowOf(a.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Print is pressed last, once the printer and its socket are set up.
        a.findViewById(R.id.btn_print).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    AutoCompleteTextView devices() {
        return a.printDialog.findViewById(R.id.device);
    }

    @Test
    public void printRecordsThePaymentAndWritesTheReceiptToThePrinter() throws Exception {
        openWithPrinter(true, true);
        AlertDialog dialog = a.printDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Printer58", devices().getAdapter().getItem(0));
        // Confirm stays disabled until a device has been chosen and connected.
        assertFalse(a.confirmButton.isEnabled());
        // Chooses the first entry, the bonded Printer58, as a tap on the dropdown would.
        devices().getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> a.confirmButton.isEnabled());

        Button scan = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        scan.performClick();
        // The neutral button starts discovery on the adapter and stays disabled until the finished
        // broadcast arrives.
        assertTrue(adapter.isDiscovering());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Two devices are found, one with the already listed printer's address, so the list grows
        // from 1 to 2 rather than 3, and the unnamed newcomer is shown by its address.
        for (String address : new String[]{"66:77:88:99:AA:BB", "00:11:22:33:44:55"})
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(address)));
        shadowOf(a.getMainLooper()).idle();
        assertFalse(scan.isEnabled());
        assertEquals(2, devices().getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", devices().getAdapter().getItem(1));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(a.getMainLooper()).idle();
        assertTrue(scan.isEnabled());

        ((TextView) dialog.findViewById(R.id.print_amount)).setText("10.850");
        dialog.findViewById(R.id.print_paid).performClick();
        ((TextView) dialog.findViewById(R.id.print_header_input)).setText("TOKO DEMO");
        ((TextView) dialog.findViewById(R.id.print_footer_input)).setText("Terima kasih");
        // The socket's sink returns the bytes the app writes to the socket's output stream.
        InputStream paper = shadowOf(socket).getOutputStreamSink();
        a.confirmButton.performClick();
        StringBuilder printed = new StringBuilder();
        // Bytes are drained as they arrive until the footer has been printed and the mark-paid
        // button is no longer VISIBLE, whose value is 0.
        waitFor(() -> {
            try {
                while (paper.available() > 0) printed.append((char) paper.read());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return printed.toString().contains("Terima kasih") && a.markPaidButton.getVisibility() != 0;
        });
        String text = printed.toString();
        // The header line is padded with leading spaces, and the receipt carries the product and
        // the total paid.
        assertTrue(text.startsWith("           TOKO DEMO\n"));
        assertTrue(text.contains("Telkomsel 10.000") && text.contains("Total dibayar           Rp10.850"));
        assertTrue(((TextView) a.findViewById(R.id.receipt)).getText().toString().contains("Lunas"));
        // Reading the transaction back from the server shows the first payment recorded with
        // amount 10850, status lunas and source print.
        JSONObject payment = new JSONObject(post("get", "requests[transaction_details][id]=" + a.transaction.getId()))
                .getJSONObject("transaction_details").getJSONObject("results").getJSONArray("payments").getJSONObject(0);
        assertEquals("10850 lunas print", payment.getLong("amount") + " " + payment.getString("status") + " " + payment.getString("source"));
        // The paper size, header, footer and chosen printer's address are kept in the store's
        // preferences for the next print.
        SharedPreferences prefs = a.store.prefs();
        assertEquals("58mm TOKO DEMO Terima kasih 00:11:22:33:44:55", prefs.getString("print_size", "") + " "
                + prefs.getString("print_header", "") + " " + prefs.getString("print_footer", "") + " " + prefs.getString("print_device", ""));
    }

    @Test
    public void printerPermissionBluetoothOffAndFailedConnection() throws Exception {
        openWithPrinter(false, true);
        // Without permission the app asks for it with BluetoothConnector's request code, and on
        // denial it opens no dialog.
        assertEquals(BluetoothConnector.REQUEST_PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(BluetoothConnector.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(a.printDialog);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(false);
        a.findViewById(R.id.btn_print).performClick();
        // With Bluetooth off, pressing print asks the system to enable it instead of showing the
        // dialog.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(a.printDialog);

        shadowOf(adapter).setEnabled(true);
        socket.close(); // the printer is off: its socket cannot connect
        a.findViewById(R.id.btn_print).performClick();
        devices().getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The failed connection is reported on the device field, confirm stays disabled and no
        // socket is kept.
        waitFor(() -> a.deviceLayout.getError() != null);
        assertEquals("Tidak dapat terhubung ke printer", a.deviceLayout.getError().toString());
        assertFalse(a.confirmButton.isEnabled());
        assertNull(a.printSocket);
    }
}
