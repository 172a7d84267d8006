/*
 * Subscribes the app to a Firebase Cloud Messaging topic derived from a sender id, and turns
 * incoming push payloads into beacon responses. It handles two intent actions. The refresh action
 * reruns the subscription with the app's own sender id. The service action reads the "plot_v2"
 * entry of the "data" map, decodes it with MessageDecoder and passes a non-empty result to the
 * callback. refreshSubscription compares the new id with the id stored in Settings, unsubscribes
 * from the old topic if they differ, then subscribes and stores the new id. setCallback must be
 * called before a push intent arrives.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.services.ResultListener;
import com.calravik.retail.android.internal.services.TopicHandler;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class GcmTopicSubscriber implements IntentHandler, TopicHandler {

    private final Context context;
    private final Settings settings;
    /**
     * Set by setCallback; handleIntent uses it directly whenever a push decodes to a response.
     */
    private ResultListener callback;

    public GcmTopicSubscriber(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Looks up the "gcm_defaultSenderId" string resource by name in the app's package. If the
     * resource is missing, getIdentifier returns 0, getString(0) throws
     * Resources.NotFoundException, and the result is Absent.
     */
    private Optional<String> getSenderId() {
        try {
            Resources resources = context.getResources();
            return new Present<String>(resources.getString(resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName())));
        } catch (Resources.NotFoundException e) {
            Logger.log(context, Absent.instance(), "Gcm", "No config file found for GCM. QuickSync disabled.");
            return Absent.instance();
        } catch (Exception e) {
            Logger.log(context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return Absent.instance();
        }
    }

    @NonNull
    static private String toTopic(String senderId) {
        // Example: sender id "123" gives topic "123_androidv2". Subscribe and unsubscribe both use
        // this mapping, so the old topic can be rebuilt from the stored id.
        return senderId + "_androidv2";
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("plot.internal.gcm_refresh", "plot.internal.gcm_service");
    }

    @Override
    public void handleIntent(Intent intent, CompletionCallback completion) {

        if ("plot.internal.gcm_service".equals(intent.getAction())) {
            // The "data" extra is expected to hold a serializable map from String to String.
            @SuppressWarnings("unchecked") Map<String, String> plotData = (Map<String, String>) intent.getSerializableExtra("data");
            String message = plotData.get("plot_v2");
            Optional<BeaconResponse> response = MessageDecoder.decodeResponse(context, message);
            // If the message does not decode, the result is empty and the push is dropped without
            // calling the callback, so the completion is not passed on either.
            if (!response.isEmpty()) {
                callback.onPush(response.get(), completion);
            }
        } else if ("plot.internal.gcm_refresh".equals(intent.getAction())) {
            // Null means no explicit id, so refreshSubscription falls back to the sender id from
            // resources.
            refreshSubscription(null);
        }
    }

    @Override
    public void setCallback(ResultListener handler) {
        this.callback = handler;
    }

    @Override
    public void refreshSubscription(String explicitSenderId) {
        Optional<String> storedSenderId = settings.getStoredSenderId();

        try {
            Optional<String> appSenderId = getSenderId();

            // If the app has no configured sender id, nothing is subscribed, even when an explicit
            // id was passed.
            if (appSenderId.isEmpty()) {
                return;
            }
            // Without an explicit id, the app's sender id is used
            String senderId = explicitSenderId != null ? explicitSenderId : appSenderId.get();

            // Example: stored "A" and new "B" unsubscribes from "A_androidv2" and then subscribes
            // to "B_androidv2". If the stored id is empty or equal, there is no unsubscribe, but
            // the subscribe below still runs on every refresh.
            if (!storedSenderId.isEmpty()) {
                // If the stored sender id differs from the new one
                if (!storedSenderId.get().equals(senderId)) {
                    try {
                        // If the previous sender id is present unsubscribe from the topic
                        if (!storedSenderId.isEmpty()) {
                            String previousSenderId = storedSenderId.get();
                            // A failure here is only logged, so the subscribe step still runs.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(toTopic(previousSenderId));
                        }
                    } catch (Exception ex) {
                        Logger.log(context, Absent.instance(), "Gcm", "Failed to unsubscribe from topic: %s", ex.getMessage());
                    }
                }
            }

            // Subscribe with the new sender id
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(toTopic(senderId));
                // The id is stored only after subscribeToTopic returns without throwing. A failed
                // subscribe keeps the previous id for the next refresh to compare against.
                settings.setStoredSenderId(senderId);
            } catch (Exception e) {
                Logger.log(context, Absent.instance(), "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
            }
        } catch (Exception ex) {
            // This catch covers the comparison and resource lookup path.
            // settings.getStoredSenderId is read before the try and is outside it.
            Logger.log(context, "Gcm", "Failed to complete gcm token refresh.", ex);
        }
    }
}
