package com.belsatro.sdk;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One load of SDK data, as the BelsatroSDK loaders build it:
 * <pre>
 * BelsatroSDK.getArticle(key)
 *         .setUpdateInterval(TimeUnit.HOURS.toMillis(8))
 *         .onLoadingStarted(() -> showSpinner())
 *         .onData(article -> show(article))
 *         .onError((code, message) -> showError(code))
 *         .load();
 * </pre>
 * {@link #load()} reads the stored copy from Realm. When it is there and was fetched less than the
 * update interval ago, it is delivered and nothing more happens. Otherwise (no stored copy, an old
 * one, or an interval of 0) the loading-started listener runs, the data is fetched from the backend
 * and the stored copy is read and delivered again once the fetch has finished. If the fetch fails,
 * an ordinary load falls back on the old stored copy; a forced one (interval 0) or one without a
 * stored copy reports the error, or delivers what is stored (maybe null) when no error listener is
 * set. So each load ends in exactly one onData or onError call. Every listener runs on the UI
 * thread; the data delivered is a detached copy.
 * <p>
 * Fetch times are kept for the running process only, so data stored by an earlier run is fetched
 * again on its first load (and still used if that fetch fails). Loads of the same data that
 * overlap share one fetch.
 *
 * @param <T> the data delivered
 */
public class BelsatroSdkHelper<T> {

    private static final String TAG = "C-SdkHelper";

    /**
     * The update interval of a load that does not set one.
     */
    static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(1);

    public interface OnDataListener<T> {
        void onData(@Nullable T data);
    }

    public interface OnErrorListener {
        void onError(int errorCode, @Nullable String message);
    }

    public interface OnLoadingStarted {
        void onLoadingStarted();
    }

    /**
     * How a loader fetches its data from the backend and stores it: it calls done once, from any
     * thread, when the fetch has finished.
     */
    interface Fetcher {
        void fetch(FetchListener done);
    }

    interface FetchListener {
        /**
         * @param errorCode the server's status code of a failed fetch, -1 when there is none
         */
        void onFetched(boolean success, int errorCode);
    }

    /**
     * When this process last fetched each data, by id. Read and written on the UI thread only.
     */
    private static final Map<String, Long> lastFetchTimes = new HashMap<>();

    /**
     * The fetches in progress, by id, with the loads waiting for each. UI thread only.
     */
    private static final Map<String, List<FetchListener>> ongoingFetches = new HashMap<>();

    private final String id;
    private final BelsatroRealmHelper.BelsatroTransaction<T> reader;
    @Nullable
    private final Fetcher fetcher;

    private long updateInterval = DEFAULT_UPDATE_INTERVAL;
    private OnDataListener<T> dataListener;
    private OnErrorListener errorListener;
    private OnLoadingStarted loadingStartedListener;

    /**
     * @param id      names the data, e.g. "article/KEY": loads with the same id share fetch times
     *                and fetches
     * @param reader  reads the stored data on the realm thread and returns a detached copy, or null
     * @param fetcher fetches and stores the data; null when it cannot be fetched, and then the
     *                stored data is all that is delivered
     */
    BelsatroSdkHelper(String id, BelsatroRealmHelper.BelsatroTransaction<T> reader, @Nullable Fetcher fetcher) {
        this.id = id;
        this.reader = reader;
        this.fetcher = fetcher;
    }

    /**
     * Clears the fetch times of every id that starts with the prefix, so their next loads fetch.
     */
    static void resetFetchTimes(String idPrefix) {
        BelsatroWorkService.runOnUiThread(() -> lastFetchTimes.keySet().removeIf(id -> id.startsWith(idPrefix)));
    }

    /**
     * Stored data fetched less than this many ms ago is delivered without fetching; 0 always
     * fetches.
     */
    public BelsatroSdkHelper<T> setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        return this;
    }

    public BelsatroSdkHelper<T> onData(OnDataListener<T> listener) {
        this.dataListener = listener;
        return this;
    }

    public BelsatroSdkHelper<T> onError(OnErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /**
     * Runs just before a fetch from the backend starts; not at all when the stored data is used.
     */
    public BelsatroSdkHelper<T> onLoadingStarted(OnLoadingStarted listener) {
        this.loadingStartedListener = listener;
        return this;
    }

    /**
     * The stored data now, read and returned on the calling thread, without fetching; null when
     * none is stored. Must not be called from inside database work.
     */
    @Nullable
    public T getData() {
        return BelsatroRealmHelper.read(reader).runTransactionSync();
    }

    public void load() {
        BelsatroRealmHelper.read(reader)
                .onResult(this::onStoredData)
                .runTransactionAsync();
    }

    private void onStoredData(@Nullable T stored) {
        if (fetcher == null || !shouldFetch(stored)) {
            deliverData(stored);
            return;
        }

        if (loadingStartedListener != null) loadingStartedListener.onLoadingStarted();

        fetch((success, errorCode) -> {
            if (success) {
                BelsatroRealmHelper.read(reader)
                        .onResult(this::deliverData)
                        .runTransactionAsync();
            } else if (stored != null && updateInterval > 0) {
                QLog.d(TAG, "Fetch of %s failed (%d): stored copy used", id, errorCode);
                deliverData(stored);
            } else if (errorListener != null) {
                errorListener.onError(errorCode, "Could not load " + id);
            } else {
                deliverData(stored);
            }
        });
    }

    private boolean shouldFetch(@Nullable T stored) {
        if (stored == null || updateInterval <= 0) return true;

        Long last = lastFetchTimes.get(id);
        return last == null || BelsatroUtil.time().shouldUpdate(last, updateInterval);
    }

    /**
     * Starts the fetch, or joins the one already running for the same id. done runs on the UI
     * thread.
     */
    private void fetch(FetchListener done) {
        List<FetchListener> waiting = ongoingFetches.get(id);
        if (waiting != null) {
            waiting.add(done);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(done);
        ongoingFetches.put(id, waiting);

        QLog.d(TAG, "Fetching %s", id);
        fetcher.fetch((success, errorCode) -> BelsatroWorkService.runOnUiThread(() -> {
            if (success) lastFetchTimes.put(id, BelsatroUtil.time().getMsNow());
            List<FetchListener> listeners = ongoingFetches.remove(id);
            if (listeners == null) return;
            for (FetchListener listener : listeners) {
                listener.onFetched(success, errorCode);
            }
        }));
    }

    private void deliverData(@Nullable T data) {
        if (dataListener != null) dataListener.onData(data);
    }
}
