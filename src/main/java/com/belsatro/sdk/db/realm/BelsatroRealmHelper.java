package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.BelsatroWorkService;

import io.realm.Realm;

/**
 * Builds one piece of database work and runs it on {@link BelsatroRealm}'s thread against its
 * Realm:
 * <pre>
 * BelsatroRealmHelper.read(realm -> query(realm))
 *         .onResult(result -> show(result))
 *         .runTransactionAsync();
 * </pre>
 * {@link #read} runs the work as it is; {@link #transaction} wraps it in a write transaction
 * (begin, then commit, or cancel when the work throws). The work gets the realm thread's Realm and
 * what it returns is handed over as it is: a managed object stays managed, so work whose result
 * is used later returns a detached copy (realm.copyFromRealm).
 * <p>
 * Every listener runs on the UI thread, posted there after the work has finished: the
 * {@link #onSuccess} and {@link #onAfterTransaction} listeners first, then {@link #onResult}.
 * The result listener runs only when the work did not throw.
 *
 * @param <Data> what the work returns; Void for work that returns nothing
 */
public class BelsatroRealmHelper<Data> {

    /**
     * Work that returns a value. It extends {@link BelsatroVoidTransaction}, so a lambda that fits
     * both, such as {@code realm -> realm.copyToRealmOrUpdate(data)}, picks this one and keeps its
     * value.
     */
    public interface BelsatroTransaction<T> extends BelsatroVoidTransaction {
        T execute(Realm realm);

        @Override
        default void run(Realm realm) {
            execute(realm);
        }
    }

    /**
     * Work that returns nothing, e.g. {@code realm -> { realm.copyToRealmOrUpdate(data); }}.
     */
    public interface BelsatroVoidTransaction {
        void run(Realm realm);
    }

    /**
     * Receives what the work returned, on the UI thread.
     */
    public interface TransactionResultListener<T> {
        void onTransactionResult(T result);
    }

    /**
     * Called on the UI thread once the work has finished: success is false when it threw (a write
     * transaction is then cancelled).
     */
    public interface OnAfterTransactionListener {
        void onAfterTransaction(boolean success);
    }

    private final BelsatroTransaction<Data> work;
    private final boolean write;

    private TransactionResultListener<Data> resultListener;
    private Runnable successListener;
    private OnAfterTransactionListener afterTransactionListener;
    /** Set by runTransactionAsync: the result listener is then posted here, not by BelsatroRealm.getData. */
    private boolean async;

    private BelsatroRealmHelper(BelsatroTransaction<Data> work, boolean write) {
        this.work = work;
        this.write = write;
    }

    /** Work that only reads; it runs outside a write transaction. */
    public static <T> BelsatroRealmHelper<T> read(BelsatroTransaction<T> transaction) {
        return new BelsatroRealmHelper<>(transaction, false);
    }

    public static BelsatroRealmHelper<Void> read(BelsatroVoidTransaction transaction) {
        return new BelsatroRealmHelper<>(asTransaction(transaction), false);
    }

    /** Work that writes; it runs inside one write transaction. */
    public static <T> BelsatroRealmHelper<T> transaction(BelsatroTransaction<T> transaction) {
        return new BelsatroRealmHelper<>(transaction, true);
    }

    public static BelsatroRealmHelper<Void> transaction(BelsatroVoidTransaction transaction) {
        return new BelsatroRealmHelper<>(asTransaction(transaction), true);
    }

    private static BelsatroTransaction<Void> asTransaction(BelsatroVoidTransaction transaction) {
        return realm -> {
            transaction.run(realm);
            return null;
        };
    }

    public BelsatroRealmHelper<Data> onResult(TransactionResultListener<Data> listener) {
        this.resultListener = listener;
        return this;
    }

    /** Called on the UI thread when the work finished without throwing. */
    public BelsatroRealmHelper<Data> onSuccess(Runnable listener) {
        this.successListener = listener;
        return this;
    }

    public BelsatroRealmHelper<Data> onAfterTransaction(OnAfterTransactionListener listener) {
        this.afterTransactionListener = listener;
        return this;
    }

    /**
     * Queues the work on the realm thread and returns at once; failures are only logged.
     */
    public void runTransactionAsync() {
        async = true;
        BelsatroRealm.postTransaction(this);
    }

    /**
     * Runs the work on the realm thread and waits for it. Returns its result, or null when it
     * threw. Must not be called from inside other work (BelsatroRealm throws).
     */
    public Data runTransactionSync() {
        async = false;
        return BelsatroRealm.getData(this);
    }

    /**
     * Same as {@link #runTransactionSync()}: runs the work, waits and returns its result.
     */
    public Data getData() {
        return runTransactionSync();
    }

    TransactionResultListener<Data> getResultListener() {
        return resultListener;
    }

    /**
     * Runs on the realm thread. An exception from the work is rethrown after the write
     * transaction is cancelled, so BelsatroRealm logs it and gives no result.
     */
    Data executeTransactions(Realm realm) {
        final Data data;
        try {
            if (write) realm.beginTransaction();
            data = work.execute(realm);
            if (write) realm.commitTransaction();
        } catch (RuntimeException | Error e) {
            if (realm.isInTransaction()) realm.cancelTransaction();
            notifyAfterTransaction(false);
            throw e;
        }
        notifyAfterTransaction(true);

        final TransactionResultListener<Data> listener = resultListener;
        if (async && listener != null) BelsatroWorkService.runOnUiThread(() -> listener.onTransactionResult(data));
        return data;
    }

    private void notifyAfterTransaction(boolean success) {
        final Runnable onSuccess = successListener;
        final OnAfterTransactionListener onAfter = afterTransactionListener;
        if (success && onSuccess != null) BelsatroWorkService.runOnUiThread(onSuccess);
        if (onAfter != null) BelsatroWorkService.runOnUiThread(() -> onAfter.onAfterTransaction(success));
    }
}
