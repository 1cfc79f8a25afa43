/*
 * Sets a view to a chosen visibility, GONE by default, when a view Animation or an Animator
 * finishes. The view is held through a WeakReference so the listener does not keep it in memory,
 * and a view that has been collected is skipped. Subclasses override onStart and onEnd, and onEnd
 * runs after the visibility change.
 */
package com.belsatro.sdk.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class AnimationEndListener implements Animation.AnimationListener, Animator.AnimatorListener {

    private final WeakReference<View> weakView;
    private int endState = View.GONE;

    public AnimationEndListener(View view) {
        weakView = new WeakReference<>(view);
    }

    public AnimationEndListener(View view, int endState) {
        weakView = new WeakReference<>(view);
        this.endState = endState;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        onStart();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        View view = weakView.get();
        if(view != null) {
            view.setVisibility(endState);
        }
        onEnd();
    }

    /**
     * Animator.cancel() also calls onAnimationEnd, so a cancelled animator still applies the end
     * state.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        onStart();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View view = weakView.get();
        if(view != null) {
            view.setVisibility(endState);
        }
        onEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void onStart() {
    }

    public void onEnd() {
    }
}
