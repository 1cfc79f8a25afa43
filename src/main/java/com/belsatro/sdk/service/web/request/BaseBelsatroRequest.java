package com.belsatro.sdk.service.web.request;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A request to the Belsatro backend, run by {@link OkWeb} with {@link #runRequest()}. Subclasses
 * set the url, method and body in {@link #setupRequest(Request.Builder)} and read the answer in
 * handleSuccessResult / handleErrorResult (on OkWeb's worker thread).
 * <p>
 * The request carries:
 * <ul>
 * <li>the app's User-Agent;</li>
 * <li>while auth is enabled ({@link #setAuthEnabled(boolean)}, off by default) and a user is
 * logged in, the auth headers of {@link BelsatroValues.BelsatroApiHeader}: the user key, the
 * access token and the app key as brand;</li>
 * <li>with {@link #setDeviceTokenUsed(boolean)}, the device token: a JWT signed with the
 * device secret, holding the device id.</li>
 * </ul>
 * These are set before setupRequest, which may change them.
 * <p>
 * When the server answers 401 with error_code {@value #CODE_ACCESS_TOKEN_EXPIRED}, the access
 * token is renewed (BelsatroSettings.user().checkAccessToken()) and the request is sent once more
 * with the new token. When no answer comes, or the server is unavailable (502, 503, 504), the
 * request is sent again, at most {@value #MAX_RETRIES} more times (BelsatroUtil.api()
 * .shouldTryAgain).
 * <p>
 * The listeners run on the UI thread after the request is handled: the success or the error
 * listener, then the after-request listener.
 */
public abstract class BaseBelsatroRequest<S, E> extends OkCommand<S, E> {

    /**
     * Header of the device token (see {@link #setDeviceTokenUsed(boolean)}).
     */
    private static final String DEVICE_TOKEN = "belsatro-device-token";

    /**
     * The error_code that comes with status 401 when the access token has expired.
     */
    private static final int CODE_ACCESS_TOKEN_EXPIRED = 440;

    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * How long a request waits for a renewed access token.
     */
    private static final long TOKEN_REFRESH_WAIT_MS = 10_000;

    protected final BelsatroEventService eventDispatcher = BelsatroEventService.getInstance();

    /**
     * The same event service as {@link #eventDispatcher}.
     */
    protected final BelsatroEventService es = eventDispatcher;

    private boolean authEnabled = false;
    private boolean deviceTokenUsed = false;
    private boolean tokenRefreshTried = false;

    private Runnable onSuccessListener;
    private BelsatroResultListener<Integer> onErrorListener;
    private BelsatroResultListener<Boolean> onAfterRequestListener;

    /**
     * The request is named after its class.
     */
    public BaseBelsatroRequest(ResponseHandler<S> successHandler, ResponseHandler<E> errorHandler) {
        super(successHandler, errorHandler);
    }

    /**
     * @param name requests of the same name count as the same request (see
     *             setShouldSkipIfAlreadyOngoing); build it with RequestNameBuilder
     */
    public BaseBelsatroRequest(String name, ResponseHandler<S> successHandler, ResponseHandler<E> errorHandler) {
        super(name, successHandler, errorHandler);
    }

    /**
     * Sets the url, the method with its body and any other header.
     */
    public abstract void setupRequest(Request.Builder builder);

    public void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    public void setDeviceTokenUsed(boolean deviceTokenUsed) {
        this.deviceTokenUsed = deviceTokenUsed;
    }

    /**
     * Runs on the UI thread after a success, before the after-request listener.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseBelsatroRequest<S, E>> T setOnSuccessListener(@Nullable Runnable listener) {
        this.onSuccessListener = listener;
        return (T) this;
    }

    /**
     * Gets the status code of a failed request ({@link OkCommand#NO_RESPONSE} when no response
     * came), on the UI thread, before the after-request listener.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseBelsatroRequest<S, E>> T setOnErrorListener(@Nullable BelsatroResultListener<Integer> listener) {
        this.onErrorListener = listener;
        return (T) this;
    }

    /**
     * Gets whether the request succeeded, on the UI thread, once the request is done.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseBelsatroRequest<S, E>> T setOnAfterRequestListener(@Nullable BelsatroResultListener<Boolean> listener) {
        this.onAfterRequestListener = listener;
        return (T) this;
    }

    @Override
    public void runRequest() {
        OkWeb.getInstance().runCommand(this);
    }

    @Override
    public Request makeRequest() {
        Request.Builder builder = new Request.Builder();
        setHeader(builder, "User-Agent", BelsatroSettings.config().getUserAgent());

        if (authEnabled && BelsatroSettings.user().isLoggedIn()) {
            setHeader(builder, BelsatroValues.BelsatroApiHeader.USER, BelsatroSettings.user().getMyUserKey());
            setHeader(builder, BelsatroValues.BelsatroApiHeader.PASSWORD, BelsatroSettings.user().getAccessToken());
            setHeader(builder, BelsatroValues.BelsatroApiHeader.BRAND, BelsatroSDK.getAppKey());
        }
        if (deviceTokenUsed) {
            setHeader(builder, DEVICE_TOKEN, makeDeviceToken());
        }

        setupRequest(builder);
        return builder.build();
    }

    private static void setHeader(Request.Builder builder, String name, @Nullable String value) {
        if (!CTextUtils.isEmpty(value)) {
            builder.header(name, value);
        }
    }

    /**
     * The same token for as long as the device keeps its secret and id.
     */
    private String makeDeviceToken() {
        JwtTokenHelper jwt = new JwtTokenHelper(BelsatroSettings.user().getDeviceSecret());
        jwt.editHeader("alg", "HS256");
        jwt.editHeader("typ", "JWT");
        jwt.editPayload("device_id", BelsatroSettings.config().getDeviceID());
        jwt.editPayload("platform", "android");
        return jwt.getToken();
    }

    @Override
    protected boolean shouldTryAgain(int statusCode, @Nullable Response response) {
        if (statusCode == 401 && authEnabled && !tokenRefreshTried && isAccessTokenExpired(response)) {
            tokenRefreshTried = true;
            return refreshAccessToken();
        }
        if (statusCode == NO_RESPONSE || statusCode == 502 || statusCode == 503 || statusCode == 504) {
            return BelsatroUtil.api().shouldTryAgain(hashCode(), MAX_RETRIES) && sleep(RETRY_DELAY_MS);
        }
        return false;
    }

    private boolean isAccessTokenExpired(@Nullable Response response) {
        if (response == null) return false;
        try {
            String body = response.peekBody(64 * 1024).string();
            for (ErrorData error : ErrorData.readErrors(new JsonReader(new StringReader(body)))) {
                if (error.getCode() == CODE_ACCESS_TOKEN_EXPIRED) return true;
            }
        } catch (IOException e) {
            w(e, "Unable to read the 401 response");
        }
        return false;
    }

    /**
     * Starts the renewal and waits for the new token. False when no new token came in time, or
     * the user was logged out because the session could not be renewed.
     */
    private boolean refreshAccessToken() {
        final String oldToken = BelsatroSettings.user().getAccessToken();
        d("Access token expired: renewing");
        BelsatroSettings.user().checkAccessToken();

        final long end = System.currentTimeMillis() + TOKEN_REFRESH_WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (!BelsatroSettings.user().isLoggedIn()) return false;
            String token = BelsatroSettings.user().getAccessToken();
            if (token != null && !token.equals(oldToken)) return true;
            if (!sleep(100)) return false;
        }
        w("No renewed access token after %d ms", TOKEN_REFRESH_WAIT_MS);
        return false;
    }

    /**
     * False when interrupted.
     */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    protected boolean handleResponse(Response response) {
        final boolean success = super.handleResponse(response);
        if (success) {
            notifySuccess();
        } else {
            notifyError(response.code());
        }
        return success;
    }

    @Override
    protected void handleFailure(Exception e) {
        super.handleFailure(e);
        notifyError(NO_RESPONSE);
    }

    @Override
    protected void finish(boolean success) {
        super.finish(success);
        final BelsatroResultListener<Boolean> listener = onAfterRequestListener;
        if (listener != null) {
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(success));
        }
    }

    private void notifySuccess() {
        final Runnable listener = onSuccessListener;
        if (listener != null) {
            BelsatroWorkService.runOnUiThread(listener);
        }
    }

    private void notifyError(int statusCode) {
        final BelsatroResultListener<Integer> listener = onErrorListener;
        if (listener != null) {
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(statusCode));
        }
    }
}
