/*
 * Counts down to a target date in day, hour, minute and second boxes, using the tick loop from
 * AbstractTimeTickView. setCountDownToDate stores the date and starts the timer. Each onUpdate
 * splits the remaining milliseconds into display fields and, once the date is reached or no date
 * is set, cancels the timer and reports true to the listener.
 */
package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.ViewLifecycle;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountDownTimeView extends AbstractTimeTickView {

    private TextView timeDays, timeHours, timeMinutes, timeSeconds;
    private LinearLayout secondLayout;
    private CardView timeCard;

    private Date countDownToDate;
    protected BelsatroResultListener<Boolean> countdownListener;

    public CountDownTimeView(Context context) {
        super(context);
        init(context);
    }

    public CountDownTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountDownTimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewLifecycle.attach(this).detach();
        LayoutInflater.from(context).inflate(R.layout.belsatro_large_time_layout, this);
        timeDays = findViewById(R.id.belsatro_time_view_start_days);
        timeHours = findViewById(R.id.belsatro_time_view_start_hours);
        timeMinutes = findViewById(R.id.belsatro_time_view_start_minutes);
        timeSeconds = findViewById(R.id.belsatro_time_view_seconds);
        secondLayout = findViewById(R.id.belsatro_time_view_seconds_layout);
        timeCard = findViewById(R.id.belsatro_time_view_card);

        // Runs after the views are found, because the override below changes secondLayout's
        // visibility.
        setShowingSeconds(true); // Shows seconds by default
    }

    @Override
    public void onUpdate(){
        // With no target date the timer is cancelled at once.
        if(countDownToDate == null) {
            onCountDownFinished(); // Cancel to prevent infinite update loop
            return;
        }

        long msDiff = countDownToDate.getTime() - BelsatroUtil.time().getMsNow();
        // Each unit is reduced modulo the next larger one; 90,061,000 ms gives 1 day, 1 hour, 1
        // minute and 1 second.
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(msDiff) % 60),
                minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(msDiff) % 60),
                hours   = (int) (TimeUnit.MILLISECONDS.toHours(msDiff) % 24),
                days    = (int) TimeUnit.MILLISECONDS.toDays(msDiff);

        // Without a seconds box the minutes round up, so less than a minute left shows 01.
        if(!isShowingSeconds) minutes += 1; // Add 1 to show min 1min when < 1min set

        timeDays.setText(getTextPrefix(days) + days);
        timeHours.setText(getTextPrefix(hours) + hours);
        timeMinutes.setText(getTextPrefix(minutes) + minutes);
        timeSeconds.setText(getTextPrefix(seconds) + seconds);

        // The display is updated once more before finishing, so the last values stay visible.
        if (msDiff <= 0) { // Cancel to prevent infinite update loop
            onCountDownFinished();
        }
    }

    public void onCountDownFinished(){
        // Stops the tick loop first, so the listener runs with the timer already stopped.
        cancelTimer();
        if(countdownListener != null) countdownListener.onResult(true);
    }

    @Override
    public void setShowingSeconds(boolean showingSeconds) {
        super.setShowingSeconds(showingSeconds);
        if(showingSeconds) secondLayout.setVisibility(VISIBLE);
        else secondLayout.setVisibility(GONE);
    }

    @Override
    public void startTimer() {
        // Nothing starts and the card stays as it is until a target date is set.
        if(countDownToDate == null) return;
        timeCard.setVisibility(VISIBLE);
        // A date that is not in the future cancels instead of starting, and so never schedules
        // ticks.
        if(BelsatroUtil.time().getDateNow().before(countDownToDate)) super.startTimer();
        else cancelTimer();
    }

    public void setCountDownToDate(Date countDownToDate){
        this.countDownToDate = countDownToDate;
        startTimer();
    }

    public void setOnCountDownFinishedListener(BelsatroResultListener<Boolean> listener){
        this.countdownListener = listener;
    }
}
