// Stand-in for Play services' Nearby Messages API: subscriptions delivered through a PendingIntent.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {
    PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options);

    PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent);

    /** Hands the messages found or lost in a subscription's intent to the listener. */
    void handleIntent(Intent intent, MessageListener listener);
}
