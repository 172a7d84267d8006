/*
 * Maps a text setting to one of two sticky notification values.
 */
package com.calravik.retail.android;

public enum StickyNotificationValue {
    WAITING_FOR_NETWORK("WAITING_FOR_NETWORK"),
    NEVER("NEVER");

    public static StickyNotificationValue buildStickyNotification(String value) {
        // Only "NEVER" in any letter case gives NEVER. Any other text, including an empty one,
        // gives WAITING_FOR_NETWORK, and a null value throws NullPointerException.
        if (value.equalsIgnoreCase(NEVER.getValue())) {
            return NEVER;
        }

        return WAITING_FOR_NETWORK;
    }

    public final String getValue() {
        return this.value;
    }

    private String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }
}
