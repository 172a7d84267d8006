// Stand-in for Play services' Nearby: the Nearby Messages entry points (used here for iBeacons over BLE).
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.BeaconMessages;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API");
    public static final Messages Messages = new BeaconMessages();

    private Nearby() {
    }
}
