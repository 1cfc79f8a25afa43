package com.belsatro.sdk.service.web.ok;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP call run by {@link OkWeb}. The command builds its request ({@link #makeRequest()}); the
 * response goes through the success handler (2xx) or the error handler (any other code) and the
 * read result is handed to {@link #handleSuccessResult} or {@link #handleErrorResult}.
 * <p>
 * Order of the calls, all on OkWeb's worker thread: onBeforeRequest, then per answer either
 * handleSuccessResult and onSuccess, or handleErrorResult and onError, then
 * onAfterRequest(success). When no answer came at all (network error, a request that could not
 * be built) only onError(-1, null) and onAfterRequest(false) run.
 *
 * @param <S> what the success handler reads from a response
 * @param <E> what the error handler reads from a response
 */
public abstract class OkCommand<S, E> {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The status code given to onError when no response came.
     */
    public static final int NO_RESPONSE = -1;

    /**
     * Reads what a command is handed from a response. The response is closed after the command
     * has handled it, so a result that reads the body (a reader, a stream) is only valid until
     * then.
     */
    public interface ResponseHandler<T> {
        @Nullable
        T handleResponse(Response response) throws IOException;
    }

    protected final String TAG = "C-" + getClass().getSimpleName();

    private final String name;
    private final ResponseHandler<S> successHandler;
    private final ResponseHandler<E> errorHandler;
    private boolean shouldSkipIfAlreadyOngoing = false;

    /**
     * The command is named after its class.
     */
    public OkCommand(ResponseHandler<S> successHandler, ResponseHandler<E> errorHandler) {
        this(null, successHandler, errorHandler);
    }

    /**
     * Commands with the same name count as the same request (see
     * {@link #setShouldSkipIfAlreadyOngoing(boolean)}); a null name is replaced by the class name.
     */
    public OkCommand(@Nullable String name, ResponseHandler<S> successHandler, ResponseHandler<E> errorHandler) {
        this.name = name != null ? name : getClass().getSimpleName();
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
    }

    public String getName() {
        return name;
    }

    public boolean shouldSkipIfAlreadyOngoing() {
        return shouldSkipIfAlreadyOngoing;
    }

    /**
     * With true, {@link OkWeb} drops this command when a command of the same name is still
     * running; the dropped command gets no callbacks.
     */
    public void setShouldSkipIfAlreadyOngoing(boolean shouldSkipIfAlreadyOngoing) {
        this.shouldSkipIfAlreadyOngoing = shouldSkipIfAlreadyOngoing;
    }

    /**
     * Builds the request; called again for each retry.
     */
    public abstract Request makeRequest();

    /**
     * Starts the command, normally with {@code OkWeb.getInstance().runCommand(this)}.
     */
    public abstract void runRequest();

    public abstract void handleSuccessResult(int statusCode, @Nullable S result);

    public abstract void handleErrorResult(int statusCode, @Nullable E error);

    public void onBeforeRequest() {
    }

    public void onSuccess(int statusCode, Response response) {
    }

    /**
     * @param response null, with statusCode {@link #NO_RESPONSE}, when no response came
     */
    public void onError(int statusCode, @Nullable Response response) {
    }

    public void onAfterRequest(boolean wasSuccess) {
    }

    /**
     * Asked by OkWeb after a failed try, before anything is handed on: true sends the request
     * again. The response is null, with statusCode {@link #NO_RESPONSE}, when no response came.
     * Never, by default.
     */
    protected boolean shouldTryAgain(int statusCode, @Nullable Response response) {
        return false;
    }

    /**
     * Hands a response to the handler for its code. A success whose body cannot be read (the
     * handler or handleSuccessResult throws) counts as an error. Returns whether it was a success.
     */
    protected boolean handleResponse(Response response) {
        final int code = response.code();
        if (response.isSuccessful()) {
            try {
                handleSuccessResult(code, successHandler.handleResponse(response));
            } catch (IOException | RuntimeException e) {
                w(e, "Problem handling the response[%d] of %s", code, name);
                onError(code, response);
                return false;
            }
            onSuccess(code, response);
            return true;
        }

        E error = null;
        try {
            error = errorHandler.handleResponse(response);
        } catch (IOException | RuntimeException e) {
            w(e, "Unable to read the error response[%d] of %s", code, name);
        }
        try {
            handleErrorResult(code, error);
        } catch (RuntimeException e) {
            w(e, "Problem handling the error response[%d] of %s", code, name);
        }
        onError(code, response);
        return false;
    }

    /**
     * No response came: the call failed or the request could not be built.
     */
    protected void handleFailure(Exception e) {
        w(e, "No response for %s", name);
        onError(NO_RESPONSE, null);
    }

    /**
     * Ends the command; called once, after everything else.
     */
    protected void finish(boolean success) {
        onAfterRequest(success);
    }

    // ---- logging ----

    protected void d(String message, Object... args) {
        QLog.d(TAG, message, args);
    }

    protected void w(String message, Object... args) {
        QLog.w(TAG, message, args);
    }

    protected void w(Throwable throwable, String message, Object... args) {
        QLog.w(throwable, TAG, message, args);
    }
}
