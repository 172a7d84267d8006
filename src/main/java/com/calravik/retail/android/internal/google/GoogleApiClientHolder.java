/*
 * Keeps one lazily built Play Services client, connected with the location and Nearby messages
 * APIs, and hands it out through getApiClient. A client that is no longer connected is dropped and
 * rebuilt on the next request. The holder registers itself as the client's connection callbacks. A
 * resolvable connection failure schedules a reconnect on the dispatcher, limited by a retry budget
 * that a successful connection restores, while a suspension disconnects the client and drops it.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.util.LogContext;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

public final class GoogleApiClientHolder implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClientProvider {
    private final Context context;
    private GoogleApiClient client;
    private final StateSettings dispatcher;
    /**
     * Up to five reconnects are attempted from onConnectionFailed between successful connections.
     */
    private final int maxRetries = 5;
    private int retriesLeft = maxRetries;

    public GoogleApiClientHolder(final Context context, StateSettings dispatcher) {
        this.context = context;
        this.dispatcher = dispatcher;
    }

    /**
     * Drops a disconnected client so that connect builds a new one; if the status check throws,
     * the exception is logged and the field is left as it was.
     */
    private void clearStaleClient() {
        try {
            if (client != null && !client.isConnected()) {
                client = null;
            }
        } catch (Exception e) {
            Logger.logException(context, "BasicGoogleApiClient", "Failed to check connection status", e);
        }
    }

    /**
     * blockingConnect blocks the calling thread, and Play Services rejects it on the main thread.
     * The client is stored only after a successful connect, so a failure leaves it null. Callers
     * wait for a connect in progress, so only one client is built.
     */
    private synchronized void connect() {
        clearStaleClient();

        if (client != null) {
            return;
        }


        GoogleApiClient newClient = new GoogleApiClient.Builder(context).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder().setPermissions(2).build()).
                build();

        ConnectionResult result = newClient.blockingConnect();
        if (!result.isSuccess()) {
            Logger.logException(context, "BasicGoogleApiClient", "Failed to connect: " + result.getErrorCode()
                    + "-" + result.getErrorMessage() + "-" + result.hasResolution(), null);
            return;
        }
        client = newClient;
    }

    @Override
    public Optional<GoogleApiClient> getApiClient() {
        // connect returns at once when a connected client exists. The second stale check drops a
        // client that disconnected in between, so callers get an empty Optional rather than a
        // disconnected client.
        connect();
        clearStaleClient();
        return Optionals.fromNullable(client);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Restores the full retry budget.
        retriesLeft = maxRetries;
    }


    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        dispatcher.execute(new Task() {
            @Override
            public void run() {
                try {
                    // Only resolvable failures retry; each retry uses up one unit of the budget
                    // and calls connect on the dispatcher's thread, which blocks that thread until
                    // the connect ends.
                    if (result.hasResolution()) {
                        Logger.log(context, LogContext.none(), "BasicGoogleApiClient", "Google Play Services connection stopped, trying to reconnect. Reason for connection failure: %s", result.getErrorMessage());

                        if (retriesLeft > 0) {
                            retriesLeft--;
                            connect();
                        }

                    } else {
                        Logger.log(context, LogContext.none(), "BasicGoogleApiClient", "Google Play Services connection stopped because: %s", result.getErrorMessage());

                    }
                } catch (Exception e) {
                    Logger.logException(context, "BasicGoogleApiClient", "Error in handling connection failure", e);
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        if (cause == CAUSE_NETWORK_LOST) {
            Logger.log(context, LogContext.none(), "BasicGoogleApiClient", "Google Play Services suspended due to peer device connection lost.");
        } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Logger.log(context, LogContext.none(), "BasicGoogleApiClient", "Google Play Services suspended because service was killed.");
        } else {
            Logger.log(context, LogContext.none(), "BasicGoogleApiClient", "Google Play Services suspended because of unknown reason.");
        }

        try {
            // The client is disconnected before it is dropped, so it does not reconnect on its own.
            if (client != null) client.disconnect();
        } catch (Exception e) {
            Logger.logException(context, "BasicGoogleApiClient", "Failed to close connection to Google Play Services", e);
        }
        // Cleared even when disconnect throws, so the next getApiClient builds a new client.
        client = null;
    }
}
