/*
 * Lays out a convention's time slots as one list, grouped under generated header views either by
 * day or by venue, and scrolls near the next upcoming slot. Venues, days, style and order are set
 * first through their setters, and updateTimeSlots then rebuilds the whole adapter from scratch
 * using them. In day grouping each day starts a group; in venue grouping each venue does,
 * following the order of the venue list.
 */
package com.belsatro.sdk.activity.convention;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BelsatroConventionListView extends FrameLayout {

    public final ConventionListAdapter adapter = new ConventionListAdapter();
    /**
     * Day data keyed by day id, looked up through each slot's day id when building day headers;
     * replaced as a whole by updateDays.
     */
    public final HashMap<String, BelsatroConventionDayData> days = new HashMap<>();

    public LinearLayoutManager layoutManager;
    public BelsatroStickyHeaderFrame stickyHeader;
    public BelsatroStyle conventionStyle;
    /**
     * "order_venue" selects venue grouping and any other value groups by day; only "order_time"
     * also turns on the scroll to the next slot.
     */
    public String order = "order_time";

    public BelsatroConventionListView(Context context) {
        super(context);
        initialize(context);
    }

    public BelsatroConventionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BelsatroConventionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public final void initialize(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.belsatro_convention_list_layout, this, true);
        stickyHeader = findViewById(R.id.convention_list_sticky_frame);

        RecyclerView recyclerView = findViewById(R.id.convention_list_recycler);
        // No item animator, so each full rebuild redraws without change animations.
        recyclerView.setItemAnimator(null);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL));
    }

    public void clear() {
        stickyHeader.clear();
        adapter.clear();
        adapter.clearHeaders();
        adapter.notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return adapter.getRealItemCount() == 0;
    }

    public void setConventionStyle(BelsatroStyle style) {
        // A null style is ignored, leaving the previous one in place.
        if (style == null) {
            return;
        }
        conventionStyle = style;
    }

    /**
     * Only stores the order; the list keeps its old grouping until updateTimeSlots runs again.
     */
    public void setOrder(String order) {
        stickyHeader.clear();
        this.order = order;
        adapter.sortKey = order;
    }

    public void updateVenues(List<BelsatroVenueData> venuesData) {
        adapter.updateVenues(venuesData);
    }

    public void setSearch(boolean searchMode) {
        adapter.setSearch(searchMode);
    }

    public void updateDays(Collection<BelsatroConventionDayData> dayData) {
        // A later day with a duplicate id replaces the earlier one.
        days.clear();
        for (BelsatroConventionDayData day : dayData) {
            days.put(day.getId(), day);
        }
    }

    public void updateTimeSlots(List<BelsatroTimeSlotData> timeSlotData) {
        adapter.clear();
        adapter.clearHeaders();
        adapter.setParentStyle(conventionStyle);

        List<BelsatroTimeSlotData> organizedTimeSlots = new ArrayList<>();
        // Sorts the caller's list in place by start time, so the caller sees the new order too.
        Collections.sort(timeSlotData, timeSlotComparator);

        if ("order_venue".equals(order)) {
            List<BelsatroTimeSlotData> timeSlotDataForVenue = new ArrayList<>();
            // Groups follow the order of the adapter's venue list; slots whose venue id matches no
            // listed venue are left out altogether.
            for (BelsatroVenueData venue : adapter.venues) {
                timeSlotDataForVenue.clear();
                String venueId = venue.getId();
                for (BelsatroTimeSlotData timeSlot : timeSlotData) {
                    if (timeSlot.getVenueID().equals(venueId)) {
                        timeSlotDataForVenue.add(timeSlot);
                    }
                }
                Collections.sort(timeSlotDataForVenue, timeSlotComparator);
                organizedTimeSlots.addAll(timeSlotDataForVenue);
            }
        } else {
            organizedTimeSlots.addAll(timeSlotData);
        }

        // Holds ids already seen; only the first slot of each id gets a header, so a later slot
        // with the same id adds none, even if other slots came between.
        Set<String> headers = new HashSet<>();

        boolean isOrderVenue = "order_venue".equals(order);

        Calendar currentTimeCal = BelsatroUtil.time().getCalendarNow();

        int scrollTo = 0;
        for (BelsatroTimeSlotData timeSlot : organizedTimeSlots) {
            View header = null;
            String uid;
            if (isOrderVenue) {
                uid = timeSlot.getVenueID();
                // The id is recorded even when the venue is unknown, in which case that group gets
                // no header at all.
                if (!headers.contains(uid)) {
                    headers.add(uid);

                    BelsatroVenueData venue = adapter.getVenue(timeSlot.getVenueID());
                    if (venue != null) {
                        // Colours and font come from the venue style combined with the convention
                        // style as its parent, and the app's normal font key is passed as the
                        // fallback.
                        StyleUtilEngine styles = BelsatroUtil.style(venue.getStyle()).addParentStyle(0, conventionStyle);
                        int backgroundColor = styles.getBackgroundColor();
                        int textColor = styles.getTextColor();
                        String fontKey = styles.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

                        header = LayoutInflater.from(getContext()).inflate(R.layout.belsatro_convention_list_header_layout, this, false);
                        header.setBackgroundColor(backgroundColor);
                        TextView textView = header.findViewById(R.id.belsatro_convention_header_title);
                        CardView imageView = header.findViewById(R.id.belsatro_convention_header_image_card);
                        ImageView image = header.findViewById(R.id.belsatro_convention_header_image);
                        // The image card is shown only when the venue has an image; otherwise it
                        // stays as the layout leaves it.
                        if (venue.getImage() != null) {
                            imageView.setVisibility(View.VISIBLE);
                            venue.getImageChooser().to(image);
                        }
                        BelsatroUtil.text(textView)
                                .html(venue.getTitle())
                                .setTextColor(textColor)
                                .setFont(fontKey);
                    }
                }
            } else {
                uid = timeSlot.getDayId();
                if (!headers.contains(uid)) {
                    headers.add(uid);
                    BelsatroConventionDayData day = days.get(timeSlot.getDayId());
                    if (day != null) {
                        StyleUtilEngine styles = BelsatroUtil.style(day.getStyle()).addParentStyle(0, conventionStyle);
                        int backgroundColor = styles.getBackgroundColor();
                        int textColor = styles.getTextColor();
                        String fontKey = styles.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

                        header = LayoutInflater.from(getContext()).inflate(R.layout.belsatro_convention_list_header_layout, this, false);
                        header.setBackgroundColor(backgroundColor);
                        TextView textView = header.findViewById(R.id.belsatro_convention_header_title);
                        textView.setTextColor(textColor);
                        // The title is the weekday followed by the date of the day's start, joined
                        // by a space.
                        String title = BelsatroUtil.time().formatDayOfWeek(day.getStart()) + " " + BelsatroUtil.time().formatDate(day.getStart());
                        BelsatroUtil.text(textView)
                                .html(title)
                                .setTextColor(textColor)
                                .setFont(fontKey);
                    }
                }
            }

            if (header != null) {
                // The header is attached at the current item count, which is just before the slot
                // added next.
                adapter.addHeader(adapter.getRealItemCount(), header, uid);
            }

            adapter.add(timeSlot.getKey(), timeSlot);

            // Only in time order, and only until a match is found: the first slot starting after
            // now sets scrollTo to the item count after adding it. For example, if the slots at
            // indices 0 to 8 are past and index 9 is not, scrollTo becomes 10.
            if (scrollTo == 0 && "order_time".equals(order)) {
                Calendar timeSlotCal = Calendar.getInstance();
                timeSlotCal.setTime(timeSlot.getStart());
                if (timeSlotCal.after(currentTimeCal)) {
                    scrollTo = adapter.getRealItemCount();
                    QLog.d("C-ConventionList", "ts[%s] start[%s] scrollTo[%s]", timeSlot.getTitle(), timeSlot.getStart().toLocaleString(), scrollTo);
                }
            }
        }

        adapter.notifyDataSetChanged();
        if (scrollTo > 0) {
            // Scrolls a little before that slot: a scrollTo of 10 puts position 7 at the top, and
            // a value of 1 to 3 clamps to 0. A zero scrollTo, meaning no upcoming slot or an order
            // other than time, goes to the top.
            layoutManager.scrollToPositionWithOffset(Math.max(scrollTo - 3, 0), 0);
        } else {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Sorts in ascending start time; a pair where either slot is null gives 1, and a slot with a
     * null start throws.
     */
    public final Comparator<BelsatroTimeSlotData> timeSlotComparator = (a, b) -> {
        if (a != null && b != null) {
            return a.getStart().compareTo(b.getStart());
        } else {
            return 1;
        }
    };
}
