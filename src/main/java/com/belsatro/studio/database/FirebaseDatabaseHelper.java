package com.belsatro.studio.database;

import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The app's Firebase project as the SDK sees it: {@link #init} opens the Realtime Database at the
 * app's URL and installs this helper as the SDK's {@link FirebaseConnectionInterface}, which turns
 * on the live content connections and the Cloud Messaging token.
 */
public class FirebaseDatabaseHelper implements FirebaseConnectionInterface {

    private static final String TAG = "FirebaseDatabaseHelper";

    private final FirebaseDatabase database;

    private FirebaseDatabaseHelper(String url) {
        database = FirebaseDatabase.getInstance(url);
    }

    /**
     * Called once from Application.onCreate, after the SDK settings are set up.
     */
    public static void init(String url) {
        BelsatroSettings.config().setFirebaseConnectionInterface(new FirebaseDatabaseHelper(url));
    }

    @Override
    public DatabaseReference getDatabaseReference(String path) {
        return database.getReference(path);
    }

    @Override
    public void getCloudMessagingToken(BelsatroResultListener<String> listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onResult(task.getResult());
            } else {
                QLog.w(task.getException(), TAG, "Could not get the Cloud Messaging token");
                listener.onResult(null);
            }
        });
    }
}
