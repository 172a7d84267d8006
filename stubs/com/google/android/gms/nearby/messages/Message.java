// Stand-in for Play services' Nearby Message: for an iBeacon, its 16-byte UUID, 2-byte major and 2-byte minor.
package com.google.android.gms.nearby.messages;

public final class Message {
    private final byte[] content;

    Message(byte[] content) {
        this.content = content.clone();
    }

    byte[] content() {
        return content.clone();
    }
}
