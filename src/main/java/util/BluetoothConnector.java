/*
 * Wraps the Bluetooth adapter for an activity that prints to a serial-port printer. The caller
 * runs start() and hands the permission result back through onPermissionsResult. Once the adapter
 * is ready it lists paired devices or starts a discovery, then calls connect; close ends both a
 * scan and the connection. The one open socket is kept in a field, set by each successful connect
 * and closed by the next connect or by close.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The Bluetooth side of printing: adapter state, permissions, paired devices, discovery and the
 * RFCOMM (serial port) connection to a printer. Results go to a Callback: onAdapterReady,
 * onScanFailed, onDisconnected and onSocketClosed on the calling (main) thread, onConnected and
 * onConnectFailed from the connecting thread.
 */
public class BluetoothConnector {

    /** The serial port profile that Bluetooth receipt printers offer. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Request code of the permission request; the activity hands its result to onPermissionsResult. */
    public static final int REQUEST_PERMISSIONS = 4301;

    public interface Callback {
        void onAdapterReady(BluetoothAdapter adapter);

        void onBluetoothOff();

        void onPermissionDenied();

        void onScanFailed();

        void onDisconnected();

        void onConnected(BluetoothSocket socket);

        void onConnectFailed(BluetoothDevice device, IOException e);

        void onSocketClosed();
    }

    private final Activity activity;
    private final Callback callback;
    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

    public BluetoothConnector(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service, or a device without an adapter, leaves adapter null, and
        // start reports that as Bluetooth off.
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    private static String[] permissions() {
        // From Android 12 (API 31) scanning and connecting have their own permissions; earlier
        // versions need fine location for discovery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasPermissions() {
        for (String permission : permissions())
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /** Asks for what is missing (permissions, Bluetooth on), else reports the adapter ready. */
    public void start() {
        if (adapter == null) {
            callback.onBluetoothOff();
        } else if (!hasPermissions()) {
            ActivityCompat.requestPermissions(activity, permissions(), REQUEST_PERMISSIONS);
        } else if (!adapter.isEnabled()) {
            // The system dialog to turn Bluetooth on is started and onBluetoothOff is reported at
            // once. The caller has to call start again once the user has turned Bluetooth on.
            try {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (ActivityNotFoundException ignored) {
            }
            callback.onBluetoothOff();
        } else {
            callback.onAdapterReady(adapter);
        }
    }

    /** Goes on with start() once the permissions are granted. */
    public void onPermissionsResult(int[] grantResults) {
        // An empty result means the request was interrupted, so it counts as denied; otherwise the
        // live permissions are checked again rather than read from grantResults.
        if (grantResults.length > 0 && hasPermissions()) start();
        else callback.onPermissionDenied();
    }

    /** The paired devices. */
    public ArrayList<BluetoothDevice> getDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        if (adapter != null && hasPermissions() && adapter.getBondedDevices() != null)
            devices.addAll(adapter.getBondedDevices());
        return devices;
    }

    /** Starts a scan whose results arrive as broadcasts; false (and onScanFailed) when none starts. */
    public boolean startDiscovery() {
        if (adapter != null && hasPermissions()) {
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            if (adapter.startDiscovery()) return true;
        }
        callback.onScanFailed();
        return false;
    }

    /** Drops the current connection and connects to the device on a background thread. */
    public void connect(BluetoothDevice device) {
        // The old socket is reported and closed before the new attempt begins.
        callback.onDisconnected();
        closeSocket();
        new Thread(() -> {
            BluetoothSocket newSocket = null;
            try {
                // Discovery is cancelled first because a running scan slows down or disturbs an
                // RFCOMM connection.
                adapter.cancelDiscovery();
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until the link is up or fails, which is why this runs off the
                // main thread; the callbacks below come from this thread.
                newSocket.connect();
                socket = newSocket;
                callback.onConnected(newSocket);
            } catch (IOException | SecurityException e) {
                // A socket that was created but failed to connect is closed so it does not stay
                // open. A SecurityException from a missing permission is wrapped, so
                // onConnectFailed always gets an IOException.
                if (newSocket != null) {
                    try {
                        newSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                callback.onConnectFailed(device, e instanceof IOException ? (IOException) e : new IOException(e));
            }
        }).start();
    }

    /** Ends a scan and the connection. */
    public void close() {
        if (adapter != null && hasPermissions() && adapter.isDiscovering()) adapter.cancelDiscovery();
        closeSocket();
        // onSocketClosed is reported even when no socket was open.
        callback.onSocketClosed();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
