/*
 * A single callback that takes the decoded BeaconResponse and the completion to call when handling
 * ends.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconResponse;

/**
 * Receives the decoded payload of a push message.
 */
public interface ResultListener {

    void onPush(BeaconResponse response, CompletionCallback completion);
}
