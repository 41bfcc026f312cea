// Stand-in for Firebase (not served by any registry here): Cloud Messaging topics; subscriptions are kept in this process (see getTopics()).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this process is subscribed to now (read-only view). */
    public static Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }
}
