// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the topics this device subscribes to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(checked(topic));
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(checked(topic));
    }

    /** Host hook: the topics subscribed now, as the messaging server would see them. */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }

    private static String checked(String topic) {
        // Rejects a /topics/ prefix, which Firebase strips with a warning before checking the
        // rest.
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }
}
