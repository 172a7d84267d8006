/*
 * Validates and formats beacon identifiers kept as hex strings. Each check is an exact hex-digit
 * count, or a 16-bit range for major and minor.
 */
package com.melrelix.beaconplus.sdk.Utils;

public class FrameUtils {

    /**
     * 32 hex chars to the 8-4-4-4-12 form.
     */
    public static String formatUUID(String hex) {
        // There is no length check: fewer than 32 chars throws StringIndexOutOfBoundsException,
        // and chars past 32 are dropped.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    public static boolean checkUuid(String uuid) {
        return isHex(uuid, 32);
    }

    public static boolean checkMajorMinor(int major, int minor) {
        return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF;
    }

    /**
     * 10 bytes
     */
    public static boolean checkNamespaceId(String namespaceId) {
        return isHex(namespaceId, 20);
    }

    /**
     * 6 bytes
     */
    public static boolean checkInstanceId(String instanceId) {
        return isHex(instanceId, 12);
    }

    private static boolean isHex(String s, int length) {
        // The length test makes the * pattern exact, so a dashed 36-char UUID fails checkUuid.
        return s.length() == length && s.matches("[0-9a-fA-F]*");
    }
}
