package com.google.firebase.messaging;

import android.util.Log;

// Stand-in for Firebase Cloud Messaging (not served by any registry): a push service is not rebuilt here, so the
// topic call only logs.
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Returns void, unlike Firebase, whose unsubscribeFromTopic returns a Task.
     */
    public void unsubscribeFromTopic(String topic) {
        Log.i("FirebaseMessaging", "unsubscribed from " + topic);
    }
}
