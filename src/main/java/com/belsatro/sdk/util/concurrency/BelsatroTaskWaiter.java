package com.belsatro.sdk.util.concurrency;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Keeps track of named tasks, to tell when all of them have completed. A task is completed when
 * its FutureTask is done: run, or cancelled. Safe to use from several threads.
 *
 * @param <T> the result type of the tasks
 */
public class BelsatroTaskWaiter<T> {

    private final Map<String, FutureTask<T>> tasks = new LinkedHashMap<>();

    /**
     * A task that does nothing but complete with true when run: a marker to end by running it.
     */
    public FutureTask<Boolean> obtainSimpleBooleanTask() {
        return new FutureTask<>(() -> true);
    }

    /**
     * Adds the task under the id, in place of any task held under it.
     */
    public synchronized void addTask(FutureTask<T> task, String taskId) {
        if (task == null) return;
        tasks.put(taskId, task);
    }

    /**
     * The task held under the id, or null.
     */
    @Nullable
    public synchronized FutureTask<T> getTask(String taskId) {
        return tasks.get(taskId);
    }

    /**
     * True when every task held is done; also true when none is held.
     */
    public synchronized boolean isAllTasksCompleted() {
        for (FutureTask<T> task : tasks.values()) {
            if (!task.isDone()) return false;
        }
        return true;
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * Forgets every task; tasks still running are left to finish.
     */
    public synchronized void clear() {
        tasks.clear();
    }
}
