package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

import io.realm.Realm;

/**
 * A live connection to one content item: it listens in the Realtime Database to
 * "{type}/{key}/updated", the time in ms since 1970 at which the backend last changed the item.
 * When that time grows, the item is loaded again from the backend (update interval 0) and then
 * the listener set with {@link #setOnUpdate} runs, on the UI thread.
 * <p>
 * The first value heard after connecting is compared with the update time of the stored model
 * ({@link #getStoredUpdateTime}); without one it only becomes the reference for later values. The
 * reference is kept while disconnected, so a change made while the owner was stopped reloads once
 * the owner starts again.
 * <p>
 * {@link #startConnection} ties the connection to a lifecycle: it listens while the owner is
 * started and ends with it. Nothing connects without a key, a destroyed owner or the app's
 * {@link FirebaseConnectionInterface}.
 */
public abstract class FirebaseConnection implements DefaultLifecycleObserver, ValueEventListener {

    private static final String TAG = "FirebaseConnection";

    protected final String key;
    private final String type;

    private Runnable onUpdate;
    private LifecycleOwner owner;
    private DatabaseReference reference;
    /** The last update time heard; null until the first value arrives. */
    private Long lastUpdate;

    /**
     * @param type the content type, as in belsatro://{type}/{key}: the first part of the path
     */
    protected FirebaseConnection(String type, String key) {
        this.type = type;
        this.key = key;
    }

    /**
     * Loads the item from the backend, bypassing the stored copy, and then calls
     * {@link #notifyUpdate()}.
     */
    protected abstract void reload();

    /**
     * The update time of the stored model that the first value is compared with; runs on the
     * realm thread. Null (the default) when the model records none.
     */
    protected Date getStoredUpdateTime(Realm realm) {
        return null;
    }

    /**
     * Whether the app lets this kind of connection start; true unless a subclass says otherwise.
     */
    protected boolean isEnabled() {
        return true;
    }

    public FirebaseConnection setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    /**
     * Listens from now on while the owner is at least started. A second call does nothing.
     */
    public void startConnection(LifecycleOwner owner) {
        if (owner == null || this.owner != null || !isEnabled()) return;
        if (CTextUtils.isEmpty(key)) {
            QLog.w(TAG, "No %s key: no live connection", type);
            return;
        }
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        if (BelsatroSettings.config().getFirebaseConnectionInterface() == null) {
            QLog.w(TAG, "No Firebase connection interface: %s/%s is not followed", type, key);
            return;
        }
        this.owner = owner;
        owner.getLifecycle().addObserver(this);
    }

    private String getPath() {
        return type + "/" + key + "/updated";
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        FirebaseConnectionInterface connectionInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (reference != null || connectionInterface == null) return;
        QLog.d(TAG, "Connect: %s", getPath());
        reference = connectionInterface.getDatabaseReference(getPath());
        reference.addValueEventListener(this);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        disconnect();
    }

    /**
     * Ends the connection for good: no more values and no more update calls.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        disconnect();
        onUpdate = null;
        if (this.owner != null) {
            this.owner.getLifecycle().removeObserver(this);
        }
    }

    private void disconnect() {
        if (reference == null) return;
        QLog.d(TAG, "Disconnect: %s", getPath());
        reference.removeEventListener(this);
        reference = null;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        if (!(value instanceof Number)) return;
        long updated = ((Number) value).longValue();
        Long previous = lastUpdate;
        lastUpdate = updated;

        if (previous == null) {
            BelsatroRealmHelper.read(this::getStoredUpdateTime)
                    .onResult(stored -> {
                        if (stored != null && updated > stored.getTime()) {
                            QLog.d(TAG, "%s is newer than the stored copy: reload", getPath());
                            reload();
                        }
                    })
                    .runTransactionAsync();
        } else if (updated > previous) {
            QLog.d(TAG, "%s changed: reload", getPath());
            reload();
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        QLog.w(TAG, "Connection to %s cancelled: %s", getPath(), error.getMessage());
        reference = null;
    }

    /**
     * Runs the update listener on the UI thread, unless the connection has ended by then.
     */
    protected void notifyUpdate() {
        BelsatroWorkService.runOnUiThread(() -> {
            Runnable listener = onUpdate;
            if (listener != null) listener.run();
        });
    }

    protected void onReloadFailed(Object code, Object message) {
        QLog.w(TAG, "Reload after %s failed: %s %s", getPath(), code, message);
    }
}
