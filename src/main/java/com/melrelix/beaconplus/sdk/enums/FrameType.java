/*
 * The kind a MinewFrame reports once its data has been parsed.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum FrameType {
    FrameiBeacon,
    FrameUID,
    FrameURL,
    FrameLightSensor
}
