// Stand-in for Play services' IBeaconId: reads an iBeacon's UUID, major and minor from a Nearby message.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class IBeaconId {
    static final int LENGTH = 20;

    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public static IBeaconId from(Message message) {
        byte[] content = message.content();
        // Only the length is checked here, as Message carries no type; Play services also rejects
        // messages whose type is not an iBeacon id.
        if (content.length != LENGTH) {
            throw new IllegalArgumentException("Not an iBeacon message: " + content.length + " bytes");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        return new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort(), buffer.getShort());
    }

    /** The message content: UUID, major, minor, big-endian. */
    byte[] toContent() {
        return ByteBuffer.allocate(LENGTH).putLong(proximityUuid.getMostSignificantBits())
                .putLong(proximityUuid.getLeastSignificantBits()).putShort(major).putShort(minor).array();
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
