package com.belsatro.sdk.service.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroPreferences;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import io.realm.Realm;

/**
 * Convention reminders: a local notification a set number of minutes before each favourited time
 * slot starts.
 * <p>
 * {@link #checkConventionNotificationStatus()} brings the alarms in line with the stored slots,
 * favourites and the two preferences (time_before_convention_notification, default 15 minutes;
 * is_convention_notification_enabled, default true): a slot is reminded when reminders are on,
 * it is favourited (a BelsatroFavouriteData key equals its key or its article key, as in
 * ConventionNotificationSettingsView) and its reminder time, start minus the minutes before, is
 * still to come. Each such slot gets one AlarmManager alarm at that time; every other stored slot
 * has its alarm cancelled.
 * <p>
 * The alarm is delivered to this receiver, which checks the same rule again (the slot may have
 * been unfavourited or reminders turned off since) and then posts the notification: the slot
 * title, "Starts in N minutes", opening the slot's navigation or its article.
 * Needs a manifest entry: {@code <receiver android:name="com.belsatro.sdk.service.notifications.BelsatroNotificationService" android:exported="false" />}.
 */
public class BelsatroNotificationService extends BroadcastReceiver {

    private static final String TAG = "C-NotificationService";

    private static final String ACTION_CONVENTION_REMINDER = "com.belsatro.sdk.action.CONVENTION_REMINDER";
    private static final String EXTRA_TIME_SLOT_KEY = "time_slot_key";
    private static final String CHANNEL_ID = "belsatro_convention_reminders";
    private static final long MINUTE_MS = 60_000L;

    /**
     * Schedules or cancels the reminder of every stored time slot (see the class comment). The
     * database is read in the background; the alarms are set once it is done.
     */
    public static void checkConventionNotificationStatus() {
        final Context context = BelsatroSettings.getContext();
        if (context == null) return;
        final boolean enabled = isEnabled();
        final int minutesBefore = getMinutesBefore();
        final long now = BelsatroUtil.time().getMsNow();

        BelsatroRealmHelper.read(realm -> {
            // Slot key -> reminder time, or null when the slot gets none.
            Map<String, Long> reminders = new LinkedHashMap<>();
            Set<String> favouriteKeys = getFavouriteKeys(realm);
            for (BelsatroTimeSlotData slot : realm.where(BelsatroTimeSlotData.class).findAll()) {
                if (slot == null || CTextUtils.isEmpty(slot.getKey())) continue;
                boolean remind = enabled && isFavourite(slot, favouriteKeys);
                reminders.put(slot.getKey(), remind ? getReminderTime(slot.getStart(), minutesBefore, now) : null);
            }
            return reminders;
        }).onResult(reminders -> {
            if (reminders == null) return;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            int scheduled = 0;
            for (Map.Entry<String, Long> entry : reminders.entrySet()) {
                if (entry.getValue() != null) {
                    PendingIntent intent = getReminderIntent(context, entry.getKey(), PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, entry.getValue(), intent);
                    scheduled++;
                } else {
                    PendingIntent intent = getReminderIntent(context, entry.getKey(), PendingIntent.FLAG_NO_CREATE);
                    if (intent != null) {
                        alarmManager.cancel(intent);
                        intent.cancel();
                    }
                }
            }
            QLog.d(TAG, "Convention reminders: %d scheduled, %d minutes before, enabled %s", scheduled, minutesBefore, enabled);
        }).runTransactionAsync();
    }

    /**
     * The time to remind of a slot starting at start: start minus minutesBefore minutes, in ms;
     * null when start is null or that time is not after now.
     */
    @Nullable
    static Long getReminderTime(@Nullable Date start, int minutesBefore, long now) {
        if (start == null) return null;
        long time = start.getTime() - minutesBefore * MINUTE_MS;
        return time > now ? time : null;
    }

    private static boolean isEnabled() {
        return BelsatroSettings.preferences().loadBoolean(BelsatroValues.PreferenceKeys.IS_CONVENTION_NOTIFICATION_ENABLED,
                BelsatroValues.DEFAULT_IS_NOTIFICATION_ENABLED);
    }

    private static int getMinutesBefore() {
        BelsatroPreferences preferences = BelsatroSettings.preferences();
        return preferences.loadInt(BelsatroValues.PreferenceKeys.TIME_BEFORE_NOTIFICATION, BelsatroValues.DEFAULT_TIME_BEFORE_NOTIFICATION);
    }

    private static Set<String> getFavouriteKeys(Realm realm) {
        Set<String> keys = new HashSet<>();
        for (BelsatroFavouriteData favourite : realm.where(BelsatroFavouriteData.class).findAll()) {
            if (favourite != null && favourite.getKey() != null) keys.add(favourite.getKey());
        }
        return keys;
    }

    private static boolean isFavourite(BelsatroTimeSlotData slot, Set<String> favouriteKeys) {
        return favouriteKeys.contains(slot.getKey())
                || (slot.getArticleKey() != null && favouriteKeys.contains(slot.getArticleKey()));
    }

    /**
     * One broadcast per slot: the slot key is in the data uri, so the intents of two slots are
     * told apart. With FLAG_NO_CREATE, null when the slot has none.
     */
    @Nullable
    private static PendingIntent getReminderIntent(Context context, String slotKey, int flags) {
        Intent intent = new Intent(context, BelsatroNotificationService.class)
                .setAction(ACTION_CONVENTION_REMINDER)
                .setData(new Uri.Builder().scheme("belsatro-reminder").authority("timeslot").appendPath(slotKey).build())
                .putExtra(EXTRA_TIME_SLOT_KEY, slotKey);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- the alarm ----

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_CONVENTION_REMINDER.equals(intent.getAction())) return;
        final String slotKey = intent.getStringExtra(EXTRA_TIME_SLOT_KEY);
        if (CTextUtils.isEmpty(slotKey) || !isEnabled()) return;
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final PendingResult pendingResult = goAsync();

        BelsatroRealmHelper.read(realm -> {
            BelsatroTimeSlotData slot = realm.where(BelsatroTimeSlotData.class).equalTo("key", slotKey).findFirst();
            if (slot == null || !isFavourite(slot, getFavouriteKeys(realm))) return null;
            return realm.copyFromRealm(slot);
        }).onResult(slot -> {
            try {
                long now = BelsatroUtil.time().getMsNow();
                if (slot != null && slot.getStart() != null && slot.getStart().getTime() > now) {
                    showReminder(appContext, slot, now);
                }
            } finally {
                if (pendingResult != null) pendingResult.finish();
            }
        }).runTransactionAsync();
    }

    private static void showReminder(Context context, BelsatroTimeSlotData slot, long now) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            QLog.w(TAG, "Notifications are off, no reminder for %s", slot.getKey());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    BelsatroSettings.getString(R.string.belsatro_convention_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        int minutes = (int) Math.max(0, Math.round((slot.getStart().getTime() - now) / (double) MINUTE_MS));
        String text = minutes == 0
                ? BelsatroSettings.getString(R.string.belsatro_convention_reminder_starts_now)
                : BelsatroSettings.getQuantityString(R.string.belsatro_convention_reminder_starts_in_minute,
                R.string.belsatro_convention_reminder_starts_in_minutes, minutes, minutes);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(slot.getTitle())
                .setContentText(text)
                .setWhen(slot.getStart().getTime())
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true);
        PendingIntent contentIntent = getOpenIntent(context, slot);
        if (contentIntent != null) builder.setContentIntent(contentIntent);

        try {
            manager.notify(slot.getKey().hashCode(), builder.build());
        } catch (SecurityException e) {
            QLog.w(e, TAG, "No permission to post the reminder");
        }
    }

    /**
     * Starts the app with the slot's navigation url, or belsatro://article/{article key}, as its
     * internal url; with neither the app just opens.
     */
    @Nullable
    private static PendingIntent getOpenIntent(Context context, BelsatroTimeSlotData slot) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return null;
        BelsatroNavigationData navigation = slot.getNavigation();
        String internalUrl = navigation != null ? navigation.getInternalUrl() : null;
        if (CTextUtils.isEmpty(internalUrl) && !CTextUtils.isEmpty(slot.getArticleKey())) {
            internalUrl = "belsatro://article/" + slot.getArticleKey();
        }
        if (!CTextUtils.isEmpty(internalUrl)) launch.putExtra(BelsatroIntentKeys.INTERNAL_URL, internalUrl);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, slot.getKey().hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
