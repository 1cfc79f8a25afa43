package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.studio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Base class that your splash screen fragment extends in order to interact with the splash activity.
 */
public abstract class AbstractSplashFragment extends BelsatroContentFragment {

    /**
     * Defaults to false, so the splash navigates automatically unless a subclass sets the
     * override.
     */
    private boolean isSplashOverride = false;

    public AbstractSplashFragment(){
        super();
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle parameters) {
        // Called by the Belsatro studio activity. So it is final here.
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_studio_splash_fragment;
    }

    /**
     * Called when the splash activity has been created. call setSplashOverride(true)
     * to prevent Belsatro from automatically navigating to the main screen.
     */
    @CallSuper
    public void onSplashActivityCreate(@NonNull final SplashActivity splashActivity){

    }

    /**
     * Called when splash and configurations has been loaded. You can add your own splash tasks
     * here with addSplashTask
     */
    @CallSuper
    public void onAppDataLoaded(@NonNull final BelsatroAppData appData){

    }

    /**
     * Calls this method to inform the Belsatro splash activity that this fragment is ready and the navigation
     * to the main screen should be performed.
     *
     * onAppDataLoaded should call it if splash is overridden.
     */
    @CallSuper
    public void continueSplashReady(){
        // Cleared before scheduling so that isSplashNavigationOverridden reports false once the
        // ready signal is sent.
        setSplashOverride(false);

        final FragmentActivity activity = getActivity();
        // Does nothing when the fragment is detached (getActivity returns null) or hosted by
        // another activity, so no ready signal is sent then.
        if (activity instanceof SplashActivity) {
            final SplashActivity splashActivity = (SplashActivity) activity;
            splashActivity.scheduleSplashReady();
        }
    }

    /**
     * Called by the Belsatro activity after the layout has been created. It is recommended to
     * use the onSplashActivityCreate for up/down calls to the activity
     */
    @Override
    @CallSuper
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle parameters) {
    }

    /**
     * Minimum time the splash screen is visible.
     */
    public long getSplashDuration(){
        // Subclasses override this to keep the splash visible longer.
        return 600;
    }

    /**
     * Can be used to customize the start top up stack the splash screen shows after loading.
     *
     * @param context Context required for getting stuff like package name
     * @return List of intents navigating to the high level navigation
     */
    @NonNull
    public List<Intent> getSplashNavigationTopStack(@NonNull final Context context) {
        // Returns a new empty list on each call, so the caller may add to it without affecting
        // later calls.
        return new ArrayList<>();
    }

    /**
     * Override if you require custom behavior after the splash screen is ready and consent errors are handled.
     * @return true if handled by the implementer
     */
    public boolean handleConsentTask(@Nullable final Runnable task){
        // Returning false means the task was not handled here.
        return false;
    }

    /**
     * Adds a task to be resolved before the Splash screen hides
     *
     * @param task Task to be resolved
     * @param taskName task name
     */
    public final void addSplashTask(@Nullable final Future<Boolean> task, @Nullable final String taskName){
        // A null task is ignored silently.
        if(task == null) return;

        final FragmentActivity activity = getActivity();
        // The task is dropped without notice if the fragment is not currently attached to a
        // SplashActivity.
        if(activity instanceof SplashActivity){
            final SplashActivity splashActivity = (SplashActivity) activity;
            splashActivity.addSplashTask(task, taskName);
        }
    }

    /**
     * Set to true to prevent automatic navigation from the splash screen to the main screen.
     */
    public void setSplashOverride(boolean override){
        this.isSplashOverride = override;
    }

    /**
     * If the splash activity is overridden for this application.
     * @return true if the splash navigation is overridden
     */
    public boolean isSplashNavigationOverridden() {
        return isSplashOverride;
    }
}
