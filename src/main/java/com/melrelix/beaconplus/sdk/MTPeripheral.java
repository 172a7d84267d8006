/*
 * Holds one scanned device's parsed data, exposed through a public field.
 */
package com.melrelix.beaconplus.sdk;

public class MTPeripheral {

    public MTFrameHandler mMTFrameHandler;

    MTPeripheral(MTFrameHandler frameHandler) {
        this.mMTFrameHandler = frameHandler;
    }
}
