package com.belsatro.sdk.util.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.belsatro.sdk.R;

/**
 * The lifecycle of one view, as a {@link LifecycleOwner} that the view's code observes.
 * <p>
 * It follows the view's host (the lifecycle owner of the view tree, else the view's context when
 * that is a LifecycleOwner): while the view is attached to a window it is in the host's state
 * (RESUMED when the view has no host). Detached from its window it drops to CREATED, so observers
 * get onPause and onStop, and attaching again brings it back to the host's state. It is DESTROYED
 * with its host or by {@link #destroy()}, and a destroyed lifecycle stays destroyed.
 * <p>
 * {@link #detach()} lets the lifecycle keep running while the view is off its window: it then
 * follows only the host.
 */
public final class ViewLifecycle implements LifecycleOwner {

    private final View view;
    private final LifecycleRegistry registry;
    @Nullable
    private LifecycleOwner host;
    private boolean attached;
    private boolean followsWindow = true;

    private final LifecycleEventObserver hostObserver = (source, event) -> update();

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(@NonNull View v) {
            attached = true;
            LifecycleOwner treeOwner = ViewTreeLifecycleOwner.get(v);
            setHost(treeOwner != null ? treeOwner : findContextOwner(v.getContext()));
            update();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull View v) {
            attached = false;
            update();
        }
    };

    private ViewLifecycle(View view) {
        this.view = view;
        registry = new LifecycleRegistry(this);
        registry.setCurrentState(Lifecycle.State.CREATED);
        attached = view.isAttachedToWindow();
        LifecycleOwner treeOwner = ViewTreeLifecycleOwner.get(view);
        setHost(treeOwner != null ? treeOwner : findContextOwner(view.getContext()));
        view.addOnAttachStateChangeListener(attachListener);
        update();
    }

    /**
     * The lifecycle of the view: made on the first call (and kept on the view), the same one after.
     */
    @NonNull
    public static ViewLifecycle attach(@NonNull View view) {
        Object tag = view.getTag(R.id.belsatro_view_lifecycle);
        if (tag instanceof ViewLifecycle) return (ViewLifecycle) tag;
        ViewLifecycle lifecycle = new ViewLifecycle(view);
        view.setTag(R.id.belsatro_view_lifecycle, lifecycle);
        return lifecycle;
    }

    /**
     * From now on the lifecycle no longer drops to CREATED when the view leaves its window; it
     * follows only its host.
     */
    public ViewLifecycle detach() {
        followsWindow = false;
        update();
        return this;
    }

    /**
     * Ends the lifecycle for good: observers get their remaining onPause, onStop and onDestroy
     * calls. Does nothing when it has already ended.
     */
    public void destroy() {
        if (registry.getCurrentState() == Lifecycle.State.DESTROYED) return;
        setHost(null);
        view.removeOnAttachStateChangeListener(attachListener);
        registry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    private void setHost(@Nullable LifecycleOwner newHost) {
        if (newHost == host) return;
        if (host != null) host.getLifecycle().removeObserver(hostObserver);
        host = newHost;
        // Adding the observer replays the host's events up to its current state through update.
        if (host != null) host.getLifecycle().addObserver(hostObserver);
    }

    private void update() {
        if (registry.getCurrentState() == Lifecycle.State.DESTROYED) return;
        Lifecycle.State target = host != null ? host.getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
        if (target == Lifecycle.State.DESTROYED) {
            destroy();
            return;
        }
        if (target == Lifecycle.State.INITIALIZED || (followsWindow && !attached)) {
            target = Lifecycle.State.CREATED;
        }
        registry.setCurrentState(target);
    }

    @Nullable
    private static LifecycleOwner findContextOwner(Context context) {
        while (context != null) {
            if (context instanceof LifecycleOwner) return (LifecycleOwner) context;
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
