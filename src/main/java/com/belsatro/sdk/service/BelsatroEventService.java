package com.belsatro.sdk.service;

import android.os.Handler;
import android.os.Message;

import com.belsatro.sdk.service.log.QLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus. An event is an android.os.Message whose {@code what} is the event number
 * (e.g. 49 app data stored, 52 navigation item selected again, 53 favourite changed); some carry a
 * key in {@code obj} or a code in {@code arg1}.
 * <p>
 * Fragments, activities and views register a Handler.Callback and remove it when they go away.
 * An event may be dispatched from any thread: it is posted to the UI thread and handed there to
 * every callback registered at that moment, in the order they were added. A callback's return
 * value says whether it acted on the event; it does not keep the event from the other callbacks.
 */
public class BelsatroEventService {

    private static final String TAG = "C-EventService";

    private static final BelsatroEventService instance = new BelsatroEventService();

    private final List<Handler.Callback> callbacks = new CopyOnWriteArrayList<>();

    private BelsatroEventService() {
    }

    public static BelsatroEventService getInstance() {
        return instance;
    }

    /**
     * Adding the same callback again changes nothing.
     */
    public void addCallback(Handler.Callback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    /**
     * The callback gets no more events, including ones already dispatched but not yet delivered.
     */
    public void removeCallback(Handler.Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Dispatches an event that carries nothing but its number.
     */
    public void dispatchEvent(int what) {
        Message message = Message.obtain();
        message.what = what;
        dispatchEvent(message);
    }

    public void dispatchEvent(Message message) {
        if (message == null) return;
        BelsatroWorkService.runOnUiThread(() -> deliver(message));
    }

    private void deliver(Message message) {
        QLog.d(TAG, "event %d", message.what);
        for (Handler.Callback callback : callbacks) {
            // Skips a callback removed by an earlier one while this event is delivered.
            if (!callbacks.contains(callback)) continue;
            callback.handleMessage(message);
        }
    }
}
