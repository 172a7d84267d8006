/*
 * Base of the beacon frame types. A subclass fills itself from advertised hex data or from
 * connection values and sets its FrameType. The base counts a frame as valid once that type is
 * set. MTFrameHandler keeps a frame only when checkWriteData passes after updateValueWithData.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class MinewFrame {

    /**
     * radio tx power, advertising tx power and advertising interval
     */
    protected int radiotxPower;

    protected int advtxPower;

    protected int advInterval;

    /**
     * null until updateConnectionValue or updateValueWithData sets it
     */
    private FrameType frameType;

    public FrameType getFrameType() {
        return frameType;
    }

    protected void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    /**
     * A frame with no values of its own to write is valid once its type is known.
     */
    public boolean checkWriteData() {
        return frameType != null;
    }

    /**
     * The frame's own values by name; a frame without any gives an empty map.
     */
    public HashMap<String, String> getMap() {
        // Returns a new, insertion-ordered map on each call, typed as HashMap for callers.
        return new LinkedHashMap<>();
    }

    public abstract boolean isaSameFrame(MinewFrame other);

    public abstract void updateConnectionValue(byte[][] values);

    public abstract void updateValueWithData(String serviceData);
}
