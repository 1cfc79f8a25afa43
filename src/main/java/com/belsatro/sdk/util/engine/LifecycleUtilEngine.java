package com.belsatro.sdk.util.engine;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Adds and removes lifecycle observers for callers that hold only a Context or a nullable owner. A
 * true result means only that an owner was reached, not that the listener was newly added or had
 * been registered before.
 */
public class LifecycleUtilEngine {

    /**
     * Active l’observation du cycle de vie d’un contexte si celui-ci implémente {@link LifecycleOwner}.
     * <p>
     * Si le contexte est une instance de {@link LifecycleOwner},
     * le {@code listener} est ajouté à son {@link androidx.lifecycle.Lifecycle} afin de recevoir les callbacks
     * {@link androidx.lifecycle.OnLifecycleEvent}.
     *
     * @return {@code true} si le lifecycle a été observé,
     * {@code false} si le contexte ne fournit pas de lifecycle.
     */
    public boolean startContextLifecycleObserving(@NonNull Context context, @NonNull LifecycleObserver listener) {
        // Only Contexts that implement LifecycleOwner, such as an androidx ComponentActivity, are
        // observed. An application context returns false.
        if (context instanceof LifecycleOwner) {
            final LifecycleOwner lifecycleOwner = (LifecycleOwner) context;
            lifecycleOwner.getLifecycle().addObserver(listener);
            return true;
        }
        return false;
    }

    /**
     * Active l’observation du cycle de vie du {@code lifecycleOwner} s’il n’est pas null.
     * <p>
     * Le {@code listener} est ajouté à son {@link androidx.lifecycle.Lifecycle} afin de recevoir les callbacks
     * {@link androidx.lifecycle.OnLifecycleEvent}.
     *
     * @return {@code true} si le lifecycle a été observé,
     * {@code false} si {@code lifecycleOwner} est null.
     */
    public boolean startLifecycleObserving(@Nullable LifecycleOwner lifecycleOwner, @NonNull LifecycleObserver listener) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(listener);
            return true;
        }
        return false;
    }

    /**
     * Désactive l’observation du cycle de vie d’un contexte si celui-ci implémente {@link LifecycleOwner}.
     * <p>
     * Si le contexte est une instance de {@link LifecycleOwner},
     * le {@code listener} est retiré de son {@link androidx.lifecycle.Lifecycle}.
     *
     * @return {@code true} si l’observation a été arrêtée,
     * {@code false} si le contexte ne fournit pas de lifecycle.
     */
    public boolean stopContextLifecycleObserving(@NonNull Context context, @NonNull LifecycleObserver listener) {
        // Stop with the same context or owner used to start, because removal affects only that
        // owner's Lifecycle.
        if (context instanceof LifecycleOwner) {
            final LifecycleOwner lifecycleOwner = (LifecycleOwner) context;
            lifecycleOwner.getLifecycle().removeObserver(listener);
            return true;
        }
        return false;
    }

    /**
     * Désactive l’observation du cycle de vie du {@code lifecycleOwner} s’il n’est pas null.
     * <p>
     * Le {@code listener} est retiré de son {@link androidx.lifecycle.Lifecycle}.
     *
     * @return {@code true} si l’observation a été arrêtée,
     * {@code false} si {@code lifecycleOwner} est null.
     */
    public boolean stopLifecycleObserving(@Nullable LifecycleOwner lifecycleOwner, @NonNull LifecycleObserver listener) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(listener);
            return true;
        }
        return false;
    }

}
