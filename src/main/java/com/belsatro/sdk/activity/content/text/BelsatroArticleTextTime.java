package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for BelsatroTextView to enable time related features with the handler TextView.
 * Responsible for calculating and refreshing the occurrence of the configures times or time intervals.
 *
 * Lifecycle aware to optimise performance by executing real work only when relevant (being shown on screen).
 */
class BelsatroArticleTextTime implements DefaultLifecycleObserver {

    public static class TimeKeys {
        private TimeKeys() {}

        static final String TYPE = "type";
        static final String REPEATS_ARRAY = "repeats";
        static final String TIMES_ARRAY = "times";
        static final String START = "start";
        static final String END = "end";
        static final String REPEAT_TIME = "repeat_time";
        static final String FORMAT = "format";
        static final String COOLDOWN = "cooldown";

    }

    public final ArrayList<Calendar> repeatTimes = new ArrayList<>();
    public ArticleFieldData fieldData;
    public boolean isRunning = true;
    public final int[] scrollLocation = new int[2];
    public int windowHeight = -1;

    public Calendar nextTime;
    public Calendar endTime;

    public String format;

    public long cooldownMillis = -1;
    @SuppressWarnings("FieldCanBeLocal")
    public Calendar cooldownStart;
    @SuppressWarnings("FieldCanBeLocal")
    public Calendar cooldownEnd;

    public WeakReference<TextView> textViewRef;

    /**
     * All calendars use UTC so server times, repeat times and the current time compare on one
     * scale.
     */
    public static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    public static final TimeUtilEngine.ThreadLocalDateFormatter timeFormatter = new TimeUtilEngine.ThreadLocalDateFormatter("HH:mm:ss'Z'", utcTimeZone);

    public final ViewTreeObserver.OnScrollChangedListener scrollListener = this::onScrollChanged;
    public ScheduledFuture nextUpdateTask;

    /**
     * Setup the time handler requires a full field data object and the TextView owning this handler.
     * If the TextView is available, the window lifecycle aware functionality is setup.
     */
    public BelsatroArticleTextTime(ArticleFieldData fieldData, JSONObject timeObject, TextView textView) {
        // Only a weak reference is kept so this handler does not keep the view alive. Every use
        // checks it for null.
        this.textViewRef = new WeakReference<>(textView);

        if (textView == null) {
            QLog.d("C-TextTime", "Unable to setup lifecycle observing: TextView is null");
        } else {
            Lifecycle targetLifecycle = null;

            // Get the fragment lifecycle, or the activity lifecycle as fallback. null if lifecycles unavailable
            try {
                // findFragment throws IllegalStateException when the view is not inside a
                // fragment. The activity lifecycle is used then, and no lifecycle is observed for
                // other contexts.
                targetLifecycle = FragmentManager.findFragment(textView).getLifecycle();
            } catch (IllegalStateException e) {
                Context context = textView.getContext();
                if (context instanceof AppCompatActivity) {
                    targetLifecycle = ((AppCompatActivity)context).getLifecycle();
                }
            }

            // Remove before adding to avoid observing twice
            if (targetLifecycle != null) {
                targetLifecycle.removeObserver(this);
                targetLifecycle.addObserver(this);
            }
        }

        // update parses the time object and starts or stops the refresh loop.
        update(fieldData, timeObject);
    }

    /**
     * Recomputes nextTime only when it is missing or has passed. A still-future value is kept
     * between refreshes.
     */
    public final void updateNextTime() {
        // Make sure next time exists robustly and that it's in the future
        if (nextTime == null || nextTime.getTimeInMillis() < System.currentTimeMillis()) {
            Calendar newNextTime = null;

            // Set newNextTime to the next time in the repeat_time object's collection (if available)
            if (!repeatTimes.isEmpty()) {
                // Picks the earliest repeat still in the future. Past repeats stay in the list but
                // are skipped.
                for (Calendar repeatTime : repeatTimes) {
                    if (repeatTime.getTimeInMillis() > System.currentTimeMillis() &&
                            (newNextTime == null || newNextTime.after(repeatTime))) {
                        newNextTime = repeatTime;
                    }
                }
            }

            // Set newNextTime to the end time if none was found or the found one is after the end
            if (endTime != null && (newNextTime == null || newNextTime.after(endTime))) {
                newNextTime = Calendar.getInstance(utcTimeZone);
                newNextTime.setTimeInMillis(endTime.getTimeInMillis());
            }

            nextTime = newNextTime;

            if (nextTime != null) {
                QLog.d("C-TextTime", "fieldText[%s] next: %s", fieldData != null ? fieldData.getText() : "", nextTime.getTime().toLocaleString());
            }
            // The cooldown window starts at nextTime and lasts cooldownMillis. With a cooldown of
            // 60000 and nextTime at 12:00, the window is 12:00 to 12:01. It is recalculated only
            // here, together with nextTime.
            if (cooldownMillis > 0 && nextTime != null) {
                cooldownStart = Calendar.getInstance(utcTimeZone);
                cooldownStart.setTimeInMillis(nextTime.getTimeInMillis());

                cooldownEnd = Calendar.getInstance(utcTimeZone);
                cooldownEnd.setTimeInMillis(nextTime.getTimeInMillis() + cooldownMillis);
            }
        }
    }

    /**
     * Does nothing while paused. The chain restarts only through setRunning(true), which calls
     * refreshText.
     */
    public final void scheduleNextUpdate() {
        if (!isRunning) {
            QLog.d("C-TextTime", "not scheduling next, isRunning[false]");
            return;
        }

        // Refresh in a base delay
        long delay = 300;

        // if format includes lesser part that refresh round second, assume very short delays for optimal result
        if (format != null) {
            if (format.contains("SSS")) {
                // Formats with milliseconds refresh every 35 ms instead of the 300 ms base.
                delay = 35;
            }
        }

        // if currently in a cooldown time segment, refresh only every 5 seconds
        if (cooldownMillis > 0 && cooldownStart != null && cooldownEnd != null) {
            long now = System.currentTimeMillis();
            if (cooldownStart.getTimeInMillis() < now && cooldownEnd.getTimeInMillis() > now) {
                QLog.d("C-TextTime", "onCooldown");
                // Inside the cooldown the fallback text does not change, so a 5 s refresh is
                // enough to notice when it ends.
                delay = 5000;
            }
        }

        // cancel previously scheduled future if available (non-blocking call)
        if (nextUpdateTask != null) {
            // cancel(true) also interrupts the task if it is already running.
            nextUpdateTask.cancel(true);
        }

        // schedule next update in delay ms.
        nextUpdateTask = BelsatroWorkService.runDelayedAsync(this::refreshText, delay);
    }

    /**
     * Refresh the text according to the conditions defined by the time handler options.
     */
    public final void refreshText() {
        // Get the active, existing textView. If null then can't perform operation.
        TextView textView = textViewRef != null ? textViewRef.get() : null;
        if (textView == null) {
            return;
        }

        // if no format, not possible to format time anyway. return
        if (TextUtils.isEmpty(format)) {
            return;
        }

        // if this is set an cooldown time period exists where formatting per time is ignored and default text is used
        boolean onCooldown = false;

        if (cooldownMillis > 0 && cooldownStart != null && cooldownEnd != null) {
            long now = System.currentTimeMillis();
            if (cooldownStart.getTimeInMillis() < now && cooldownEnd.getTimeInMillis() > now) {
                onCooldown = true;
            }
        }

        // Only if we're not inside cooldown time, refresh nextTime.
        if (!onCooldown) {
            updateNextTime();
        }

        String newText = null;
        // If format and nextTime are available, we can perform formatting of timer string
        if (nextTime != null && !CTextUtils.isEmpty(format)) {
            newText = format;
            // diff is the remaining time until nextTime, split into fields that each replace their
            // token. For example, 93,784,005 ms is 1 day 2 h 3 min 4 s 5 ms, so "dd:HH:mm:ss.SSS"
            // becomes "1:02:03:04.005".
            long diff = nextTime.getTimeInMillis() - System.currentTimeMillis();
            // Days are not zero padded, and only the first "dd" is replaced.
            newText = newText.replaceFirst("dd", String.valueOf((int)TimeUnit.MILLISECONDS.toDays(diff)));
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            // Hours hold the full count unless the format also shows days. Without "dd" the same
            // diff shows "26" hours.
            if (format.contains("dd")) {
                hours = hours % 24;
            }
            newText = newText.replace("HH", BelsatroUtil.time().addZeroToLessThanTen(hours));
            int minutes = (int)(TimeUnit.MILLISECONDS.toMinutes(diff) % 60);
            newText = newText.replace("mm", BelsatroUtil.time().addZeroToLessThanTen(minutes));
            int seconds = (int)(TimeUnit.MILLISECONDS.toSeconds(diff) % 60);
            newText = newText.replace("ss", BelsatroUtil.time().addZeroToLessThanTen(seconds));
            int ms = (int)(diff % 1000);
            // Milliseconds are padded to three digits, so 5 becomes "005" and 45 becomes "045".
            newText = newText.replace("SSS", (ms > 9 && ms < 100 ? "0" : (ms < 10 ? "00" : "")) + ms);
        }

        // During the cooldown, or when formatting produced nothing, the field's plain text is
        // shown instead of the countdown.
        if (onCooldown || TextUtils.isEmpty(newText)) {
            if (fieldData != null) {
                newText = fieldData.getText();
            } else {
                newText = "";
            }
        }

        textView.setText(newText);

        if (onCooldown || (nextTime != null && nextTime.getTimeInMillis() > System.currentTimeMillis())) {
            scheduleNextUpdate(); // important: if next time is null or already passed won't call again, forming a loop end.
        } else {
            QLog.i("C-TextTime", "No next time");
            if (fieldData != null) {
                textView.setText(fieldData.getText());
            } else {
                textView.setText("");
            }
        }
    }

    /**
     * Notify this handler that it's dependencies are disposed.
     */
    public void destroy() {
        QLog.d("C-TextTime", "onDestroy");
        // Stopping first cancels the pending refresh before the references are dropped. Afterwards
        // refreshText returns early because textViewRef is null.
        setRunning(false);

        // Remove scroll listener
        if (textViewRef != null) {
            TextView textView = textViewRef.get();
            if (textView != null) {
                ViewTreeObserver observer = textView.getViewTreeObserver();
                if (observer != null) {
                    observer.removeOnScrollChangedListener(scrollListener);
                }
            }
        }

        // unregister (if possible) from either Fragment or Activity lifecycle
        if (textViewRef == null) {
            QLog.w("C-TextTime", "Unable to remove Lifecycle observing, WeakText null");
        } else {
            TextView textView = textViewRef.get();
            if (textView == null) {
                QLog.w("C-TextTime", "Unable to remove Lifecycle observing, textView null");
            } else {
                Lifecycle lifecycle = null;
                try {
                    // The lifecycle is looked up the same way as in the constructor, so the
                    // observer is removed from the owner it was added to.
                    lifecycle = FragmentManager.findFragment(textView).getLifecycle();
                } catch (IllegalStateException e) {
                    Context context = textView.getContext();
                    if (context instanceof AppCompatActivity) {
                        lifecycle = ((AppCompatActivity)context).getLifecycle();
                    }
                }

                if (lifecycle != null) {
                    lifecycle.removeObserver(this);
                    QLog.i("C-TextTime", "Window lifecycle observing removed");
                } else {
                    QLog.w("C-TextTime", "Unable to remove Lifecycle observing, no window lifecycle");
                }
            }
        }

        // erase hard references to all objects
        textViewRef = null;
        nextTime = null;
        endTime = null;
        cooldownStart = null;
        cooldownEnd = null;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        destroy();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        QLog.d("C-TextTime", "onPause");
        setRunning(false);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        QLog.d("C-TextTime", "onResume");
        setRunning(true);
    }

    @UiThread
    public void onScrollChanged() {
        TextView textView = textViewRef != null ? textViewRef.get() : null;

        if (textView == null) {
            return;
        }

        // scrollLocation is reused so no array is allocated on each scroll event.
        textView.getLocationOnScreen(scrollLocation);

        int newY = scrollLocation[1];

        // Visible means the top edge lies in (0, windowHeight]. A view whose top has scrolled
        // above the screen counts as hidden even if its lower part still shows. While windowHeight
        // is still -1, every position counts as hidden.
        boolean isVisible = newY > 0 && newY <= windowHeight;

        setRunning(isVisible);
    }

    /**
     * Update the handler with the given data. Provided time object will replace any existing.
     * @param fieldData Current field data.
     * @param timeObject the time to use with this time handle.
     */
    public void update(@NonNull ArticleFieldData fieldData, @Nullable JSONObject timeObject) {
        this.fieldData = fieldData;
        // Old repeats and nextTime are cleared first so nothing from a previous time object
        // survives, even when this returns early.
        repeatTimes.clear();
        nextTime = null;

        if (timeObject == null) {
            setRunning(false);
            return;
        }

        // windowHeight feeds the visibility test in onScrollChanged.
        windowHeight = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());

        Calendar currentCalendar = Calendar.getInstance(utcTimeZone);
        Date now = currentCalendar.getTime();
        Date serverTimeStartTime = BelsatroUtil.time().parseServerTime(timeObject.optString(TimeKeys.START));
        Date serverTimeEndTime = BelsatroUtil.time().parseServerTime(timeObject.optString(TimeKeys.END));

        // Make sure end always available to future time related handling
        if (serverTimeEndTime != null) {
            endTime = Calendar.getInstance(utcTimeZone);
            endTime.setTime(serverTimeEndTime);
        } else {
            endTime = null;
        }

        // Make sure start is available and in the past, and end, if set, is not passed, or else stop running and return
        if (serverTimeStartTime == null || now.before(serverTimeStartTime) || (endTime != null && currentCalendar.after(endTime))) {
            QLog.d("C-TextTime", "Not starting Belsatro time, current time not between start and end");
            setRunning(false);
            return;
        }

        // setup scroll observing only when starting to actually observe visibility of text
        TextView textView = textViewRef != null ? textViewRef.get() : null;
        if (textView != null) {
            ViewTreeObserver observer = textView.getViewTreeObserver();
            if (observer != null) {
                observer.removeOnScrollChangedListener(scrollListener);
                observer.addOnScrollChangedListener(scrollListener);
            }
        }

        // Cooldown is in milliseconds. A missing or non-positive value disables it.
        cooldownMillis = timeObject.optLong(TimeKeys.COOLDOWN, -1);

        // optString gives "" when the key is absent, and refreshText then leaves the text
        // untouched.
        format = timeObject.optString(TimeKeys.FORMAT);

        // populate repeat dates.
        String serverTimeShort = timeObject.optString(TimeKeys.REPEAT_TIME);

        Date formattedRepeatTime = null;
        // check if optionally there was a shortened format instead that's expected to apply to the following 'repeats' day items
        if (!TextUtils.isEmpty(serverTimeShort)) {
            try {
                // Parsed as "HH:mm:ss'Z'" in UTC. On failure the repeats are read as full server
                // times instead.
                formattedRepeatTime = timeFormatter.get().parse(serverTimeShort);
            } catch (ParseException e) {
                QLog.w(e, "C-TextTime", "unable to parse serverTimeShort[%s]", serverTimeShort);
            }
        }

        // if the shorter formatted time was available
        if (formattedRepeatTime != null) {
            Calendar repeatCal = Calendar.getInstance(utcTimeZone);
            Calendar startCal = Calendar.getInstance(utcTimeZone);

            startCal.setTime(serverTimeStartTime);
            repeatCal.setTime(formattedRepeatTime);

            // The parsed time of day is moved onto today's UTC date with seconds and milliseconds
            // zeroed, so "18:30:45Z" becomes today at 18:30:00 UTC.
            repeatCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            repeatCal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
            repeatCal.set(Calendar.DAY_OF_YEAR, currentCalendar.get(Calendar.DAY_OF_YEAR));
            repeatCal.set(Calendar.SECOND, 0);
            repeatCal.set(Calendar.MILLISECOND, 0);

            JSONArray repeatsArray = timeObject.optJSONArray(TimeKeys.REPEATS_ARRAY);
            if (repeatsArray != null) {
                for (int i = 0; i < repeatsArray.length(); i++) {
                    String repeatAbrs = repeatsArray.optString(i);

                    Calendar repeat = Calendar.getInstance(utcTimeZone);
                    repeat.setTimeInMillis(repeatCal.getTimeInMillis());

                    // Each abbreviation moves the time to that weekday within the current week. An
                    // unrecognized value leaves it on today.
                    switch (repeatAbrs) {
                        case "sa": repeat.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); break;
                        case "su": repeat.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); break;
                        case "mo": repeat.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); break;
                        case "tu": repeat.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY); break;
                        case "we": repeat.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY); break;
                        case "th": repeat.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY); break;
                        case "fr": repeat.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY); break;
                    }

                    // A weekday that has already passed this week is pushed one week ahead, so
                    // every repeat lies within the next seven days.
                    if (repeat.before(currentCalendar)) {
                        repeat.add(Calendar.DAY_OF_YEAR, 7);
                    }

                    // Repeats on or after the end time are dropped. The end itself is handled in
                    // updateNextTime.
                    if (endTime == null || endTime.after(repeat)) {
                        repeatTimes.add(repeat);
                    }
                }
            }
        } else {
            // otherwise the repeats are full server times
            JSONArray repeatsArray = timeObject.optJSONArray(TimeKeys.REPEATS_ARRAY);
            if (repeatsArray != null) {
                for (int i = 0; i < repeatsArray.length(); i++) {
                    String timeString = repeatsArray.optString(i);

                    // Entries that fail to parse are skipped.
                    Date date = BelsatroUtil.time().parseServerTime(timeString);
                    if (date != null) {
                        Calendar repeatTime = Calendar.getInstance(utcTimeZone);
                        repeatTime.setTime(date);

                        // don't include dates that are not before the end time
                        if (endTime == null || endTime.after(repeatTime)) {
                            repeatTimes.add(repeatTime);
                        }
                    }
                }
            }
        }

        updateNextTime();

        // setup observing for scroll events now since existence of a time handler has been confirmed and it now starts observing
        textView = textViewRef != null ? textViewRef.get() : null;
        if (textView != null) {
            ViewTreeObserver observer = textView.getViewTreeObserver();
            if (observer != null) {
                observer.removeOnScrollChangedListener(scrollListener);
                observer.addOnScrollChangedListener(scrollListener);
            }
        }

        // Starting runs refreshText at once, which sets the first text and schedules the next
        // update.
        setRunning(true);
    }

    /**
     * Pause or start running the format job if possible.
     * @param isRunning if pause or start.
     */
    public final void setRunning(boolean isRunning) {
        // Stopping only cancels the pending task. The text keeps its last value.
        this.isRunning = isRunning;
        if (isRunning) {
            refreshText();
        } else {
            if (nextUpdateTask != null) {
                nextUpdateTask.cancel(true);
            }
        }
    }

}
