/*
 * Process-wide Bluetooth LE scanner. getInstance creates one manager on the application context,
 * and startScan starts a filtered scan whose results come back through a single ScanCallback. Each
 * batch is wrapped as MTPeripheral objects and posted to the main thread for the scan listener. A
 * broadcast receiver, registered on the first setBluetoothChangedListener call, turns adapter on
 * and off broadcasts into BluetoothState values for the current state listener. Both listeners are
 * plain fields, so the most recent one set receives later events.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton obtained through getInstance, since the constructor is private.
 */
public class MTCentralManager {

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static MTCentralManager instance;

    /**
     * the application context: a receiver's context may not register receivers
     */
    private final Context context;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread delivers
     * the scan results.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MTCentralManagerListener listener;

    private OnBluetoothStateChangedListener bluetoothListener;

    /**
     * A single callback for the manager's whole life; the scanner identifies this scan by this
     * same instance.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A single result is wrapped into a one-element list so both callback paths share
            // onScanResults.
            onScanResults(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            onScanResults(results);
        }
    };

    private MTCentralManager(Context context) {
        // The application context outlives any activity or receiver passed in, so the singleton
        // holds no shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public static synchronized MTCentralManager getInstance(Context context) {
        // A later call with a different context still returns the first instance unchanged.
        if (instance == null)
            instance = new MTCentralManager(context);
        return instance;
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        // Only the first call registers a receiver; later calls just replace the listener it
        // reports to.
        if (bluetoothListener == null) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // With ERROR as the default, a broadcast missing the extra matches neither
                    // branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the settled on and off states are forwarded; the turning-on and
                    // turning-off states are ignored.
                    if (state == BluetoothAdapter.STATE_ON)
                        bluetoothListener.onStateChanged(BluetoothState.BluetoothStatePowerOn);
                    else if (state == BluetoothAdapter.STATE_OFF)
                        bluetoothListener.onStateChanged(BluetoothState.BluetoothStatePowerOff);
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // The receiver reads this field when each broadcast arrives, so it always reports to the
        // listener set most recently.
        bluetoothListener = listener;
    }

    /**
     * Scans for Eddystone, light sensor and iBeacon advertisements. Throws when Bluetooth is
     * off or the scan is not permitted.
     */
    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getBluetoothLeScanner returns null while the adapter is off, which the check below turns
        // into an exception.
        BluetoothLeScanner scanner = manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null)
            throw new IllegalStateException("Bluetooth is off");
        // With filters the scan goes on while the screen is off.
        List<ScanFilter> filters = Arrays.asList(
                new ScanFilter.Builder().setServiceData(MTFrameHandler.EDDYSTONE, new byte[0]).build(),
                new ScanFilter.Builder().setServiceData(MTFrameHandler.SENSOR, new byte[0]).build(),
                new ScanFilter.Builder().setManufacturerData(MTFrameHandler.APPLE, new byte[]{0x02, 0x15}).build());
        // Filters are combined with OR, so an advertisement matching any one of the three is
        // reported; the scan uses default ScanSettings.
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        // Read on the main thread each time a batch is delivered, so setting it to null stops
        // delivery of later batches.
        this.listener = listener;
    }

    private void onScanResults(List<ScanResult> results) {
        // A new list for each batch, handed over to the listener and not touched here afterwards.
        final List<MTPeripheral> peripherals = new ArrayList<>();
        for (ScanResult result : results) {
            // Each result is wrapped on the scan callback's thread, before the hand-off to the
            // main thread.
            peripherals.add(new MTPeripheral(new MTFrameHandler(result)));
        }
        // The listener may build views: hand the peripherals over on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the runnable runs, not when it was posted, so a
                // listener cleared in between receives nothing.
                if (listener != null)
                    listener.onScanedPeripheral(peripherals);
            }
        });
    }
}
