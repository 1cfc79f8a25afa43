/*
 * Formats, parses and compares dates: it builds relative "ago" strings from localized resources,
 * formats and parses fixed patterns, converts Unix seconds, writes duration strings for logs and
 * checks elapsed time. Pattern-based methods go through static ThreadLocalDateFormatter fields,
 * which every instance shares, so each thread reuses its own SimpleDateFormat. The server patterns
 * are pinned to UTC and English, and the others use the default locale and zone. The three string
 * parsers for server and birthday values log a warning and return null when parsing fails, while
 * stringToDate throws. The shouldUpdate overloads reduce to the tag-and-millis form.
 */
package com.belsatro.sdk.util.engine;

import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtilEngine {

    private static final String TAG = "TimeEngine";

    /**
     * Picks the largest unit that fits and appends the ago string after passing singular and
     * plural string ids plus the count; a null date gives null.
     */
    private String timeSinceLong(Date givenDate) {
        if (givenDate == null) {
            return null;
        }

        long msNow = System.currentTimeMillis();
        long msGiven = givenDate.getTime();

        long msDiff = msNow - msGiven;
        // A date in the future gives the just-now text rather than a negative count.
        if (msDiff < 0) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Up to and including 60 seconds still counts as just now; 61 seconds moves on to minutes.
        if (unit.toSeconds(msDiff) <= 60) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        // TimeUnit conversions truncate, so 119 seconds reports 1 minute.
        long elapsedMinutes = unit.toMinutes(msDiff);
        if (elapsedMinutes < 60) {
            return BelsatroSettings.getQuantityString(R.string.belsatro_minute, R.string.belsatro_minutes, (int) elapsedMinutes, elapsedMinutes) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        }

        long elapsedHours = unit.toHours(msDiff);
        if (elapsedHours < 24) {
            return BelsatroSettings.getQuantityString(R.string.belsatro_hour, R.string.belsatro_hours, (int) elapsedHours, elapsedHours) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        }

        long elapsedDays = unit.toDays(msDiff);
        // Covers 1 to 7 days inclusive; from 8 days on, the week count starts at 1.
        if (elapsedDays <= 7) {
            return BelsatroSettings.getQuantityString(R.string.belsatro_day, R.string.belsatro_days, (int) elapsedDays, elapsedDays) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        }

        // Weeks 1 to 5 and exactly 52 print as weeks, 6 to 51 print as months computed as weeks/4,
        // and above 52 print as years computed as days/365; for 100 days that is 14 weeks, and
        // 14/4 gives 3 months.
        long elapsedWeeks = elapsedDays / 7;
        if (elapsedWeeks > 5 && elapsedWeeks < 52) {
            long elapsedMonths = elapsedWeeks / 4;
            return BelsatroSettings.getQuantityString(R.string.belsatro_month, R.string.belsatro_months, (int) elapsedMonths, elapsedMonths) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        } else if (elapsedWeeks > 52) {
            long elapsedYears = elapsedDays / 365;
            return BelsatroSettings.getQuantityString(R.string.belsatro_year, R.string.belsatro_years, (int) elapsedYears, elapsedYears) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        } else {
            return BelsatroSettings.getQuantityString(R.string.belsatro_week, R.string.belsatro_weeks, (int) elapsedWeeks, elapsedWeeks) + " " + BelsatroSettings.getString(R.string.belsatro_ago);
        }
    }

    /**
     * <p>Returns the difference between the date given and current time.</p>
     *
     * @param givenDate {@link Date} to compare with current time
     * @return {@link String} defining the difference between the two. Null if the given date is null.
     */
    private String timeSinceShort(Date givenDate) {
        if (givenDate == null) {
            return null;
        }

        long msNow = System.currentTimeMillis();
        long msGiven = givenDate.getTime();

        long msDiff = msNow - msGiven;
        if (msDiff < 0) {
            return BelsatroSettings.getString(R.string.belsatro_just_now);
        }

        // Unlike the long form, this one has no months step and no plural pair, and each unit uses
        // one format string with the count as its argument.
        final String remainingTime;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        long elapsedSeconds = unit.toSeconds(msDiff);
        // Sixty seconds or fewer stay in the seconds branch, zero included, so a timestamp taken
        // just now gives the seconds string with 0.
        if (elapsedSeconds > 60) {
            long elapsedMinutes = unit.toMinutes(msDiff);
            if (elapsedMinutes < 60) {
                remainingTime = BelsatroSettings.getString(R.string.belsatro_time_min, elapsedMinutes);
            } else {
                long elapsedHours = unit.toHours(msDiff);
                if (elapsedHours < 24) {
                    remainingTime = BelsatroSettings.getString(R.string.belsatro_time_hours, elapsedHours);
                } else {
                    long elapsedDays = unit.toDays(msDiff);
                    if (elapsedDays <= 7) {
                        remainingTime = BelsatroSettings.getString(R.string.belsatro_time_days, elapsedDays);
                    } else {
                        // Weeks from 1 to 52 print as weeks; above that the year count is
                        // days/365, so 400 days gives 57 weeks and then 1 year.
                        long elapsedWeeks = elapsedDays / 7;
                        if (elapsedWeeks > 52) {
                            long elapsedYears = elapsedDays / 365;
                            remainingTime = BelsatroSettings.getString(R.string.belsatro_time_years, elapsedYears);
                        } else {
                            remainingTime = BelsatroSettings.getString(R.string.belsatro_time_weeks, elapsedWeeks);
                        }
                    }
                }
            }
        } else {
            remainingTime = BelsatroSettings.getString(R.string.belsatro_time_sec, elapsedSeconds);
        }

        // Every branch ends here, with a space and the ago string appended.
        return remainingTime + " " + BelsatroSettings.getString(R.string.belsatro_ago);
    }

    /**
     * Pads single digits for clock-style output: 7 gives "07" and 12 gives "12".
     */
    public String addZeroToLessThanTen(int input) {
        String retValue;
        if (input < 10) {
            retValue = "0" + input;
        } else {
            retValue = "" + input;
        }
        return retValue;
    }

    /**
     * An invalid pattern makes the SimpleDateFormat constructor throw, and the catch then formats
     * the current date with the default pattern; both paths use the default locale and zone.
     */
    public String customFormattedTime(String dateFormatString) {
        try {
            return new SimpleDateFormat(dateFormatString).format(getDateNow());
        } catch (Exception e) {
            // If date format is illegal use default date format
            return new SimpleDateFormat("d MMMM yyyy").format(getDateNow());
        }
    }

    public String formatClockTime(Date date) {
        if (date == null) {
            return null;
        }

        // Uses this thread's cached 24-hour formatter in the default time zone.
        return clockTimeFormat.get().format(date);
    }

    /**
     * Has no null guard, unlike the neighbouring formatters, so callers must pass a date.
     */
    public String formatDate(Date date) {
        return dateFormat.get().format(date);
    }

    public String formatDateAndTime(Date date) {
        if (date == null) {
            return null;
        }

        return dateAndTimeFormat.get().format(date);
    }

    public String formatDayOfWeek(Date date) {
        if (date == null) {
            return null;
        }

        // The "EE" pattern gives the abbreviated day name in the default locale.
        return dayOfWeekFormat.get().format(date);
    }

    public String formatServerTime(Date date) {
        if (date == null) {
            return null;
        }

        // Output is in UTC with a literal Z, whatever the device zone is.
        return serverTimeFormat.get().format(date);
    }

    public String formatServiceBirthday(Date date) {
        if (date == null) {
            return null;
        }

        // Writes only the year, in the default zone.
        return serverBirthdayFormat.get().format(date);
    }

    public String formatUiBirthday(Date date) {
        // Also lacks a null guard; the month name follows the default locale.
        return birthdayUiFormat.get().format(date);
    }

    public Calendar getCalendarNow() {
        return Calendar.getInstance();
    }

    public Date getDateNow() {
        return new Date();
    }

    /**
     * Truncates to the start of the current minute in the default zone, so 10:15:42.318 becomes
     * 10:15:00.000.
     */
    public Date getDateNowLastMinute() {
        Calendar cal = getCalendarNow();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public long getMsNow() {
        return System.currentTimeMillis();
    }

    /**
     * Drops the millisecond part: 1500 ms since the epoch gives 1.
     */
    public long getUnixTimestamp(Date date) {
        long time = date.getTime();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        return unit.toSeconds(time);
    }

    /**
     * Splits a duration into days, hours, minutes, seconds and milliseconds, then lists only the
     * positive parts, largest first and comma-separated; 90061001 gives "1 days, 1h, 1min, 1s,
     * 1ms".
     */
    public String logTime(long millis) {
        int milliseconds = (int) (millis % 1000);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(millis) % 24);
        // Days do not wrap, so long durations keep a growing day count.
        int days = (int) TimeUnit.MILLISECONDS.toDays(millis);

        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(days).append(" days");
        }
        if (hours > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(hours).append("h");
        }
        if (minutes > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(minutes).append("min");
        }
        if (seconds > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(seconds).append("s");
        }
        if (milliseconds > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(milliseconds).append("ms");
        }
        // Reached when no part was positive, so 0 gives "0ms" instead of an empty string.
        if (builder.length() == 0) {
            builder.append(millis).append("ms");
        }
        return builder.toString();
    }

    /**
     * The argument must be a System.currentTimeMillis value; logTime formats the elapsed time.
     */
    public String logTimeFrom(long from) {
        return logTime(System.currentTimeMillis() - from);
    }

    /**
     * The argument must come from System.nanoTime, because nanoTime values can only be compared
     * with each other; the result is the raw count with an ns suffix.
     */
    public String logTimeFromNano(long from) {
        return String.format("%dns", System.nanoTime() - from);
    }

    /**
     * Reads a year-only string in the default zone, which gives the start of that year; null or
     * empty input gives null, and so does unparseable text, which also logs a warning.
     */
    public Date parseBirthDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) return null;

        try {
            return serverBirthdayFormat.get().parse(dateString);
        } catch (ParseException e) {
            QLog.w(e, TAG, "Error parsing birthday");
            return null;
        }
    }

    /**
     * Expects the UTC server pattern with a literal trailing Z; a failure logs the input and
     * returns null.
     */
    public Date parseServerTime(String serverTimeStr) {
        if (CTextUtils.isEmpty(serverTimeStr)) return null;

        try {
            return serverTimeFormat.get().parse(serverTimeStr);
        } catch (ParseException e) {
            QLog.w(e, TAG, "unable to parse serverTime[%s]", serverTimeStr);
            return null;
        }
    }

    /**
     * Parses only a time of day, so the date part of the result is the epoch day in UTC.
     */
    public Date parseServerTimeShort(String serverTimeStr) {
        if (CTextUtils.isEmpty(serverTimeStr)) return null;

        try {
            return serverTimeFormatShort.get().parse(serverTimeStr);
        } catch (ParseException e) {
            QLog.w(e, TAG, "unable to parse serverTimeShort[%s]", serverTimeStr);
            return null;
        }
    }

    /**
     * Treats n as whole seconds, and longValue drops any fraction, so 1.9 becomes 1 second.
     */
    public Date parseUnixTimestamp(Number n) {
        return new Date(TimeUnit.SECONDS.toMillis(n.longValue()));
    }

    public boolean shouldUpdate(long timeMillis, long delta) {
        return shouldUpdate(null, timeMillis, delta);
    }

    /**
     * Unlike the other parsers, a bad yyyy-MM-dd string throws an unchecked exception wrapping the
     * ParseException instead of returning null.
     */
    public Date stringToDate(String dateString) {
        try {
            return yearDateFormat.get().parse(dateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the long wording, which uses plural resources, or the compact wording, which uses
     * one string per unit.
     */
    public String timeAgo(Date givenDate, boolean longFormat) {
        if (longFormat) {
            return timeSinceLong(givenDate);
        } else {
            return timeSinceShort(givenDate);
        }
    }

    /**
     * Builds a new formatter on each call instead of using a cached one, with the default locale
     * and zone.
     */
    public String timeFormatShort(Date date) { return new SimpleDateFormat("HH:mm").format(date); }

    /**
     * Gives the same output as formatServerTime but has no null guard.
     */
    public String timeServerFormat(Date date) {
        return serverTimeFormat.get().format(date);
    }

    public String yMDFormat(Date date) {
        return yearDateFormat.get().format(date);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance from
     * initialValue on its first get and reuses it afterwards.
     */
    public static class ThreadLocalDateFormatter extends ThreadLocal<DateFormat> {

        private final String format;
        private final TimeZone timeZone;
        /**
         * Taken from the default locale when the object is built; only the three-argument
         * constructor replaces it.
         */
        private Locale timeLocal = Locale.getDefault();

        public ThreadLocalDateFormatter(String format) {
            this.format = format;
            // A null zone leaves the formatter on the default zone.
            this.timeZone = null;
        }

        public ThreadLocalDateFormatter(String format, TimeZone timeZone) {
            this.format = format;
            this.timeZone = timeZone;
        }

        public ThreadLocalDateFormatter(String format, TimeZone timeZone, Locale locale) {
            this.format = format;
            this.timeZone = timeZone;
            this.timeLocal = locale;
        }

        /**
         * The remove, get and set overrides only delegate to ThreadLocal.
         */
        @Override
        public void remove() {
            super.remove();
        }

        @Override
        public DateFormat get() {
            return super.get();
        }

        @Override
        public DateFormat initialValue() {
            // Runs once per thread for each formatter field.
            DateFormat dateFormat = new SimpleDateFormat(format, timeLocal);
            if (timeZone != null) {
                dateFormat.setTimeZone(timeZone);
            }
            return dateFormat;
        }

        @Override
        public void set(DateFormat value) {
            super.set(value);
        }
    }

    /**
     * Server timestamps use a literal T separator and a literal Z and are handled in UTC with
     * English, so the text does not depend on the device locale.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final ThreadLocalDateFormatter serverTimeFormat = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT, TimeZone.getTimeZone("UTC"), Locale.ENGLISH);

    public static final String SERVER_DATE_FORMAT_SHORT = "HH:mm:ss'Z'";
    private static final ThreadLocalDateFormatter serverTimeFormatShort = new ThreadLocalDateFormatter(SERVER_DATE_FORMAT_SHORT, TimeZone.getTimeZone("UTC"), Locale.ENGLISH);

    /**
     * The formatters from here on use the default locale and time zone.
     */
    private static final ThreadLocalDateFormatter serverBirthdayFormat = new ThreadLocalDateFormatter("yyyy");

    private static final ThreadLocalDateFormatter dateFormat = new ThreadLocalDateFormatter("dd.MM.yyyy");

    private static final ThreadLocalDateFormatter dateAndTimeFormat = new ThreadLocalDateFormatter("dd.MM.yyyy HH:mm");

    private static final ThreadLocalDateFormatter clockTimeFormat = new ThreadLocalDateFormatter("HH:mm");

    private static final ThreadLocalDateFormatter dayOfWeekFormat = new ThreadLocalDateFormatter("EE");

    private static final ThreadLocalDateFormatter birthdayUiFormat = new ThreadLocalDateFormatter("MMMM d, yyyy");

    private static final ThreadLocalDateFormatter yearDateFormat = new ThreadLocalDateFormatter("yyyy-MM-dd");

    /**
     * <p>Returns the calendar's time as a unix timestamp.</p>
     *
     * @return time in seconds
     */
    public long getUnixTimestamp(Calendar calendar) {
        long time = calendar.getTimeInMillis();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        return unit.toSeconds(time);
    }

    public boolean shouldUpdate(Date old, long delta) {
        return shouldUpdate(null, old, delta);
    }

    public boolean shouldUpdate(String tag, Date old, long delta) {
        // A null date always reports that an update is due.
        if (old == null) return true;

        return shouldUpdate(tag, old.getTime(), delta);
    }

    /**
     * Returns true once at least delta ms have passed since timeMillis: with a timeMillis 5000 ms
     * before now and a delta of 10000 it returns false, and a timestamp in the future stays false
     * for any positive delta.
     */
    public boolean shouldUpdate(String tag, long timeMillis, long delta) {
        long now = System.currentTimeMillis();
        if (now - timeMillis < delta) {
            return false;
        }

        return true;
    }
}
