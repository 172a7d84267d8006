/*
 * Holds an ambient light reading and a battery level parsed from advertised hex service data, plus
 * radio settings from byte arrays read over a connection. isaSameFrame always returns false, so no
 * two light frames count as the same.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LightFrame extends MinewFrame {

    /**
     * 当前广播电量
     */
    private int battery;
    /**
     * 环境光的强度
     */
    private int luxValue;


    public int getBattery() {
        return battery;
    }

    public int getLuxValue() {
        return luxValue;
    }

    @Override
    public boolean isaSameFrame(MinewFrame other) {
        return false;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setLuxValue(int luxValue) {
        this.luxValue = luxValue;
    }

    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameLightSensor);
        byte[] radiotxPowers = values[0];
        byte[] advTxPowers = values[1];
        byte[] intervals = values[2];

        this.radiotxPower = radiotxPowers[0];
        this.advtxPower = advTxPowers[0];
        this.advInterval = Tools.toInt(intervals);


    }

    @Override
    public void updateValueWithData(String serviceData) {

        setFrameType(FrameType.FrameLightSensor);

        // Hex characters 10 to 13 are a 16-bit unsigned lux value, and characters 8 to 9 a
        // one-byte battery level. A raw 32768 (hex 8000) is stored as Integer.MIN_VALUE instead.
        luxValue = Integer.parseInt(serviceData.substring(10, 14), 16);
        if (luxValue == 32768) {
            luxValue = Integer.MIN_VALUE;
        }
        battery = Integer.parseInt(serviceData.substring(8, 10), 16);

    }
}
