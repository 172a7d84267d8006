/*
 * Bluetooth adapter power state delivered to OnBluetoothStateChangedListener.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}
