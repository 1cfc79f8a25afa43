/*
 * Base view for displays that refresh on a timer: startTimer posts a runnable on the main-thread
 * Handler that calls the subclass's onUpdate and then reschedules itself every updateInterval
 * milliseconds while isRunning stays true. cancelTimer clears the flag, runs one final onUpdate
 * and removes any pending tick. The lifecycle callbacks stop the ticks on pause and restart them
 * on resume only if they were running.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

public abstract class AbstractTimeTickView extends BelsatroLifecycleFrameLayout {

    private static final String TAG = "C-A-CountDownView";
    /**
     * Tick intervals in milliseconds for postDelayed: the longer one without seconds, the shorter
     * one with seconds.
     */
    private static final long UPDATE_MINUTES = 1300, UPDATE_SECONDS = 100;
    protected boolean isRunning = false, startOnResume = false, isShowingSeconds = false;;
    private final Handler handler = new Handler();
    private long updateInterval = UPDATE_MINUTES;

    public AbstractTimeTickView(Context context) {
        super(context);
    }

    public AbstractTimeTickView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTimeTickView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        // Saved before cancelTimer clears isRunning, so onResume knows whether to restart.
        startOnResume = isRunning; // Set timer to run if it was running previously
        cancelTimer();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        if (startOnResume) startTimer();
    }

    public void startTimer(){
        QLog.d(TAG,"startTimer()");
        isRunning = true;
        // Removing any pending tick before posting keeps a repeated start from running two tick
        // chains.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    public void cancelTimer(){
        // The guard also stops recursion when a subclass's onUpdate calls cancelTimer again during
        // the final update below.
        if(!isRunning) return;
        QLog.d(TAG,"cancelTimer()");
        isRunning = false;
        // One last update runs after isRunning is false, so the display shows the state at cancel
        // time.
        onUpdate();
        handler.removeCallbacks(updateRunnable);
    }

    public abstract void onUpdate();

    private final Runnable updateRunnable = () -> {
        onUpdate();
        postNextTick();
    };

    public void postNextTick(){
        // Once cancelled, the chain ends here and no further tick is queued.
        if(!isRunning) return;
        handler.postDelayed(updateRunnable, updateInterval);
    }

    public void setUpdateInterval(long interval){
        this.updateInterval = interval;
    }

    public void setShowingSeconds(boolean showingSeconds) {
        this.isShowingSeconds = showingSeconds;
        // Set update interval to match showing seconds or not
        if(updateInterval == UPDATE_SECONDS || updateInterval == UPDATE_MINUTES){
            updateInterval = (showingSeconds) ? UPDATE_SECONDS : UPDATE_MINUTES;
        }
    }

    /**
     * Zero-pads single digits for display, so 7 becomes "07" and 12 stays "12".
     */
    public String getTextPrefix(int time){
        if(time < 10){
            return "0";
        } else return "";
    }

    public boolean isShowingSeconds() {
        return isShowingSeconds;
    }
}
