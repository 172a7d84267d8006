/*
 * Checks URLEncodeDecoder's Eddystone-URL compression in both directions, and the hex, integer and
 * ID checks of Tools and FrameUtils.
 */
package com.melrelix.beaconplus.sdk.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the frames rest on: Eddystone-URL codes and hex. */
public class UtilsTest {

    @Test
    public void urlsEncodeAndDecodeWithSchemeAndExpansionCodes() {
        // longest scheme first, ".net/" before ".net", ".info" without a slash
        assertArrayEquals(new byte[]{0x01, 'a', 0x03, 'b', 0x0B},
                URLEncodeDecoder.encodeUri("https://www.a.net/b.info"));
        // With no trailing slash, .net takes its own code, 0x0A.
        assertArrayEquals(new byte[]{0x02, 'a', 0x0A}, URLEncodeDecoder.encodeUri("http://a.net"));
        // ftp has no scheme code, so both encoders give null.
        assertNull(URLEncodeDecoder.encodeUriScheme("ftp://a.com"));
        assertNull(URLEncodeDecoder.encodeUri("ftp://a.com"));
        // A space also makes encodeUri give null.
        assertNull(URLEncodeDecoder.encodeUri("https://a b.com"));

        assertEquals("http://www.a.gov/b.edu", URLEncodeDecoder.decodeUrlFromUrlBytes(new byte[]{0x00, 'a', 0x06, 'b', 0x09}));
        // A first byte of 0x04 lies past the scheme codes 0x00 to 0x03, so decoding gives null.
        assertNull(URLEncodeDecoder.decodeUrlFromUrlBytes(new byte[]{0x04, 'a'}));
        // 0x0E is neither an expansion code nor a printable character, so decoding gives null.
        assertNull(URLEncodeDecoder.decodeUrlFromUrlBytes(new byte[]{0x03, 0x0E}));
    }

    @Test
    public void hexHelpers() {
        // Input digits may be upper or lower case, and bytesToHexString writes lower case.
        assertArrayEquals(new byte[]{0x00, (byte) 0xFF, (byte) 0xC5}, Tools.hexStringToByte("00FFc5"));
        assertEquals("00ffc5", Tools.bytesToHexString(new byte[]{0x00, (byte) 0xFF, (byte) 0xC5}));
        // toInt reads big-endian and unsigned, so FF FF is 65535 and 01 00 is 256.
        assertEquals(65535, Tools.toInt(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals(256, Tools.toInt(new byte[]{0x01, 0x00}));

        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", FrameUtils.formatUUID("e2c56db5dffb48d2b060d0f5a71096e0"));
        assertTrue(FrameUtils.checkUuid("E2C56DB5DFFB48D2B060D0F5A71096E0"));
        assertFalse(FrameUtils.checkUuid("e2c56db5dffb48d2b060d0f5a71096eg"));
        assertTrue(FrameUtils.checkNamespaceId("00112233445566778899"));
        // Ten hex digits are 5 bytes, one short of a 6-byte instance ID.
        assertFalse(FrameUtils.checkInstanceId("aabbccddee"));
        // A negative minor fails the check.
        assertFalse(FrameUtils.checkMajorMinor(0, -1));
    }
}
