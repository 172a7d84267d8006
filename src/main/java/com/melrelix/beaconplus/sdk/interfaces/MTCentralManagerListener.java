/*
 * Receives scanned devices as lists of MTPeripheral, each wrapping the frames parsed from its
 * advertisement.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    /**
     * Called on the main thread with the peripherals of each scan result.
     */
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
