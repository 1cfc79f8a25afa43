// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, keeping data in memory: the device's
// registration token and its topic subscriptions live in this process only; nothing reaches a
// server, so no message ever arrives. Tasks are complete when returned.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    /** The topic names that Firebase accepts. */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The registration token of this app instance; the same for every call.
     */
    @NonNull
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /**
     * @throws IllegalArgumentException for a name Firebase does not accept (as Firebase does)
     */
    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        synchronized (topics) {
            topics.add(checkTopic(topic));
        }
        return Tasks.forResult(null);
    }

    /**
     * @throws IllegalArgumentException for a name Firebase does not accept (as Firebase does)
     */
    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        synchronized (topics) {
            topics.remove(checkTopic(topic));
        }
        return Tasks.forResult(null);
    }

    private static String checkTopic(String topic) {
        // Firebase accepts a "/topics/" prefix and drops it.
        String name = topic != null && topic.startsWith("/topics/") ? topic.substring(8) : topic;
        if (name == null || !TOPIC_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return name;
    }
}
