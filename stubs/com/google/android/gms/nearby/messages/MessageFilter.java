// Stand-in for Play services' MessageFilter: which iBeacons a subscription wants.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class MessageFilter {
    private static final class Wanted {
        final UUID proximityUuid;
        final Short major; // null matches any
        final Short minor; // null matches any

        Wanted(UUID proximityUuid, Short major, Short minor) {
            this.proximityUuid = proximityUuid;
            this.major = major;
            this.minor = minor;
        }

        boolean matches(IBeaconId beacon) {
            return proximityUuid.equals(beacon.getProximityUuid())
                    && (major == null || major == beacon.getMajor())
                    && (minor == null || minor == beacon.getMinor());
        }
    }

    public static final class Builder {
        private final List<Wanted> wanted = new ArrayList<>();

        /** A null major or minor matches any. */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            wanted.add(new Wanted(proximityUuid, major, minor));
            return this;
        }

        public MessageFilter build() {
            // An empty filter is built here and matches no beacon; Play services throws
            // IllegalStateException when no include method was called.
            return new MessageFilter(wanted);
        }
    }

    private final List<Wanted> wanted;

    private MessageFilter(List<Wanted> wanted) {
        this.wanted = Collections.unmodifiableList(new ArrayList<>(wanted));
    }

    boolean matches(IBeaconId beacon) {
        for (Wanted w : wanted) {
            if (w.matches(beacon)) {
                return true;
            }
        }
        return false;
    }
}
