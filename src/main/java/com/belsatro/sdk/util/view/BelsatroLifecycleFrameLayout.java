package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A FrameLayout with its own lifecycle ({@link ViewLifecycle}): it is resumed while the view is attached
 * to a window and its host is resumed, paused and stopped while either is not, and destroyed with
 * its host. Subclasses override the DefaultLifecycleObserver callbacks (onPause, onResume …) and
 * bind lifecycle-aware work to {@link #getLifecycleOwner()}.
 */
public class BelsatroLifecycleFrameLayout extends FrameLayout implements DefaultLifecycleObserver {

    private final ViewLifecycle lifecycle;
    private boolean destroying = false;

    public BelsatroLifecycleFrameLayout(Context context) {
        super(context);
        lifecycle = ViewLifecycle.attach(this);
        lifecycle.getLifecycle().addObserver(this);
    }

    public BelsatroLifecycleFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        lifecycle = ViewLifecycle.attach(this);
        lifecycle.getLifecycle().addObserver(this);
    }

    public BelsatroLifecycleFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lifecycle = ViewLifecycle.attach(this);
        lifecycle.getLifecycle().addObserver(this);
    }

    /**
     * The lifecycle of this view; never null.
     */
    public LifecycleOwner getLifecycleOwner() {
        return lifecycle;
    }

    /**
     * Ends this view's lifecycle now (observers get their remaining onPause, onStop and
     * onDestroy), then runs onDestroy when it is not null. Subclasses override it to release what
     * they hold; the view calls it itself, with null, when its host is destroyed.
     */
    public void setOnDestroy(@Nullable Runnable onDestroy) {
        destroying = true;
        lifecycle.destroy();
        if (onDestroy != null) onDestroy.run();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (!destroying) setOnDestroy(null);
    }
}
