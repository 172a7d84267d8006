/*
 * Holds an iBeacon identity (UUID, major, minor) and a measured power, parsed from hex frame data
 * taken either from advertised service data or from the byte arrays passed to
 * updateConnectionValue. Both paths set the frame type and end in setValue, which slices the hex
 * string by position. checkWriteData validates the identity before writing, and getMap exposes it
 * in insertion order. isaSameFrame treats two iBeacon frames as the same when UUID, major and
 * minor all match.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class IBeaconFrame extends MinewFrame {


    /**
     * uuid
     */
    private String uuid;

    /**
     * major
     */
    private int major;

    /**
     * minor
     */
    private int minor;

    /**
     * 当前广播电量
     */
    private int battery;

    /**
     * txPower,1米处的建议rssi
     */
    private int txPower;

    /**
     * set uuid, major, minor and txPower
     *
     * @param value hex frame data
     */
    private void setValue(String value) {

        // Offsets are in hex characters, two per byte. Characters 0 to 31 are the 16-byte UUID, 32
        // to 35 the major and 36 to 39 the minor, each read as an unsigned 16-bit number, so
        // "0001" gives 1.
        uuid = (FrameUtils.formatUUID(value.substring(0, 32)));

        major = Integer.parseInt(value.substring(32, 36), 16);
        minor = Integer.parseInt(value.substring(36, 40), 16);

        byte[] bytes = Tools.hexStringToByte(value);
        // The second-to-last byte is the power, read as a signed Java byte, so a byte of 0xC5
        // gives -59 rather than 197.
        txPower = bytes[bytes.length - 2];
    }

    @Override
    public boolean checkWriteData() {
        boolean majorMinorValid = FrameUtils.checkMajorMinor(major, minor);
        if (uuid == null || "".equals(uuid)) {
            return false;
        } else {
            // Dashes are removed from the UUID before its check, and the major/minor result
            // computed above must also hold.
            return FrameUtils.checkUuid(uuid.replaceAll("-","")) & majorMinorValid;
        }
    }

    public int getBattery() {
        return battery;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("UUID", uuid);
        map.put("Major", major + "");
        map.put("Minor", minor + "");
        return map;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isaSameFrame(MinewFrame other) {
        if (other.getFrameType() == this.getFrameType()) {
            IBeaconFrame o = (IBeaconFrame) other;
            return this.uuid.equals(o.getUuid()) && this.major == o.getMajor() && this.minor == o.getMinor();
        }
        return false;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void updateBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameiBeacon);
        byte[] radiotxPowers = values[0];
        byte[] intervals = values[2];
        byte[] frames = values[3];
        this.radiotxPower = radiotxPowers[0];
        this.advtxPower = frames[frames.length - 1];
        this.advInterval = Tools.toInt(intervals);
        // Frame bytes from index 2 onward feed setValue, while the last frame byte also became the
        // advertised power above.
        setValue(Tools.bytesToHexString(Arrays.copyOfRange(frames, 2, frames.length)));


    }

    private String mServiceData;

    @Override
    public void updateValueWithData(String serviceData) {
        this.mServiceData = serviceData;
        setFrameType(FrameType.FrameiBeacon);

        setValue(serviceData);


    }
}
