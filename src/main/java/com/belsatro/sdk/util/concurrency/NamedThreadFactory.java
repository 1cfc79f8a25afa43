package com.belsatro.sdk.util.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of an executor after the work they do, e.g. "Belsatro-realm-1", so they can
 * be told apart in traces and thread dumps.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    private final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Threads are not daemon threads.
     */
    public NamedThreadFactory(String name) {
        this(name, false);
    }

    /**
     * @param daemon true for daemon threads, which do not keep the process alive
     */
    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // Numbered from 1 in creation order.
        Thread thread = new Thread(runnable, name + "-" + threadCount.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
