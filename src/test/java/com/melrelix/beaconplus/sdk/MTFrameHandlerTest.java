/*
 * Wraps hex advertisement bytes in a ScanResult for a fixed device with RSSI -60 and runs
 * MTFrameHandler over it. It then checks each decoded frame's type and fields for Eddystone UID
 * and URL, a light-sensor frame and an iBeacon, along with checkWriteData on the UID and on an
 * out-of-range iBeacon major.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Frames from advertisement data, with the values the frame files' comments give. */
@RunWith(RobolectricTestRunner.class)
public class MTFrameHandlerTest {

    private static List<MinewFrame> frames(String advertisement) {
        // ScanRecord.parseFromBytes splits the bytes into length-prefixed structures, and the test
        // expects the frames in the order their structures appear.
        return new MTFrameHandler(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C3:00:00:00:00:01"),
                ScanRecord.parseFromBytes(Tools.hexStringToByte(advertisement)), -60, 0L)).getAdvFrames();
    }

    @Test
    public void framesParseFromServiceData() {
        // Eddystone UID: tx -18, 10-byte namespace, 6-byte instance, 2 reserved bytes
        UidFrame uid = (UidFrame) frames("1716aafe00ee00112233445566778899aabbccddeeff0000").get(0);
        assertEquals(FrameType.FrameUID, uid.getFrameType());
        assertEquals(-18, uid.getTxPower());
        assertEquals("00112233445566778899", uid.getNamespaceId());
        assertEquals("aabbccddeeff", uid.getInstanceId());
        assertTrue(uid.checkWriteData());

        List<MinewFrame> frames = frames(
                // Eddystone URL: tx -18, https:// "example" .com/
                "0e16aafe10ee036578616d706c6500"
                // light sensor: battery 100, lux 0x8000
                + "0816f0ff01006480" + "00"
                // iBeacon: UUID, major FFFF, minor 1, measured power 0xC5
                + "1aff4c000215e2c56db5dffb48d2b060d0f5a71096e0ffff0001c5");
        UrlFrame url = (UrlFrame) frames.get(0);
        assertEquals(FrameType.FrameURL, url.getFrameType());
        assertEquals("https://example.com/", url.getUrlString());
        assertEquals(-18, url.getTxPower());
        // The light structure's length 08 covers 16 f0ff 01 00 64 80 and the separately added 00.
        LightFrame light = (LightFrame) frames.get(1);
        assertEquals(FrameType.FrameLightSensor, light.getFrameType());
        assertEquals(100, light.getBattery());
        // The test expects lux 0x8000 to come out as Integer.MIN_VALUE, not 32768.
        assertEquals(Integer.MIN_VALUE, light.getLuxValue());
        IBeaconFrame iBeacon = (IBeaconFrame) frames.get(2);
        assertEquals(FrameType.FrameiBeacon, iBeacon.getFrameType());
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", iBeacon.getUuid());
        // ffff is read unsigned, so the major is 65535, not -1.
        assertEquals(65535, iBeacon.getMajor());
        assertEquals(1, iBeacon.getMinor());
        // 0xC5 is 197 unsigned but -59 as a signed byte, and getTxPower must return the signed
        // value.
        assertEquals(-59, iBeacon.getTxPower());

        // 65536 is one past the 16-bit range, so checkWriteData must refuse it.
        iBeacon.setMajor(65536);
        assertFalse(iBeacon.checkWriteData());
    }
}
