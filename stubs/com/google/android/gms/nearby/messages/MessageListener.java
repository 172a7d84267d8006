// Stand-in for Play services' MessageListener: told of messages (here iBeacons) found and lost.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
