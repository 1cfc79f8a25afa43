package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs {@link OkCommand}s: one OkHttp client for the whole SDK and a queue of worker threads, each
 * command running its call and its handlers on one worker. Commands are known by name while they
 * run, so a command that asks for it is skipped while one of the same name is running.
 */
public class OkWeb {

    private static final String TAG = "C-OkWeb";

    private static final OkWeb instance = new OkWeb();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // Uploads (images, survey files) need longer than a plain request.
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Grows as needed: a command may wait on another one (a token refresh) without holding the
     * queue up.
     */
    private final ExecutorService queue = Executors.newCachedThreadPool(new NamedThreadFactory("Belsatro-web", true));

    /**
     * How many commands of each name are running. Guarded by itself.
     */
    private final Map<String, Integer> ongoing = new HashMap<>();

    public static OkWeb getInstance() {
        return instance;
    }

    /**
     * Queues the command and returns at once. A command that should be skipped while one of its
     * name is running is dropped here, without any callback.
     */
    public void runCommand(OkCommand<?, ?> command) {
        final String name = command.getName();
        synchronized (ongoing) {
            Integer count = ongoing.get(name);
            if (count != null && command.shouldSkipIfAlreadyOngoing()) {
                QLog.d(TAG, "Skipping[%s]: already ongoing", name);
                return;
            }
            ongoing.put(name, count == null ? 1 : count + 1);
        }
        queue.execute(() -> execute(command));
    }

    private void execute(OkCommand<?, ?> command) {
        boolean success = false;
        try {
            command.onBeforeRequest();
            success = call(command);
        } catch (RuntimeException e) {
            QLog.e(e, TAG, "Problem running %s", command.getName());
        } finally {
            // Removed before finish, so a command started from its callbacks is not skipped.
            removeOngoing(command.getName());
            try {
                command.finish(success);
            } catch (RuntimeException e) {
                QLog.e(e, TAG, "Problem finishing %s", command.getName());
            }
        }
    }

    /**
     * Sends the request, again for as long as the command asks for it after a failed try, and
     * hands the final answer to the command. Returns whether it was a success.
     */
    private boolean call(OkCommand<?, ?> command) {
        while (true) {
            final Request request;
            try {
                request = command.makeRequest();
                if (request == null) throw new IllegalStateException("No request made");
            } catch (RuntimeException e) {
                // e.g. a builder left without a url
                command.handleFailure(e);
                return false;
            }

            QLog.d(TAG, "%s %s", request.method(), request.url());
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() && command.shouldTryAgain(response.code(), response)) {
                    QLog.d(TAG, "Trying %s again after [%d]", command.getName(), response.code());
                    continue;
                }
                return command.handleResponse(response);
            } catch (IOException e) {
                if (command.shouldTryAgain(OkCommand.NO_RESPONSE, null)) {
                    QLog.d(TAG, "Trying %s again after: %s", command.getName(), e.getMessage());
                    continue;
                }
                command.handleFailure(e);
                return false;
            }
        }
    }

    private void removeOngoing(String name) {
        synchronized (ongoing) {
            Integer count = ongoing.get(name);
            if (count == null || count <= 1) ongoing.remove(name);
            else ongoing.put(name, count - 1);
        }
    }
}
