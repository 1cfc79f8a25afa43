package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.firebase.database.DatabaseReference;

/**
 * What the app hands the SDK of its Firebase project, through
 * BelsatroSettings.config().setFirebaseConnectionInterface: the Realtime Database that live
 * connections ({@link FirebaseConnection}) listen to, and the Cloud Messaging token. Without one no
 * live connection starts and no token is fetched.
 */
public interface FirebaseConnectionInterface {

    /**
     * The database location at this slash-separated path.
     */
    DatabaseReference getDatabaseReference(String path);

    /**
     * Gives the listener this device's Cloud Messaging token, or null when it can't be had.
     */
    void getCloudMessagingToken(BelsatroResultListener<String> listener);
}
