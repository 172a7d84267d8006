/*
 * Holds a URL and a measured power, decoding the URL from compressed bytes in advertised service
 * data or in byte arrays read over a connection. checkWriteData accepts a URL only when its scheme
 * can be encoded and the whole encoded form has between 2 and 18 bytes. Comparisons and
 * getUrlString ignore spaces.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {

    /**
     * Url
     */
    private String urlString;

    private int txPower;

    @Override
    public boolean checkWriteData() {
        if (urlString == null || "".equals(urlString)) {
            return false;
        } else {
            boolean hasScheme = URLEncodeDecoder.encodeUriScheme(urlString) != null;

            byte[] urlData = URLEncodeDecoder.encodeUri(urlString);

            if (urlData == null) {
                return false;
            } else {
                if (hasScheme) {
                    // An encoded length of 18 passes, while 19 bytes or a single byte is rejected,
                    // as is any URL whose scheme encoding is null.
                    if (urlData.length < 19 && urlData.length > 1) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Url", urlString);
        return map;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUrlString() {
        // Trims the ends and removes every space inside; throws NullPointerException if no URL has
        // been set.
        return urlString.trim().replaceAll(" ", "");
    }

    @Override
    public boolean isaSameFrame(MinewFrame other) {
        if (other.getFrameType() == this.getFrameType()) {
            UrlFrame urlFrame = (UrlFrame) other;
            return this.urlString.trim().replaceAll(" ", "").equals(urlFrame.getUrlString().trim().replace(" ", ""));

        }
        return false;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameURL);
        byte[] radiotxPowers = values[0];
        byte[] advTxPowers = values[1];

        byte[] intervals = values[2];

        byte[] frames = values[3];

        this.radiotxPower = radiotxPowers[0];
        this.advtxPower = advTxPowers[0];

        this.advInterval = Tools.toInt(intervals);
        // The encoded URL bytes start at index 2 of the frame bytes.
        this.urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(frames, 2, frames.length));
    }

    @Override
    public void updateValueWithData(String serviceData) {
        setFrameType(FrameType.FrameURL);
        byte[] data = Tools.hexStringToByte(serviceData);
        // Byte 3 is the power, read as a signed byte, and the encoded URL is everything from byte
        // 4 to the end.
        txPower = data[3];


        this.urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(data, 4, data.length));

    }
}
