package com.belsatro.sdk.service.analytics;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one analytics event: its name, its action (e.g. "open"), its data, and optionally a start
 * time from which {@link #log()} adds the duration. {@link #log()} hands it to
 * {@link BelsatroAnalyticService}; the builder can be logged again (e.g. relabelled with another
 * action).
 */
public class CABuilder {

    private final String name;
    private String action;
    /** The action logged when an observed lifecycle pauses; see {@link #startObservingLifecycle}. */
    private String closeAction;
    private final Map<String, Object> data = new LinkedHashMap<>();
    /** Milliseconds since the epoch, or -1 when no start time is set. */
    private long startTime = -1;

    CABuilder(String name) {
        this.name = name;
    }

    public CABuilder setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * @param openAction  the action of the event
     * @param closeAction the action logged when an observed lifecycle pauses
     */
    public CABuilder setAction(String openAction, String closeAction) {
        this.action = openAction;
        this.closeAction = closeAction;
        return this;
    }

    /**
     * Adds a value; a null key or value is left out.
     */
    public CABuilder addData(String key, Object value) {
        if (key != null && value != null) data.put(key, value);
        return this;
    }

    /**
     * Starts the clock: events logged from now on carry a "duration" in milliseconds.
     */
    public CABuilder setStartTimeNow() {
        this.startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Logs the event with its action now.
     */
    public void log() {
        BelsatroAnalyticService.logEvent(name, action, data, startTime);
    }

    /**
     * Ties the event to a screen's lifecycle: each time the owner resumes, the event is logged
     * with its action and the clock starts; each time it pauses, the event is logged with the
     * close action (when one was set) and the duration since the resume. Observing ends when the
     * owner is destroyed. Must be called on the UI thread.
     */
    public CABuilder startObservingLifecycle(LifecycleOwner owner) {
        if (owner == null) return this;
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner source) {
                startTime = System.currentTimeMillis();
                BelsatroAnalyticService.logEvent(name, action, data, -1);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner source) {
                if (closeAction != null) BelsatroAnalyticService.logEvent(name, closeAction, data, startTime);
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner source) {
                source.getLifecycle().removeObserver(this);
            }
        });
        return this;
    }
}
