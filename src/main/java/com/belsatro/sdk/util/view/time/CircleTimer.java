/*
 * Shows a countdown to an end time as a ring and a text label. startTimer stores the end time and
 * total duration, then a Handler runnable refreshes the label and animates the ring. It
 * reschedules itself at a rate that gets faster as the end nears, and calls the finish listener
 * once the end time passes. The XML constructors also apply the CircleTimer styled attributes to
 * the ring and label.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CircleTimer extends FrameLayout {
    private static final String TAG = "CircleTimer";
    private RoundProgressView roundProgressView;
    private TextView textView;
    /**
     * Created only outside edit mode, so the timer methods need a running app.
     */
    private Handler handler;
    private long endTime = 0;
    /**
     * Total duration in milliseconds; progress is the used share of it.
     */
    private float maxTime = 0f;
    private Runnable onTimerFinishesListener;

    public CircleTimer(Context context) {
        super(context);
        init(context);
    }

    public CircleTimer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        readAttributes(context, attrs);
    }

    public CircleTimer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        readAttributes(context, attrs);
    }

    /**
     * @return remaining time as display text
     */
    private String getTimeText(){
        // Seconds left, rounded up and never below zero; 3,725,400 ms left gives 3726 s.
        long timeLeft = (long) Math.max(Math.ceil((endTime - System.currentTimeMillis()) / 1000.0f), 0.0);
        // In UTC the calendar fields of the epoch plus timeLeft read as the remaining hours,
        // minutes and seconds; 3726 s gives hour 1, minute 2, second 6, shown as hours and
        // minutes.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(TimeUnit.SECONDS.toMillis(timeLeft));
        if(TimeUnit.SECONDS.toDays(timeLeft) > 0){
            return BelsatroSettings.getString(R.string.belsatro_time_days, TimeUnit.SECONDS.toDays(timeLeft)) + " " + BelsatroSettings.getString(R.string.belsatro_time_hours, cal.get(Calendar.HOUR_OF_DAY));
        } else if(TimeUnit.SECONDS.toHours(timeLeft) > 0){
            return BelsatroSettings.getString(R.string.belsatro_time_hours, cal.get(Calendar.HOUR_OF_DAY)) + " " + BelsatroSettings.getString(R.string.belsatro_time_min, cal.get(Calendar.MINUTE));
        } else if(TimeUnit.SECONDS.toMinutes(timeLeft) > 0){
            return BelsatroSettings.getString(R.string.belsatro_time_min, cal.get(Calendar.MINUTE)) + " " + BelsatroSettings.getString(R.string.belsatro_time_sec, cal.get(Calendar.SECOND));
        } else return BelsatroSettings.getString(R.string.belsatro_time_sec, timeLeft);
    }

    /**
     * More than an hour left refreshes every 30 s, more than 90 s every second, else every 100 ms.
     */
    private long getUpdateInterval(){
        long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(endTime - System.currentTimeMillis());
        if(secondsLeft > TimeUnit.HOURS.toSeconds(1)){
            return 30000;
        } else if(secondsLeft > 90){
            return 1000;
        } else return 100;
    }

    private void init(Context context){
        if(!isInEditMode()) handler = new Handler();
        LayoutInflater.from(context).inflate(R.layout.circle_timer_layout, this, true);
        textView = findViewById(R.id.circle_timer_text);
        roundProgressView = findViewById(R.id.circle_timer_round_progress);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        if(attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.CircleTimer, 0, 0);

            if(a == null) return;
            // Loops only over attributes set in XML, so the defaults passed to the getters apply
            // only when an attribute cannot be read.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attribute = a.getIndex(i);
                if(attribute == R.styleable.CircleTimer_circleColor){
                    setProgressColor(a.getColor(attribute, Color.BLACK));
                } else if(attribute == R.styleable.CircleTimer_circleSecondaryColor){
                    setSecondaryProgressColor(a.getColor(attribute, Color.GRAY));
                } else if(attribute == R.styleable.CircleTimer_circleProgress){
                    setProgress(a.getFloat(attribute, 1));
                } else if(attribute == R.styleable.CircleTimer_circleWidth){
                    setProgressWidth(a.getDimensionPixelSize(attribute, context.getResources().getDimensionPixelSize(R.dimen.margin_normal)));
                } else if(attribute == R.styleable.CircleTimer_circleText){
                    setText(a.getString(attribute));
                } else if(attribute == R.styleable.CircleTimer_circleTextSize){
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attribute, context.getResources().getDimensionPixelSize(R.dimen.margin_normal)));
                } else if(attribute == R.styleable.CircleTimer_circleTextColor){
                    setTextColor(a.getColor(attribute, Color.BLACK));
                } else if(attribute == R.styleable.CircleTimer_circleShowText){
                    setShowText(a.getBoolean(attribute, true));
                }
            }
        } finally {
            // Recycled in finally so the array is returned even if a setter throws.
            if(a != null) a.recycle();
        }
    }

    private void updateProgress(){
        // Progress is the used fraction: with maxTime 60000 and 15000 ms left it animates to 0.75.
        animateProgress(1 - ((endTime - System.currentTimeMillis()) / maxTime));
    }

    private final Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            setText(getTimeText());
            updateProgress();
            // Reschedules only while time remains; otherwise it stops and runs the listener once
            // per run.
            if(endTime > System.currentTimeMillis()) {
                handler.removeCallbacks(updateTime);
                handler.postDelayed(updateTime, getUpdateInterval());
            } else {
                if (onTimerFinishesListener != null) onTimerFinishesListener.run();
            }
        }
    };

    public void startTimer(long endTime, long maxDuration){
        // An end time already in the past is ignored and leaves the previous state.
        if(endTime < System.currentTimeMillis()){
            QLog.d(TAG, "End time already passed");
            return;
        }
        this.endTime = endTime;
        this.maxTime = maxDuration;
        float diff          = (endTime - System.currentTimeMillis());
        // Sets the starting progress directly, without animation, before the first tick animates
        // from there.
        roundProgressView.setProgress(1 - (diff / maxDuration));
        handler.post(updateTime);
    }

    /**
     * Restarts the update loop after pauseUpdate using the stored end time.
     */
    public void resumeUpdate() {
        handler.post(updateTime);
    }

    /**
     * Removes only pending updates; end time and listener are kept.
     */
    public void pauseUpdate(){
        handler.removeCallbacks(updateTime);
    }

    public void setProgress(float progress) {
        roundProgressView.setProgress(progress);
    }

    public void setProgressColor(int color) {
        roundProgressView.setColor(color);
    }

    public void setProgressWidth(int width){
        roundProgressView.setProgressWidth(width);
    }

    public void setSecondaryProgressColor(int color) {
        roundProgressView.setSecondaryColor(color);
    }

    public void setText(int text) {
        textView.setText(text);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
    }

    public void setTextSize(int type, float size){
        textView.setTextSize(type, size);
    }

    public void setShowText(boolean showText){
        textView.setVisibility(showText ? VISIBLE : GONE);
    }

    public void animateProgress(float progress){
        roundProgressView.animateProgress(progress);
    }

    public void setOnTimerFinishesListener(Runnable onTimerFinishesListener){
        this.onTimerFinishesListener = onTimerFinishesListener;
    }
}
