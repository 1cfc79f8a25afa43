package com.belsatro.sdk.util.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * One line about a contest's time: the prefix (e.g. "RUNNING") and the time left until the end
 * date in its two largest units ("2d 5h", "5h 10 min", "10 min 5s", "5s"), ticking every second
 * while the view's lifecycle is resumed and stopping at the end ("0s"). An override text, when
 * set, is shown instead of the whole line.
 */
public class StartAndEndTimeView extends AbstractTimeTickView {

    private static final long UPDATE_INTERVAL = 1000;

    private TextView textView;
    @Nullable
    private Date countDownUntilDate;
    @Nullable
    private String textPrefix;
    @Nullable
    private String overrideText;

    public StartAndEndTimeView(Context context) {
        super(context);
        init(context);
    }

    public StartAndEndTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StartAndEndTimeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setUpdateInterval(UPDATE_INTERVAL);
    }

    /**
     * Counts down to the date: ticking starts when it is still ahead; null or a past date shows the
     * line once without ticking.
     */
    public void setCountDownUntilDate(@Nullable Date date) {
        countDownUntilDate = date;
        if (date != null && date.getTime() > BelsatroUtil.time().getMsNow()) {
            startTimer();
        } else {
            cancelTimer();
            onUpdate();
        }
    }

    /**
     * Shown before the time left, separated by a space; null or empty shows the time alone.
     */
    public void setTextPrefix(@Nullable String prefix) {
        textPrefix = prefix;
        onUpdate();
    }

    /**
     * Shown instead of the prefix and time while not null.
     */
    public void overrideText(@Nullable String text) {
        overrideText = text;
        onUpdate();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setFont(@Nullable String fontKey) {
        BelsatroUtil.text(textView).setFont(fontKey);
    }

    @Override
    public void onUpdate() {
        if (overrideText != null) {
            textView.setText(overrideText);
        } else {
            String time = countDownUntilDate != null ? getTimeLeftText(countDownUntilDate.getTime() - BelsatroUtil.time().getMsNow()) : null;
            StringBuilder text = new StringBuilder();
            if (!CTextUtils.isEmpty(textPrefix)) text.append(textPrefix);
            if (time != null) {
                if (text.length() > 0) text.append(' ');
                text.append(time);
            }
            textView.setText(text.toString());
        }
        // The end reached: one last update (from cancelTimer) and no more ticks.
        if (isRunning && (countDownUntilDate == null || countDownUntilDate.getTime() <= BelsatroUtil.time().getMsNow())) {
            cancelTimer();
        }
    }

    /**
     * The time left in its two largest units; the seconds are rounded up, a past time reads 0s.
     */
    private static String getTimeLeftText(long msLeft) {
        long seconds = Math.max(0, (msLeft + 999) / 1000);
        long days = TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) % 24;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) % 60;
        long secs = seconds % 60;
        if (days > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_days, days) + " " + BelsatroSettings.getString(R.string.belsatro_time_hours, hours);
        } else if (hours > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_hours, hours) + " " + BelsatroSettings.getString(R.string.belsatro_time_min, minutes);
        } else if (minutes > 0) {
            return BelsatroSettings.getString(R.string.belsatro_time_min, minutes) + " " + BelsatroSettings.getString(R.string.belsatro_time_sec, secs);
        }
        return BelsatroSettings.getString(R.string.belsatro_time_sec, secs);
    }
}
