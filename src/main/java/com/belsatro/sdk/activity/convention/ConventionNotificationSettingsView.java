/*
 * Lets the user turn convention reminders on or off and pick a lead time between 0 and 60. It also
 * previews the next upcoming favourited time slot of the current convention. Both settings are
 * read from and written straight to BelsatroSettings preferences. No preview appears until
 * setConvention is called, because loadNextTimeSlot returns early without a convention. The lookup
 * runs as an async Realm read that copies the slot and its venue out of Realm and hands them to
 * showNextTimeSlot, which shows the card directly or cross-fades it when a different slot replaces
 * a visible one.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class ConventionNotificationSettingsView extends FrameLayout {

    public LinearLayout settingsLayout;
    public CheckBox enableCheckBox;
    public NumberPicker notificationPicker;
    public CardView nextTimeSlotCard;
    public TextView nextTimeSlotTitle;
    public TimeSlotVH nextTimeSlotHolder;
    public BelsatroConventionData convention;
    /**
     * Written inside the background Realm read and used later by showNextTimeSlot when binding the
     * card. It holds a copy taken with copyFromRealm, so it does not depend on the Realm staying
     * open.
     */
    public BelsatroVenueData venue;

    public ConventionNotificationSettingsView(Context context) {
        super(context);
        initViews(context);
    }

    public ConventionNotificationSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ConventionNotificationSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        // Each constructor funnels here. With attachToRoot true this FrameLayout becomes the
        // layout's parent, so the findViewById calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.belsatro_convention_notification_settings_layout, this, true);
        settingsLayout = findViewById(R.id.convention_notification_settings_layout);
        notificationPicker = findViewById(R.id.convention_view_notification_number_picker);
        // The range is set before updateContent calls setValue, since NumberPicker works within
        // its current bounds.
        notificationPicker.setMinValue(0);
        notificationPicker.setMaxValue(60);
        notificationPicker.setOnValueChangedListener(this::onTimeValueChange);
        nextTimeSlotTitle = findViewById(R.id.convention_notification_settings_next_timeslot_title);
        nextTimeSlotHolder = new TimeSlotVH(findViewById(R.id.convention_notification_settings_next_timeslot_layout));
        // Unfavouriting the previewed slot from its card calls onTransitionToggled, which looks up
        // the next one.
        nextTimeSlotHolder.setOnFavouriteChangeListener(this::onTransitionToggled);
        nextTimeSlotCard = findViewById(R.id.convention_notification_settings_next_timeslot_card);
        enableCheckBox = findViewById(R.id.convention_notification_settings_enable_checkbox);
        enableCheckBox.setOnCheckedChangeListener(this::onNotificationCheckedChange);
    }

    public void setConvention(BelsatroConventionData convention) {
        this.convention = convention;
        updateContent();
    }

    public void updateContent() {
        // Defaults apply when nothing is stored: a lead time of 15, and reminders enabled.
        final int savedTime = BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15);
        final boolean savedEnabled = BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", Boolean.TRUE);
        if (settingsLayout != null) {
            // Layout animation is switched off so restoring saved state is not animated.
            // onTransitionToggled switches it back on only for refreshes the user triggers.
            settingsLayout.setLayoutTransition(null);
        }
        if (notificationPicker != null) {
            notificationPicker.setValue(savedTime);
            notificationPicker.setEnabled(savedEnabled);
        }
        if (enableCheckBox != null) {
            enableCheckBox.setChecked(savedEnabled);
        }
        // The card is only hidden here. When enabled, its visibility is left for showNextTimeSlot
        // to decide after the load.
        if (!savedEnabled) {
            nextTimeSlotTitle.setVisibility(GONE);
            nextTimeSlotCard.setVisibility(GONE);
        }
        loadNextTimeSlot();
    }

    public final void onNotificationCheckedChange(CompoundButton compoundButton, boolean isChecked) {
        QLog.d("C-ConNotiSettings", "onNotificationCheckedChange: %s", isChecked);
        // Stored right away because loadNextTimeSlot rereads this preference and would otherwise
        // see the old value.
        BelsatroSettings.preferences().storeBoolean("is_convention_notification_enabled", isChecked);
        notificationPicker.setEnabled(isChecked);
        if (isChecked) {
            loadNextTimeSlot();
        } else {
            nextTimeSlotTitle.setVisibility(GONE);
            nextTimeSlotCard.setVisibility(GONE);
        }
    }

    public final void onTimeValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        QLog.d("C-ConNotiSettings", "onTimeValueChange: %s", newValue);
        // Every picker step is stored at once. No save action is needed.
        BelsatroSettings.preferences().storeInt("time_before_convention_notification", newValue);
    }

    public final void onTransitionToggled(Boolean isFavourite) {
        // Only a change to not-favourite reloads, because the previewed slot may no longer
        // qualify. Null and true are ignored. The layout transition animates the size change as
        // the card is replaced or hidden.
        if (isFavourite != null && !isFavourite) {
            settingsLayout.setLayoutTransition(new LayoutTransition());
            loadNextTimeSlot();
        }
    }

    public final void loadNextTimeSlot() {
        // Each early return leaves the card's current visibility unchanged.
        if (convention == null) return;
        final String conventionKey = convention.getKey();
        if (CTextUtils.isEmpty(conventionKey)) return;
        final boolean isEnabled = BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", Boolean.TRUE);
        if (!isEnabled) return;
        BelsatroRealmHelper.read(realm -> {
            RealmQuery<BelsatroTimeSlotData> query = realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", conventionKey);
            RealmResults<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class).findAll();
            // The collected favourite keys are matched against both a slot's own key and its
            // article key. A null favourite leaves a null entry in the array.
            String[] keys = new String[favourites.size()];
            for (int i = 0; i < favourites.size(); i++) {
                BelsatroFavouriteData favourite = favourites.get(i);
                if (favourite != null) {
                    keys[i] = favourite.getKey();
                }
            }
            // Only future slots that are favourited either by their own key or by their article
            query.greaterThan("start", BelsatroUtil.time().getDateNow())
                    .beginGroup()
                    .in("key", keys)
                    .or()
                    .in("articleKey", keys)
                    .endGroup()
                    .sort("start", Sort.ASCENDING);
            // With ascending start order, findFirst gives the earliest slot starting after now, or
            // null if there is none.
            BelsatroTimeSlotData slot = query.findFirst();
            if (slot != null) {
                String venueId = slot.getVenueID();
                // Cleared first so a slot without a resolvable venue does not show the previous
                // slot's venue.
                venue = null;
                if (!CTextUtils.isEmpty(venueId)) {
                    BelsatroVenueData dbVenue = RealmQueryHelper.findFirst(realm, BelsatroVenueData.class, "id", venueId);
                    if (dbVenue != null) {
                        venue = realm.copyFromRealm(dbVenue);
                    }
                }
                // Copied out of Realm so the result stays usable in the onResult callback after
                // the read ends.
                return realm.copyFromRealm(slot);
            }
            return null;
        }).onResult(this::showNextTimeSlot).runTransactionAsync();
    }

    public final void showNextTimeSlot(BelsatroTimeSlotData slot) {
        if (slot == null) {
            QLog.w("C-ConNotiSettings", "No future timeslot");
        } else {
            QLog.d("C-ConNotiSettings", "next timeslot: %s", BelsatroUtil.time().formatDateAndTime(slot.getStart()));
        }
        // The checkbox is checked again because it may have been unchecked while the async read
        // ran.
        if (slot != null && enableCheckBox.isChecked()) {
            String title = BelsatroSettings.getString(R.string.belsatro_convention_notification_next_notification);
            title += " " + BelsatroUtil.time().formatDayOfWeek(slot.getStart());
            title += " " + BelsatroUtil.time().formatDate(slot.getStart());
            nextTimeSlotTitle.setText(title);
            nextTimeSlotHolder.setParentStyle(convention.getStyle());
            // Cross-fades only when the card is not GONE and the slot differs by key. A hidden
            // card, or the same slot, is bound in place with no animation. For example,
            // unfavouriting slot A while B is next fades A out, binds B, then fades the card back
            // in.
            if (nextTimeSlotCard.getVisibility() != GONE && (nextTimeSlotHolder.timeSlot == null || !slot.getKey().equals(nextTimeSlotHolder.timeSlot.getKey()))) {
                // Fade the card out, then swap in the new time slot and fade back in
                Runnable runnable = () -> animateInNextTimeSlot(slot);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(nextTimeSlotCard,
                        PropertyValuesHolder.ofFloat("alpha", nextTimeSlotCard.getAlpha(), 0.0F));
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(300L);
                // The fade-in runs from the fade-out's end listener, so the new slot is bound only
                // after the card has reached zero alpha.
                animator.addListener(createFadeListener(runnable));
                animator.start();
            } else {
                nextTimeSlotHolder.updateInList(slot, venue, "order_time");
                nextTimeSlotTitle.setVisibility(VISIBLE);
                nextTimeSlotCard.setVisibility(VISIBLE);
            }
        } else {
            nextTimeSlotTitle.setVisibility(GONE);
            nextTimeSlotCard.setVisibility(GONE);
        }
    }

    public final void animateInNextTimeSlot(BelsatroTimeSlotData slot) {
        // Starts from the current alpha, which is 0 after the fade-out, and animates up to fully
        // opaque.
        nextTimeSlotHolder.updateInList(slot, venue, "order_time");
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(nextTimeSlotCard,
                PropertyValuesHolder.ofFloat("alpha", nextTimeSlotCard.getAlpha(), 1.0F));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300L);
        animator.addListener(createFadeListener(null));
        animator.start();
    }

    /**
     * onEnd may be null when an animation needs no follow-up, as with the fade-in.
     */
    private AnimatorListenerAdapter createFadeListener(Runnable onEnd) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        };
    }
}
