/*
 * Turns one BLE scan result into a device's address, name, signal strength, battery level and a
 * list of parsed beacon frames. The constructor checks the Eddystone service data, the sensor
 * service data and the Apple manufacturer data in turn. For each kind it recognizes, it builds a
 * frame object and passes it to add, which feeds the frame a hex string and keeps it only if
 * parsing succeeds and checkWriteData accepts it. Kept frames land in advFrames in that order:
 * Eddystone, then light, then iBeacon. Without a scan record the name stays null and nothing is
 * parsed.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import java.util.ArrayList;
import java.util.Arrays;

public class MTFrameHandler {

    /**
     * Eddystone service data: frame type 0x00 UID, 0x10 URL (TLM and EID are skipped).
     */
    static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    /**
     * Light sensor service data, frame type 0x01 (UUID and type are chosen here: LightFrame
     * fixes only battery at byte 4 and lux at bytes 5-6).
     */
    static final ParcelUuid SENSOR = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * iBeacon: Apple's company id, then 0x02 0x15 and 21 bytes.
     */
    static final int APPLE = 0x004C;

    private final String mac;

    private final String name;

    private final int rssi;

    /**
     * Stays 0 unless a light sensor frame was kept.
     */
    private int battery;

    private final ArrayList<MinewFrame> advFrames = new ArrayList<>();

    MTFrameHandler(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        mac = result.getDevice().getAddress();
        name = record == null ? null : record.getDeviceName();
        rssi = result.getRssi();
        if (record == null)
            return;
        // Service data strings start with the 16-bit service UUID as sent (little-endian).
        byte[] eddystone = record.getServiceData(EDDYSTONE);
        // The length check guards the read of the frame type byte. Other Eddystone types, such as
        // TLM or EID, fall through and add no frame.
        if (eddystone != null && eddystone.length > 0) {
            if (eddystone[0] == 0x00)
                add(new UidFrame(), "aafe", eddystone);
            else if (eddystone[0] == 0x10)
                add(new UrlFrame(), "aafe", eddystone);
        }
        byte[] sensor = record.getServiceData(SENSOR);
        if (sensor != null && sensor.length > 0 && sensor[0] == 0x01) {
            LightFrame lightFrame = new LightFrame();
            // Battery is read only from a frame that add accepted, so a short or rejected sensor
            // payload leaves it at 0.
            if (add(lightFrame, "f0ff", sensor))
                battery = lightFrame.getBattery();
        }
        // iBeacon from the UUID on, one byte longer: IBeaconFrame reads the tx power from the
        // second-to-last byte, as connection values carry one more byte after it.
        byte[] apple = record.getManufacturerSpecificData(APPLE);
        // The payload must be exactly 23 bytes: the 0x02 0x15 header and 21 bytes. copyOfRange up
        // to index 24 runs one past the end, so the 22-byte copy ends in a zero that Arrays pads
        // in.
        if (apple != null && apple.length == 23 && apple[0] == 0x02 && apple[1] == 0x15)
            add(new IBeaconFrame(), "", Arrays.copyOfRange(apple, 2, 24));
    }

    /**
     * Keeps the frame only if its data parsed and passes the frame's own check.
     */
    private boolean add(MinewFrame frame, String uuid, byte[] data) {
        try {
            frame.updateValueWithData(uuid + Tools.bytesToHexString(data));
        } catch (RuntimeException e) {
            // too short for its frame type
            return false;
        }
        // The && skips the add when the check fails, and ArrayList.add returns true, so the result
        // is the check's.
        return frame.checkWriteData() && advFrames.add(frame);
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getBattery() {
        return battery;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the list itself, so a caller's changes show up in this handler.
     */
    public ArrayList<MinewFrame> getAdvFrames() {
        return advFrames;
    }
}
