/*
 * Holds an identifier made of a namespace ID and an instance ID, both as hex strings, plus a
 * measured power, filled from advertised service data or from byte arrays read over a connection.
 * checkWriteData requires both parts to be non-empty and to pass their FrameUtils checks.
 * isaSameFrame compares both parts of two frames of the same type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends MinewFrame {


    /**
     * 10b  namesapceid
     */
    private String namespaceId;

    private String instanceId;

    private int txPower;

    @Override
    public boolean checkWriteData() {
        if (namespaceId == null || "".equals(namespaceId)) {
            return false;
        } else if (instanceId == null || "".equals(instanceId)) {
            return false;
        } else {
            // The non-short-circuit & means both checks always run before their results are
            // combined.
            return FrameUtils.checkNamespaceId(namespaceId) & FrameUtils.checkInstanceId(instanceId);
        }
    }


    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("NameSpace ID", namespaceId);
        map.put("Instance ID", instanceId);
        return map;
    }


    public String getNamespaceId() {
        return namespaceId;
    }

    public int getTxPower() {
        return txPower;
    }

    @Override
    public boolean isaSameFrame(MinewFrame other) {
        if (other.getFrameType() == this.getFrameType()) {
            UidFrame uidFrame = (UidFrame) other;
            return namespaceId.equals(uidFrame.getNamespaceId()) && instanceId.equals(uidFrame.getInstanceId());
        }
        return false;
    }


    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }


    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameUID);
        byte[] radiotxPowers = values[0];
        byte[] advTxPowers = values[1];

        byte[] intervals = values[2];

        byte[] frames = values[3];

        this.radiotxPower = radiotxPowers[0];
        this.advtxPower = advTxPowers[0];

        this.advInterval = Tools.toInt(intervals);

        // Frame bytes from index 2 on are turned into hex. The first 20 characters (10 bytes) are
        // the namespace ID and the next 12 (6 bytes) are the instance ID.
        String hexString = Tools.bytesToHexString(Arrays.copyOfRange(frames, 2, frames.length));
        this.namespaceId = hexString.substring(0, 20);

        this.instanceId = hexString.substring(20, 32);


    }

    @Override
    public void updateValueWithData(String serviceData) {
        setFrameType(FrameType.FrameUID);
        byte[] bytes = Tools.hexStringToByte(serviceData);
        // Byte 3 of the service data is the power, read as a signed byte. The IDs start at hex
        // character 8, that is byte 4: bytes 4 to 13 are the namespace ID and bytes 14 to 19 the
        // instance ID.
        txPower = bytes[3];
        this.namespaceId = serviceData.substring(8, 28);
        this.instanceId = serviceData.substring(28, 40);
    }
}
