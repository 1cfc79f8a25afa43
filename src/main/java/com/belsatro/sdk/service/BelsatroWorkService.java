package com.belsatro.sdk.service;

import android.os.Handler;
import android.os.Looper;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Moves work between threads: UI tasks are posted to one Handler on the main Looper, background
 * work runs on a pool of worker threads, and delayed background work on a scheduler thread.
 */
public class BelsatroWorkService {

    private static final String TAG = "C-WorkService";

    /**
     * A back-off task is tried at most this many times; the wait doubles after each try.
     */
    private static final int MAX_BACK_OFF_ATTEMPTS = 10;

    private static final BelsatroWorkService instance = new BelsatroWorkService();

    /**
     * Grows as needed, so a task that blocks, like a realm transaction waiting for its result,
     * never holds up the others. Idle threads end after a minute.
     */
    private static final ExecutorService workExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("Belsatro-work", true));
    private static final ScheduledExecutorService delayedExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Belsatro-delayed", true));

    private static Handler uiHandler;

    public static BelsatroWorkService getInstance() {
        return instance;
    }

    /**
     * Every UI task goes through this one Handler, so a delayed task can later be removed from it
     * with {@link #cancelDelayedUiTask(Runnable)}.
     */
    private static synchronized Handler getUiHandler() {
        Looper mainLooper = Looper.getMainLooper();
        if (uiHandler == null || uiHandler.getLooper() != mainLooper) {
            uiHandler = new Handler(mainLooper);
        }
        return uiHandler;
    }

    /**
     * Runs the task on a worker thread. A task that throws is logged and does not stop the
     * worker.
     */
    public static void execute(Runnable task) {
        workExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                QLog.e(e, TAG, "Error in background task");
            }
        });
    }

    /**
     * Same as {@link #execute(Runnable)}, for callers holding the instance.
     */
    public void postWork(Runnable task) {
        execute(task);
    }

    /**
     * Runs the task on the scheduler thread after delayMs. The returned future cancels it; cancel
     * with true also interrupts a task already running.
     */
    public static ScheduledFuture<?> runDelayedAsync(Runnable task, long delayMs) {
        return delayedExecutor.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                QLog.e(e, TAG, "Error in delayed background task");
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts the task to the UI thread. It is always posted, even when called on the UI thread, so
     * it runs after the current work there has finished.
     */
    public static void runOnUiThread(Runnable task) {
        getUiHandler().post(task);
    }

    /**
     * Posts the task to the UI thread to run after delayMs. Keep the same Runnable to cancel it
     * with {@link #cancelDelayedUiTask(Runnable)}.
     */
    public static void runOnUiThreadDelayed(Runnable task, long delayMs) {
        getUiHandler().postDelayed(task, delayMs);
    }

    /**
     * Removes every pending post of this Runnable, delayed or not. A task that already ran or is
     * running is not affected, and an unknown or null task is ignored.
     */
    public static void cancelDelayedUiTask(Runnable task) {
        if (task == null) return;
        getUiHandler().removeCallbacks(task);
    }

    /**
     * Runs the task on the UI thread until it returns true. A false result tries again after
     * backOffMs, and the wait doubles with each try: 100 gives 100, 200, 400 ms and so on. After
     * {@value #MAX_BACK_OFF_ATTEMPTS} tries, or when the task throws, it is given up and logged.
     */
    public static void runOnUiThreadWithBackOff(Callable<Boolean> task, long backOffMs) {
        runOnUiThread(new BackOffRunnable(task, backOffMs));
    }

    private static class BackOffRunnable implements Runnable {

        private final Callable<Boolean> task;
        private long backOffMs;
        private int attempt = 0;

        BackOffRunnable(Callable<Boolean> task, long backOffMs) {
            this.task = task;
            this.backOffMs = backOffMs;
        }

        @Override
        public void run() {
            attempt++;
            final Boolean done;
            try {
                done = task.call();
            } catch (Exception e) {
                QLog.w(e, TAG, "Back-off task failed on try %d", attempt);
                return;
            }

            if (Boolean.TRUE.equals(done)) return;

            if (attempt >= MAX_BACK_OFF_ATTEMPTS) {
                QLog.w(TAG, "Back-off task not done after %d tries, giving up", attempt);
                return;
            }

            runOnUiThreadDelayed(this, backOffMs);
            backOffMs *= 2;
        }
    }
}
