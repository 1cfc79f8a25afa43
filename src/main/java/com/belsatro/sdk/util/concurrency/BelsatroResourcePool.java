package com.belsatro.sdk.util.concurrency;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out reusable objects (e.g. view holders), made by the factory when no free one is left, up
 * to maxSize objects in all. Safe to use from several threads.
 *
 * @param <T> the kind of object pooled
 */
public class BelsatroResourcePool<T> {

    /**
     * Makes a new object for the pool.
     */
    public interface Factory<T> {
        T create();
    }

    private final Factory<T> factory;
    private final int maxSize;
    private final List<T> free = new ArrayList<>();
    private final List<T> inUse = new ArrayList<>();

    /**
     * @param maxSize the most objects the pool makes; acquire returns null once all are in use
     */
    public BelsatroResourcePool(Factory<T> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = maxSize;
    }

    /**
     * A free object, the one released last first; else a new one from the factory while fewer
     * than maxSize exist; else null.
     */
    @Nullable
    public synchronized T acquire() {
        T item;
        if (!free.isEmpty()) {
            item = free.remove(free.size() - 1);
        } else if (inUse.size() < maxSize) {
            item = factory.create();
            if (item == null) return null;
        } else {
            return null;
        }
        inUse.add(item);
        return item;
    }

    /**
     * Makes every object handed out free again.
     */
    public synchronized void releaseAll() {
        free.addAll(inUse);
        inUse.clear();
    }
}
