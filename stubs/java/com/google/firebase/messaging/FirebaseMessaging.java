package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

// Stand-in for Firebase Cloud Messaging (not served by any registry): keeps the topic subscriptions; no push service.
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
