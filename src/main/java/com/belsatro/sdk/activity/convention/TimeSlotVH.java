/*
 * Binds one convention time slot to a card that appears either in a list (updateInList) or on a
 * horizontal timeline (updateInTimeline); both call bindData first and then adjust image
 * visibility, alpha or size. bindData stores the slot, applies colours, fonts, texts, the
 * favourite icon and accessibility text, and sets the clickable flag. Taps go through the
 * dedicated click view when the layout has one, otherwise through a raw touch listener, and both
 * end in openContent. The favourite view reports status changes to applyFavouriteAlpha, which dims
 * non-favourite cards only while showFavouriteStatus is on.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class TimeSlotVH extends RecyclerView.ViewHolder {

    public final View contentFrame;
    public final TextView titleText;
    public final TextView descriptionText;
    public final TextView bottomText;
    public final ImageView imageView;
    public final BelsatroFavouriteView favouriteView;
    public final View clickView;

    /**
     * Last slot passed to bindData, read later by openContent; may be null.
     */
    public BelsatroTimeSlotData timeSlot;
    /**
     * Timeline position and width in pixels, filled only by updateInTimeline.
     */
    public int leftPx = 0;
    public int widthPx = 0;

    public BelsatroStyle parentStyle;
    public BelsatroResultListener<Boolean> favouriteChangeListener;
    /**
     * False until the first non-null favourite status is applied, so the first status jumps to its
     * alpha and later ones animate.
     */
    public boolean alphaInitialized = false;
    public boolean showFavouriteStatus = false;
    public boolean clickable = false;
    public boolean searchMode = false;

    public TimeSlotVH(View itemView) {
        super(itemView);

        this.contentFrame = itemView.findViewById(R.id.time_slot_content_frame);
        this.titleText = itemView.findViewById(R.id.time_slot_title_text);
        this.bottomText = itemView.findViewById(R.id.time_slot_bottom_text);
        this.descriptionText = itemView.findViewById(R.id.time_slot_description_text);
        this.imageView = itemView.findViewById(R.id.time_slot_image);
        this.favouriteView = itemView.findViewById(R.id.time_slot_favourite_image);
        this.favouriteView.setOnStatusChangedListener(this::applyFavouriteAlpha);

        clickView = itemView.findViewById(R.id.time_slot_click_view);

        if (clickView != null) {
            this.clickView.setOnClickListener(this::openContent);
        } else {
            // Without a click view, taps are detected from raw touch events: a gesture counts as a
            // click when the finger moves at most 20 pixels on each axis between down and up.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (clickable) {
                                v.setPressed(true);
                            }
                            startX = event.getX();
                            startY = event.getY();
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            if (clickable) {
                                v.setPressed(false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (clickable) {
                                v.setPressed(false);
                            }
                            final float endX = event.getX();
                            final float endY = event.getY();
                            if (isClick(startX, endX, startY, endY)) {
                                openContent(v);
                            }
                            break;
                    }
                    ((View) v.getParent()).onTouchEvent(event);
                    return true;
                }

                private boolean isClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    // Example: a move of 15 px right and 5 px down is a click; 25 px on either
                    // axis is not.
                    if (differenceX > 20 || differenceY > 20) {
                        return false;
                    }
                    return true;
                }
            });
        }
    }


    public final void applyFavouriteAlpha(@Nullable Boolean isFavourite) {

        // The listener hears every status, including null, even when the favourite status is not
        // shown.
        if (favouriteChangeListener != null) {
            favouriteChangeListener.onResult(isFavourite);
        }

        if (!showFavouriteStatus) return;

        // Unknown status shows the card fully opaque and leaves alphaInitialized unchanged.
        if (isFavourite == null) {
            itemView.setAlpha(1);
            return;
        }

        itemView.clearAnimation();

        // Favourites are fully opaque, others drop to 0.4; after the first call the change is a
        // 300 ms fade from whatever alpha the card has now.
        float initialAlpha = isFavourite ? 1f : 0.4f;
        if (alphaInitialized) {
            float currentAlpha = itemView.getAlpha();
            float targetAlpha = isFavourite ? 1f : 0.4f;

            ObjectAnimator animator = ObjectAnimator
                    .ofPropertyValuesHolder(
                            itemView,
                            PropertyValuesHolder.ofFloat("alpha", currentAlpha, targetAlpha)
                    );
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            itemView.setAlpha(initialAlpha);
            alphaInitialized = true;
        }
    }

    public void setOnFavouriteChangeListener(BelsatroResultListener<Boolean> listener) {
        this.favouriteChangeListener = listener;
    }

    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
    }

    public void setSearch(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setShowFavouriteStatus(boolean isShow) {
        showFavouriteStatus = isShow;
        if (isShow) {
            // Turning the status on reapplies the favourite view's current value at once.
            applyFavouriteAlpha(favouriteView.isFavourite());
        } else {
            float currentAlpha = itemView.getAlpha();
            // Turning it off fades back to full opacity only when the card was visibly dimmed.
            if (currentAlpha < 0.99f) {
                ObjectAnimator animator = ObjectAnimator
                        .ofPropertyValuesHolder(
                                itemView,
                                PropertyValuesHolder.ofFloat("alpha", currentAlpha, 1.0F)
                        );
                animator.setDuration(300);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }
        }
    }

    public void updateInList(BelsatroTimeSlotData timeSlot, BelsatroVenueData venue, String order) {
        // bindData runs first because it hides the image when the slot has none; the lines below
        // then force it visible with a placeholder instead.
        bindData(timeSlot, venue, order);

        if (timeSlot != null) {
            imageView.setVisibility(View.VISIBLE);
            if (timeSlot.getImage() == null) {
                // Force placeholder if we don't have image because of possible reused imageView from non-null image
                BelsatroImageService.clearTag(imageView);
                imageView.setImageResource(R.drawable.belsatro_convention_timeslot_placeholder);
            } else {
                timeSlot.getImageChooser().to(imageView);
            }

            Date now = BelsatroUtil.time().getDateNow();
            Date end = timeSlot.getEnd();

            itemView.clearAnimation();
            // A slot whose end is already past is dimmed to 0.4, otherwise shown fully opaque.
            itemView.setAlpha(now.after(end) ? 0.4F : 1);

            itemView.requestLayout();
        }
    }

    public void updateInTimeline(BelsatroConventionDayData conventionDay, BelsatroTimeSlotData timeSlot) {
        // Unlike updateInList, this needs a non-null slot, day, start and end, since all are
        // dereferenced.
        bindData(timeSlot, null, null);

        long slotDurationMillis = timeSlot.getEnd().getTime() - timeSlot.getStart().getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeSlot.getStart());

        Calendar dayStartCalendar = Calendar.getInstance();
        dayStartCalendar.setTime(conventionDay.getStart());

        // Only the hour and minute of each date are used, so the calendar date is ignored.
        long dayStartMinutes = dayStartCalendar.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(dayStartCalendar.get(Calendar.HOUR_OF_DAY));
        long slotStartMinutes = calendar.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(calendar.get(Calendar.HOUR_OF_DAY));

        int relativeMinutes = (int) (slotStartMinutes - dayStartMinutes);
        // A slot that starts before the day's start time is taken to be after midnight: day start
        // 22:00 (1320) and slot 01:30 (90) give -1230, plus 1440 is 210 minutes.
        if (relativeMinutes < 0) {
            int minutesInDay = 24 * 60;
            relativeMinutes += minutesInDay;
        }

        // One dp is added to the left edge and one dp removed from the width, leaving a small gap
        // between neighbouring slots.
        leftPx = relativeMinutes * BelsatroConventionView.MINUTE_WIDTH + BelsatroConventionView.ONE_DP_IN_PX;

        // Duration is truncated to whole minutes, e.g. 45 min 50 s counts as 45.
        long slotDurationMinutes = TimeUnit.MILLISECONDS.toMinutes(slotDurationMillis);

        widthPx = (int) (slotDurationMinutes * BelsatroConventionView.MINUTE_WIDTH) - BelsatroConventionView.ONE_DP_IN_PX;

        BelsatroUtil.view(itemView).setViewWidth(widthPx);

        // Text area is not wider than the minimum text area width
        int maxWidth = Math.min(BelsatroConventionView.TEXT_MIN_SIZE_PX - BelsatroUtil.view().dpToPx(8.0F), widthPx);
        titleText.setMaxWidth(maxWidth);
        descriptionText.setMaxWidth(maxWidth);
        // The bottom line is 26 dp narrower than the title and description.
        bottomText.setMaxWidth(maxWidth - BelsatroUtil.view().dpToPx(26.0F));

        // Too small a timeslot ignore drawing image
        if (slotDurationMinutes < 29) {
            imageView.setVisibility(View.GONE);
        }
    }

    public final void openContent(final View v) {
        // Navigation data wins over the article key; with neither, a short toast is shown only if
        // the setting enables it.
        if (timeSlot == null) return;

        BelsatroNavigationData data = timeSlot.getNavigation();
        String key = timeSlot.getArticleKey();

        if (data != null) {
            new OnBelsatroContentClick().setData(data).onClick(v);
        } else if (!CTextUtils.isEmpty(key)) {
            OnBelsatroContentClick.internalUrl("belsatro://article/" + key).openContent();
        } else {
            boolean showEmptyClick = BelsatroSettings.getBoolean(R.bool.belsatro_convention_no_content_info_enabled);
            if (showEmptyClick) {
                // Falls back to the settings context when called without a view.
                Toast.makeText(v != null ? v.getContext() : BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_convention_no_content), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A null slot is stored, and the views keep their previous content. openContent then does
     * nothing.
     */
    public final void bindData(BelsatroTimeSlotData timeSlot, BelsatroVenueData venue, String order) {
        this.timeSlot = timeSlot;
        if (timeSlot == null) return;

        BelsatroStyle timeSlotStyle = timeSlot.getStyle();
        StyleUtilEngine styleEngine = BelsatroUtil.style(timeSlotStyle).addParentStyle(0, parentStyle);

        int defaultBackground = BelsatroSettings.getColor(R.color.belsatro_gray_f7);
        // The background comes from the slot's own style hex colour, else the default gray; the
        // parent style is not consulted here.
        int currentBackground = timeSlotStyle != null && timeSlotStyle.getBgColor() != null ? BelsatroUtil.color().hexToColor(timeSlotStyle.getBgColor()) : defaultBackground;
        // Text defaults to a colour contrasting with that background unless the style chain sets
        // one.
        int defaultTextColor = BelsatroUtil.color().getContrastColor(currentBackground);
        int currentTextColor = styleEngine.getTextColor(defaultTextColor);

        String defaultFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
        String font = styleEngine.getFontKey(defaultFont);
        // A blank font key leaves the views' current fonts untouched.
        if(font != null && !font.isEmpty()) {
            BelsatroFontUtil.getInstance().setGroupFont(itemView, font);
        }

        BelsatroUtil.view(itemView).setBackgroundColor(currentBackground).setupRippleForeground(styleEngine.getStyle());

        String title = timeSlot.getTitle();
        BelsatroUtil.text(titleText).textColor(currentTextColor).html(title);
        BelsatroUtil.image(favouriteView).changeIconTint(currentTextColor);

        String timeText = timeSlot.getTimeText();
        if (CTextUtils.isEmpty(timeText)) {
            timeText = BelsatroUtil.time().formatClockTime(timeSlot.getStart()) + " - " + BelsatroUtil.time().formatClockTime(timeSlot.getEnd());
        }

        String bottomText = null;
        String venueTitle = venue != null ? BelsatroUtil.text().boldText(venue.getTitle()) : null;
        // With order_time the venue title goes to the bottom line; with order_venue the time is
        // prefixed by the day of week in search mode, otherwise by a single space.
        if ("order_time".equals(order)) {
            bottomText = venueTitle;
        } else if ("order_venue".equals(order)) {
            String dayOfWeekText = "";
            if (searchMode) {
                dayOfWeekText = BelsatroUtil.time().formatDayOfWeek(timeSlot.getStart());
            }
            timeText = dayOfWeekText + " " + timeText;
        }

        String descriptionText = timeSlot.getDescription();
        // Example: with description "Talk", order_time and venue "Hall A", the bottom line is
        // "10:00 - 11:00 Hall A" in bold venue text; with no description, the description shows
        // the time text and the bottom line shows only the venue title or nothing.
        if (CTextUtils.isEmpty(descriptionText)) {
            descriptionText = timeText;
        } else if (!CTextUtils.isEmpty(bottomText)) {
            bottomText = timeText + " " + bottomText;
        } else {
            bottomText = timeText;
        }
        BelsatroUtil.text(this.bottomText).textColor(currentTextColor).html(bottomText);
        BelsatroUtil.text(this.descriptionText).textColor(currentTextColor).html(descriptionText);

        if (timeSlot.getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            timeSlot.getImageChooser().to(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (this.timeSlot != null) {
            BelsatroNavigationData data = this.timeSlot.getNavigation();
            String key = this.timeSlot.getArticleKey();
            // This uses the same rule openContent follows when deciding whether anything opens.
            // With the touch handler, the flag only drives the pressed state.
            clickable = data != null || !CTextUtils.isEmpty(key);

            // The click view's background shows press feedback only for clickable slots.
            if (clickView != null) {
                if (clickable) {
                    clickView.setBackgroundResource(R.drawable.transparent_button_black);
                } else {
                    clickView.setBackgroundResource(R.color.belsatro_transparent);
                }
            }

            favouriteView.update(this.timeSlot);
        }

        favouriteView.update(timeSlot);

        BelsatroAccessibilityData accessibilityData = styleEngine.getAccessibility();
        if (accessibilityData != null) {
            BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibilityData);
        } else {
            // Without style accessibility data, the description reads title, optional description
            // and time text, separated by " . ".
            String accessibilityText = timeSlot.getTitle() + " . " + (CTextUtils.isEmpty(timeSlot.getDescription()) ? "" : timeSlot.getDescription() + " . ") + BelsatroSettings.getString(R.string.belsatro_accessibility_convention_timeslot_content) + timeText;
            BelsatroUtil.accessibility(itemView).setContentDescription(accessibilityText);
        }
    }
}
