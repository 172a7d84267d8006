/*
 * Holds the ResultListener that receives decoded pushes, and renews the topic subscription on
 * request.
 */
package com.calravik.retail.android.internal.services;

/**
 * Keeps the push topic subscription and passes decoded pushes to its callback.
 */
public interface TopicHandler {

    void setCallback(ResultListener callback);

    /**
     * Subscribes to the topic of senderId and stores it; null uses the app's sender id.
     */
    void refreshSubscription(String senderId);
}
