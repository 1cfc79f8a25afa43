/*
 * Shows a convention schedule either as a horizontal timeline, with one lane per venue under a
 * time ruler, or as a list, and remembers the user's view choices in stored preferences. update()
 * stores the convention, picks a day when none is selected (the one starting today, else the
 * first) and reaches updateContent, which builds the day chips and venue rows and then loads time
 * slots from Realm. When no slots are stored or the last update is stale, it fetches them from the
 * server page by page. Each load registers a named FutureTask in taskWaiter and finishes it
 * through endTask, and checkLoadingState keeps re-checking until all of them are done before it
 * hides the loading layout. In the timeline, only slots near the viewport are attached to
 * nestedFrame, and their content is shifted so titles stay readable while scrolling.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.ConventionFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.concurrency.BelsatroResourcePool;
import com.belsatro.sdk.util.concurrency.BelsatroTaskWaiter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroHorizontalScrollView;
import com.belsatro.sdk.util.view.BelsatroLifecycleRelativeLayout;
import com.belsatro.sdk.util.view.popup.BelsatroPopupCardView;

import io.realm.Case;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BelsatroConventionView extends BelsatroLifecycleRelativeLayout {

    private static final String TAG = "ConventionView";

    private static final String PREFERENCE_IS_FAVOURITES_ONLY = "belsatro_preference_convention_is_favourites_only";
    private static final String PREFERENCE_IS_LIST = "belsatro_preference_convention_is_list";
    private static final String PREFERENCE_LIST_ORDER = "belsatro_preference_convention_list_order";

    private static final String TASK_FETCH_TIMESLOTS = "task_fetch_timeslots";
    private static final String TASK_LIST_TIMESLOTS = "task_list_timeslots";
    private static final String TASK_TIMELINE_LOAD = "task_timeline_load";

    /**
     * Width of the left venue-name column in pixels. updateTimePeriods uses it as nestedFrame's
     * left padding and to offset the time ruler.
     */
    private final int leftVenueWidth = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_convention_left_venue_width);

    /**
     * Serves two purposes: a margin added beyond both viewport edges when choosing which slots to
     * attach, and the scroll distance that triggers a new visibility pass. For example, a scroll
     * from 1000 to 1080 px keeps the attached set, while a scroll to 1101 px recounts it.
     */
    private static final int OFFSET_RECOUNT = 100; //px

    static final int DAY_MINUTE_COUNT = 24 * 60;
    static final int ONE_DP_IN_PX = BelsatroUtil.view().dpToPx(1);
    /**
     * Pixels per schedule minute. A 15-minute ruler cell is 15 * MINUTE_WIDTH wide, and slot
     * positions are derived the same way.
     */
    static final int MINUTE_WIDTH = BelsatroUtil.view().dpToPx(7);
    static final int TEXT_MIN_SIZE_PX = MINUTE_WIDTH * 35;

    /**
     * Scroll offset at the last visibility pass. Integer.MIN_VALUE is a sentinel that forces the
     * next updateTimeSlotPaddings call to recount the visible slots.
     */
    private int oldScroll = Integer.MIN_VALUE;
    /**
     * Placeholder width that init replaces with the real window width. getVisibleTimeSlots uses it
     * for the right edge of the visible band.
     */
    private int windowWidth = 500;

    /**
     * Timestamp set by updateContent, used only to log how long it takes until checkLoadingState
     * sees every task completed.
     */
    private long loadingStart;

    private ConventionFirebaseConnection firebaseConnection;

    private LinearLayoutCompat topControlLayout;

    private View loadingLayout;
    private View daysFrame;
    private View blockView, currentTimeView, listControlLayout;

    private FrameLayout nestedFrame;
    private CardView notificationSettingsCard;

    private LinearLayout venuesLayout;

    private ViewGroup leftVenuesLayout, timeLayout;

    private ImageButton changeButton, favouritesOnlyButton, searchButton, notificationButton;
    private Button listControlTimeButton, listControlVenueButton;

    private HorizontalScrollView daysScroll;
    private LinearLayoutCompat daysLayout;

    private HorizontalScrollView horizontalScroll;
    private BelsatroHorizontalScrollView timesScroll;

    private BelsatroSearchView searchView;
    private ConventionNotificationSettingsView notificationSettingsView;
    private BelsatroConventionListView listView;
    private BelsatroPopupCardView popup;
    private BelsatroConventionDayData selectedDay;
    private BelsatroConventionData conventionData;

    /**
     * Day chips and venue rows keyed by their data id. Access is synchronized because
     * updateTimelineTimeslots reads venues from a worker thread.
     */
    private final Map<String, DayVH> days = new HashMap<>();
    private final Map<String, VenueVH> venues = new HashMap<>();

    /**
     * listOfTimeSlots holds every bound holder for the selected day. movingTimeSlots is the subset
     * near the viewport, which getVisibleTimeSlots rebuilds and updateTimeSlotPaddings shifts on
     * each scroll.
     */
    private final List<TimeSlotVH> listOfTimeSlots = new ArrayList<>();
    private final List<TimeSlotVH> movingTimeSlots = new ArrayList<>();

    /**
     * Tracks the named loading tasks (fetch, list, timeline). update() clears it, and
     * checkLoadingState only hides the spinner once it reports all tasks completed.
     */
    private final BelsatroTaskWaiter<Boolean> taskWaiter = new BelsatroTaskWaiter<>();

    private String searchTerm = "";

    private BelsatroStyle conventionStyle;
    private boolean hasScrolledToCurrentTime = false;
    /**
     * Set when the search bar is closed while the timeline is showing. The next onPerformSearch
     * consumes it and then does not force the list view open.
     */
    private boolean isSkipSearchListResultShow = false;
    private boolean isFavouritesHighlighted = false;

    /**
     * Starts true, so the first updateContent uses the in-memory data. After that it alternates:
     * updateContent reloads from Realm through loadConvention, which sets it true again and
     * re-enters through update().
     */
    private boolean isDataUpdated = true;

    /**
     * Event-service callback for messages with what == 53 and a payload. It compares the payload
     * with each timeline slot's key and article key, refreshes the favourite view of the first
     * match and returns true; otherwise it returns false.
     */
    private final Handler.Callback onHandleMessage = message -> {
        if (message.what == 53 && message.obj != null) {
            synchronized (listOfTimeSlots) {
                for (TimeSlotVH holder : listOfTimeSlots) {
                    if (holder.timeSlot != null) {
                        if (message.obj.equals(holder.timeSlot.getKey()) || message.obj.equals(holder.timeSlot.getArticleKey())) {
                            QLog.d(TAG, "onHandleMessage: %s or %s", message.obj, holder.timeSlot.getKey());
                            holder.favouriteView.updateContent();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    };

    /**
     * All three constructors end in init, which inflates the layout and wires every listener
     * before any data arrives.
     */
    public BelsatroConventionView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroConventionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroConventionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Slides the current-time marker from its present left margin to the new x position over 400
     * ms, requesting a layout on every animation frame. Clearing earlier animations first keeps
     * two runs from fighting over the margin.
     */
    private void animateCurrentTimeChange(int newPositionX) {
        currentTimeView.clearAnimation();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentTimeView.getLayoutParams();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.leftMargin, newPositionX);

        valueAnimator.addUpdateListener(animation -> {
            params.leftMargin = (int) animation.getAnimatedValue();
            currentTimeView.requestLayout();
        });

        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    /**
     * Central completion check, called after every load and user action. When all tasks are done,
     * it reveals the timeline (unless the list is showing), scrolls once to the current time and
     * hides the spinner. Otherwise it shows the spinner and schedules itself again.
     */
    private void checkLoadingState() {
        if (conventionData == null) {
            return;
        }
        // Drops any check that is already queued, so repeated calls leave at most one pending
        // retry.
        BelsatroWorkService.cancelDelayedUiTask(checkLoadingState);

        if (taskWaiter.isAllTasksCompleted()) {
            QLog.i(TAG, "checkLoadingState: all tasks completed");
            timesScroll.setVisibility(listView.getVisibility() == VISIBLE ? GONE : VISIBLE);
            if (!hasScrolledToCurrentTime && currentTimeView.getVisibility() == VISIBLE) {
                int newScrollTo = ((ViewGroup.MarginLayoutParams) currentTimeView.getLayoutParams()).leftMargin;
                QLog.d(TAG, "smoothScrollTo(%s): %s", horizontalScroll.isSmoothScrollingEnabled(), newScrollTo + TEXT_MIN_SIZE_PX);
                // Positions the viewport 15 minutes before the marker. For example, a marker at
                // 631 px with MINUTE_WIDTH 7 scrolls to 631 - 105 = 526 px, and the ruler is
                // scrolled to the same offset.
                newScrollTo -= MINUTE_WIDTH * 15;
                horizontalScroll.scrollTo(newScrollTo, 0);
                timesScroll.scrollTo(newScrollTo, 0);
                // Resets the sentinel so the following updateTimeSlotPaddings call re-attaches the
                // slots that belong to the new scroll position.
                oldScroll = Integer.MIN_VALUE;
                hasScrolledToCurrentTime = true;
            } else {
                oldScroll = Integer.MIN_VALUE;
            }
            loadingLayout.setVisibility(GONE);
            updateTimeSlotPaddings(null);
            // Runs a second pass after 150 ms, once layout has settled, to re-apply paddings and
            // re-sync the ruler with the timeline's actual scroll.
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                updateTimeSlotPaddings(null);
                timesScroll.scrollTo(horizontalScroll.getScrollX(), 0);
            }, 150);
            QLog.d(TAG, "totalLoadingTime: %s", BelsatroUtil.time().logTimeFrom(loadingStart));
        } else {
            QLog.w(TAG, "checkLoadingState: some tasks not completed");
            // Retries every 300 ms only while tasks exist. With an empty waiter it stops polling,
            // but the spinner stays visible.
            if (!taskWaiter.isEmpty()) {
                BelsatroWorkService.runOnUiThreadDelayed(checkLoadingState, 300);
            }
            if (!hasScrolledToCurrentTime) {
                timesScroll.setVisibility(GONE);
            }
            loadingLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Combines the settings in a fixed order. Resource defaults come first, a stored list order
     * replaces the default mode, and the convention's custom JSON overrides all three values. For
     * list-versus-timeline, a stored user choice still wins over the JSON. Init calls it before
     * data arrives, and update() calls it again on the first convention.
     */
    private void checkPreferences() {
        boolean isTopControlsEnabled = BelsatroSettings.getBoolean(R.bool.belsatro_convention_top_controls_enabled);
        boolean isListOpen = BelsatroSettings.getBoolean(R.bool.belsatro_convention_is_list);
        String listDefaultMode = BelsatroSettings.preferences().loadString(PREFERENCE_LIST_ORDER, null);
        if (listDefaultMode == null) {
            listDefaultMode = BelsatroSettings.getString(R.string.belsatro_convention_default_list_mode);
        }

        if (conventionData != null) {
            BelsatroCustomData customData = conventionData.getCustomData();
            if (customData != null) {
                JSONObject json = customData.getJSON();
                if (json != null) {
                    isListOpen = json.optBoolean("is_list_open_default", isListOpen);
                    isTopControlsEnabled = json.optBoolean("is_top_controls_enabled", isTopControlsEnabled);
                    listDefaultMode = json.optString("list_default_mode", listDefaultMode);
                }
            }
        }

        if (!CTextUtils.isEmpty(listDefaultMode)) {
            listView.setOrder(listDefaultMode);
            // The button for the active order is disabled, so "order_time" disables the time
            // button and enables the venue button. loadListTimeslots later reads this state back.
            if("order_time".equals(listDefaultMode)) {
                listControlVenueButton.setEnabled(true);
                listControlTimeButton.setEnabled(false);
            } else {
                listControlVenueButton.setEnabled(false);
                listControlTimeButton.setEnabled(true);
            }
        } else {
            // With no mode configured anywhere, this falls back to venue order through the click
            // handler, which also stores the choice.
            onListOrderModeClick(listControlVenueButton);
        }
        topControlLayout.setVisibility(isTopControlsEnabled ? VISIBLE : GONE);

        isFavouritesHighlighted = BelsatroSettings.preferences().loadBoolean(PREFERENCE_IS_FAVOURITES_ONLY, false);
        updateFavouriteButton(isFavouritesHighlighted);

        // A stored list or timeline choice takes precedence over the value from resources or
        // custom JSON.
        isListOpen = BelsatroSettings.preferences().loadBoolean(PREFERENCE_IS_LIST, isListOpen);
        toggleListVisibility(isListOpen);
    }

    /**
     * Decides between local and remote time slots. It reuses a fetch task that is still pending,
     * or registers a new one, then counts the stored slots for this convention off the main
     * thread.
     */
    private void checkTimeslotLoading() {
        FutureTask<Boolean> currentTask = taskWaiter.getTask(TASK_FETCH_TIMESLOTS);

        if(currentTask == null || currentTask.isDone()) {
            currentTask = taskWaiter.obtainSimpleBooleanTask();
            taskWaiter.addTask(currentTask, TASK_FETCH_TIMESLOTS);
        }

        BelsatroRealmHelper.read(realm -> {
            if(conventionData == null) {
                return false;
            }
            return realm.where(BelsatroTimeSlotData.class)
                    .equalTo("conventionKey", conventionData.getKey()).count() > 0;
        }).onResult(result -> {
            // Local slots are used only when some exist and they are younger than the update
            // threshold. Otherwise the network fetch starts from the first page (null token).
            if(result != null && result && !shouldUpdateTimeslots()) {
                endTask(TASK_FETCH_TIMESLOTS);
                updateTimeslotContent();
            } else {
                fetchTimeslots(null);
            }
        }).runTransactionAsync();
    }

    /**
     * Decodes the convention image on a worker thread and sets it as a repeating background of the
     * timeline frame, back on the UI thread. The method does nothing without data, an image or the
     * frame, and nothing when decoding yields no bitmap.
     */
    private void createConventionBackgroundImage() {
        if (conventionData == null || conventionData.getImage() == null || nestedFrame == null) {
            return;
        }
        ImageChooser chooser = conventionData.getImage().getImageChooser();
        BelsatroWorkService.execute(() -> {
            Bitmap bitmap = BelsatroImageService.getInstance().getBitmap(chooser);
            if (bitmap == null)
                return;
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Alpha 128 of 255 draws the tile at roughly half opacity behind the slots.
            background.setAlpha(128);

            BelsatroWorkService.runOnUiThread(() -> nestedFrame.setBackground(background));
        });
    }

    private DayVH createDayViewHolder() {
        return new DayVH(LayoutInflater.from(getContext())
                .inflate(R.layout.belsatro_day_layout, daysLayout, false));
    }

    private TimeSlotVH createTimeSlotVH() {
        return new TimeSlotVH(LayoutInflater.from(getContext()).inflate(R.layout.belsatro_time_slot_layout, null, false));
    }

    private VenueVH createVenueVH() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return new VenueVH(inflater.inflate(R.layout.belsatro_venue_layout, venuesLayout, false),
                inflater.inflate(R.layout.belsatro_convention_left_venue_view, leftVenuesLayout, false));
    }

    /**
     * Running a FutureTask completes it, which is how checkLoadingState learns that the named load
     * is finished. An unknown id is only logged.
     */
    private void endTask(String taskId) {
        FutureTask<Boolean> task = taskWaiter.getTask(taskId);
        if (task != null) {
            task.run();
        }
        QLog.i(TAG, "endTask[%s]", taskId);
    }

    /**
     * Requests one page of slots. When the response carries a next token, it recurses with it;
     * after the last page it refreshes the visible content and completes the fetch task.
     */
    private void fetchTimeslots(String nextToken) {
        if (conventionData == null) {
            return;
        }

        long start = System.currentTimeMillis();

        FetchConventionTimeslots fetchTimeslots = new FetchConventionTimeslots(conventionData.getKey(), nextToken);

        fetchTimeslots.setOnAfterRequestListener(success -> {
            // A failed page clears the stored update time, so the next checkTimeslotLoading treats
            // the data as stale and fetches again.
            if (!success) {
                resetConventionInternalUpdateTime();
            }

            String nextNextToken = fetchTimeslots.getNextNextToken();
            if (!CTextUtils.isEmpty(nextNextToken)) {
                fetchTimeslots(nextNextToken);
            } else {
                QLog.i(TAG, "Convention Timeslots fetched [%s]", BelsatroUtil.time().logTimeFrom(start));
                updateTimeslotContent();

                endTask(TASK_FETCH_TIMESLOTS);
            }
        }).runRequest();
    }

    private BelsatroConventionDayData getSelectedDay() {
        return selectedDay;
    }

    /**
     * Attaches or detaches slot views by horizontal range. The band runs from scrollX - 100 to
     * scrollX + windowWidth + 100. For example, with scrollX 1000 and windowWidth 500 the band is
     * 900..1600: a slot at 800 px that is 50 px wide is detached, while one 200 px wide stays.
     */
    private void getVisibleTimeSlots(int scrollX) {
        synchronized (movingTimeSlots) {
            movingTimeSlots.clear();
        }

        int minBorder = scrollX - OFFSET_RECOUNT;
        int maxBorder = scrollX + windowWidth + OFFSET_RECOUNT;
        synchronized (listOfTimeSlots) {
            for (TimeSlotVH timeSlotVH : listOfTimeSlots) {
                if ((timeSlotVH.leftPx < minBorder && (timeSlotVH.leftPx + timeSlotVH.widthPx < minBorder)) || (timeSlotVH.leftPx > maxBorder)) {
                    if (timeSlotVH.itemView.getParent() != null) {
                        nestedFrame.removeView(timeSlotVH.itemView);
                    }
                } else {
                    synchronized (movingTimeSlots) {
                        movingTimeSlots.add(timeSlotVH);
                    }

                    // Views enter nestedFrame only when first needed, and are sized and placed at
                    // that moment.
                    if (timeSlotVH.itemView.getParent() == null) {
                        if (timeSlotVH.timeSlot != null) {
                            nestedFrame.addView(timeSlotVH.itemView);

                            String venueID = timeSlotVH.timeSlot.getVenueID();
                            VenueVH venueVH;
                            synchronized (venues) {
                                venueVH = venues.get(venueID);
                            }

                            if (venueVH != null) {
                                // Aligns the slot vertically with its venue lane by taking the
                                // difference of the two on-screen y positions. The reused int
                                // arrays avoid an allocation for every slot.
                                venueVH.itemView.getLocationOnScreen(position1);
                                nestedFrame.getLocationOnScreen(position2);
                                BelsatroUtil.view(timeSlotVH.itemView)
                                        .setViewHeight(venueVH.timeSlotsLane.getHeight())
                                        .setMarginTop(position1[1] - position2[1])
                                        .setMarginLeft(timeSlotVH.leftPx);
                            }
                        }
                    }
                }
            }
        }
        // Re-raises the marker, because newly added slot views would otherwise draw over it.
        currentTimeView.bringToFront();
    }

    /**
     * Reads the window width first, since visibility passes depend on it. The event callback is
     * registered here and again in onResume.
     */
    private void init(Context context) {
        windowWidth = BelsatroUtil.view().getWindowWidth(context);
        BelsatroEventService.getInstance().addCallback(onHandleMessage);

        LayoutInflater.from(context).inflate(R.layout.belsatro_convention_view, this, true);

        topControlLayout = findViewById(R.id.belsatro_convention_view_top_control_layout);
        nestedFrame = findViewById(R.id.convention_view_nested_relative_layout);
        currentTimeView = findViewById(R.id.convention_view_current_time);
        horizontalScroll = findViewById(R.id.convention_view_inner_scroll);

        NestedScrollView outerScroll = findViewById(R.id.convention_view_outer_scroll);
        // Vertical scrolling changes where lanes sit on screen, so the paddings are refreshed
        // without moving the ruler.
        outerScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onVerticalScrollListener);

        timeLayout = findViewById(R.id.convention_view_time_layout);
        leftVenuesLayout = findViewById(R.id.convention_view_left_venues_layout);
        venuesLayout = findViewById(R.id.convention_view_venues_layout);

        timesScroll = findViewById(R.id.convention_view_time_scroll);
        // The ruler cannot be dragged by the user. It only follows horizontalScroll through
        // scrollTo calls.
        timesScroll.setScrollingEnabled(false);

        daysFrame = findViewById(R.id.convention_view_day_frame);
        daysScroll = findViewById(R.id.convention_view_day_scroll);
        daysLayout = findViewById(R.id.convention_view_day_layout);

        listView = findViewById(R.id.belsatro_convention_list_view);

        loadingLayout = findViewById(R.id.convention_view_loading_layout);

        changeButton = findViewById(R.id.belsatro_convention_change_button);
        changeButton.setOnClickListener(this::onToggleListClick);
        listControlLayout = findViewById(R.id.convention_view_list_control_layout);
        listControlTimeButton = findViewById(R.id.convention_view_list_control_left_button_time);
        listControlTimeButton.setOnClickListener(this::onListOrderModeClick);
        listControlVenueButton = findViewById(R.id.convention_view_list_control_right_button_venues);
        listControlVenueButton.setOnClickListener(this::onListOrderModeClick);

        favouritesOnlyButton = findViewById(R.id.convention_favourites_only_button);
        favouritesOnlyButton.setOnClickListener(this::onFavouritesOnlyClick);

        searchView = findViewById(R.id.convention_view_search_view);
        searchView.setShowSearchButton(false);
        searchView.setOnSearchListener(this::onPerformSearch);

        searchButton = findViewById(R.id.convention_search_button);
        searchButton.setOnClickListener(this::onToggleSearch);

        notificationButton = findViewById(R.id.convention_notification_button);
        notificationButton.setOnClickListener(this::onToggleNotificationSettingsClick);

        popup = findViewById(R.id.convention_view_popup);
        popup.setTitle(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_title));
        popup.setDescription(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_description));
        popup.setButtonText(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_button_text));
        popup.setOnClickListener(this::onFavouritesOnlyClick);

        blockView = findViewById(R.id.convention_view_block_view);
        blockView.setOnClickListener(v -> toggleNotificationSettingsVisibility(false));

        notificationSettingsCard = findViewById(R.id.convention_view_notification_settings_card);
        notificationSettingsView = findViewById(R.id.convention_view_notification_settings_view);

        checkPreferences();
        // The scroll listener is attached last, after every view it touches has been looked up.
        horizontalScroll.setOnScrollChangeListener(this::onHorizontalScrollListener);
    }

    /**
     * Re-reads the convention by key and copies it out of Realm, so the result stays usable after
     * the read transaction. A missing record leaves the view unchanged.
     */
    private void loadConvention() {
        if (conventionData == null) {
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            BelsatroConventionData savedData = realm.where(BelsatroConventionData.class)
                    .equalTo("key", conventionData.getKey()).findFirst();

            if(savedData != null) {
                return realm.copyFromRealm(savedData);
            }

            return null;
        }).onResult(result -> {
            if(result == null) {
                return;
            }
            isDataUpdated = true;
            update(result);
        }).runTransactionAsync();
    }

    /**
     * Fills the list view for the current mode. A non-empty search term matches title,
     * description, time text or search terms across every day of this convention, and the
     * favourites filter is not applied then. Without a search term, it shows the selected day,
     * optionally limited to favourites.
     */
    private void loadListTimeslots() {
        if (conventionData == null || selectedDay == null) {
            QLog.w(TAG, "No selected day");
            return;
        }

        FutureTask<Boolean> currentTask = taskWaiter.obtainSimpleBooleanTask();
        taskWaiter.addTask(currentTask, TASK_LIST_TIMESLOTS);

        String dayId = selectedDay.getId();

        BelsatroRealmHelper.read(realm -> {
            RealmQuery<BelsatroTimeSlotData> baseQuery = realm.where(BelsatroTimeSlotData.class);

            if (!CTextUtils.isEmpty(searchTerm)) {
                QLog.d(TAG, "Realm search: %s", searchTerm);
                // Case-insensitive substring match on four fields. The convention filter uses
                // contains rather than equality.
                baseQuery.beginGroup().contains("searchTerms", searchTerm, Case.INSENSITIVE)
                        .or()
                        .contains("title", searchTerm, Case.INSENSITIVE)
                        .or()
                        .contains("description", searchTerm, Case.INSENSITIVE)
                        .or()
                        .contains("timeText", searchTerm, Case.INSENSITIVE)
                        .endGroup()
                        .contains("conventionKey", conventionData.getKey());
            } else {
                if(isFavouritesHighlighted) {
                    RealmResults<BelsatroFavouriteData> favouriteResults = realm.where(BelsatroFavouriteData.class).findAll();

                    // Favourite keys are compared against both the slot key and the article key,
                    // so a slot counts as a favourite whether the slot itself or its article was
                    // starred. A null entry leaves a null in the array.
                    String[] ids = new String[favouriteResults.size()];
                    for(int i = 0; i < favouriteResults.size(); i++) {
                        BelsatroFavouriteData favouriteData = favouriteResults.get(i);
                        if(favouriteData != null) {
                            ids[i] = favouriteData.getKey();
                        }
                    }
                    baseQuery.equalTo("dayId", dayId).beginGroup().in("key", ids)
                            .or()
                            .in("articleKey", ids).endGroup();
                } else {
                    baseQuery.equalTo("dayId", dayId);
                }
            }

            RealmResults<BelsatroTimeSlotData> results = baseQuery.findAll();

            if(results != null) {
                return realm.copyFromRealm(results);
            }

            return null;
        }).onResult(result -> {
            // An enabled venue button means time order is active (see checkPreferences), so the
            // order is recovered from the button state.
            if(listControlVenueButton.isEnabled()) {
                listView.setOrder("order_time");
            } else {
                listView.setOrder("order_venue");
            }

            if(result != null) {
                listView.updateTimeSlots(result);
            }

            // The "no favourites" popup appears only in favourites mode when the query returns
            // nothing or null.
            togglePopup(isFavouritesHighlighted && (result == null || result.isEmpty()));
            endTask(TASK_LIST_TIMESLOTS);
        }).runTransactionAsync();
    }

    /**
     * Loads slots for the timeline. The query matches the selected day or the whole convention,
     * and updateTimelineTimeslots later drops every slot whose day id differs from the selected
     * day.
     */
    private void loadTimelineTimeslots() {
        if (conventionData == null || selectedDay == null) {
            QLog.w(TAG, "No selected day");
            return;
        }

        long start = System.currentTimeMillis();

        FutureTask<Boolean> currentTask = taskWaiter.obtainSimpleBooleanTask();
        taskWaiter.addTask(currentTask, TASK_TIMELINE_LOAD);

        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroTimeSlotData> results = realm.where(BelsatroTimeSlotData.class)
                    .equalTo("dayId", selectedDay.getId())
                    .or()
                    .equalTo("conventionKey", conventionData.getKey()).findAll();

            if(results != null) {
                return realm.copyFromRealm(results);
            }

            return null;
        }).onResult(result -> {
            QLog.i(TAG, "Convention Timeslots[%s] loaded [%s]", result != null ? result.size() : 0, BelsatroUtil.time().logTimeFrom(start));
            updateTimelineTimeslots(result);
        }).runTransactionAsync();
    }

    /**
     * Ignores a repeat of the same non-empty day id. A null item or a new id replaces the
     * selection and rebuilds everything through updateContent.
     */
    private void onDaySelected(BelsatroConventionDayData item) {
        String newId = item != null ? item.getId() : null;
        String oldId = selectedDay != null ? selectedDay.getId() : null;
        if (!CTextUtils.isEmpty(oldId) && oldId.equals(newId)) {
            QLog.d(TAG, "Same day selected");
            return;
        }

        selectedDay = item;
        updateContent();

        // Call manually scroll handling to force updateTimeSlotPaddings
        BelsatroWorkService.runOnUiThreadDelayed(() -> onHorizontalScrollListener(), 100);
    }

    /**
     * Flips the favourites filter and stores it. The list reloads right away when visible;
     * otherwise it is cleared and reloads when shown again. Timeline slots only update their
     * favourite display.
     */
    private void onFavouritesOnlyClick(View view) {
        togglePopup(false);
        isFavouritesHighlighted = !isFavouritesHighlighted;
        BelsatroSettings.preferences().storeBoolean(PREFERENCE_IS_FAVOURITES_ONLY, isFavouritesHighlighted);

        boolean isList = listView.getVisibility() == VISIBLE;
        updateFavouriteButton(isFavouritesHighlighted);
        if (isList) {
            loadListTimeslots();
        } else {
            listView.clear();
        }
        updateTimelineFavouriteStatus();
        checkLoadingState();
    }

    /**
     * Scroll listener of the timeline. It keeps the ruler at the same offset and shifts slot
     * content for the new position.
     */
    private void onHorizontalScrollListener(View data, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        timesScroll.scrollTo(scrollX, 0);
        updateTimeSlotPaddings(scrollX);
    }

    /**
     * Stores the chosen order, marks the active button as disabled and reloads the list. A view
     * that matches neither button only triggers the reload.
     */
    private void onListOrderModeClick(View view) {
        if(listControlTimeButton.equals(view)) {
            listControlTimeButton.setEnabled(false);
            listControlVenueButton.setEnabled(true);
            listView.setOrder("order_time");
            BelsatroSettings.preferences().storeString(PREFERENCE_LIST_ORDER, "order_time");
        } else if(listControlVenueButton.equals(view)) {
            listControlTimeButton.setEnabled(true);
            listControlVenueButton.setEnabled(false);
            listView.setOrder("order_venue");
            BelsatroSettings.preferences().storeString(PREFERENCE_LIST_ORDER, "order_venue");
        }

        loadListTimeslots();
        checkLoadingState();
    }

    /**
     * A non-empty term searches across all days, so every day chip is deselected. An empty term
     * rebuilds the chips, which restores the selection. Either way the list is cleared and
     * re-queried.
     */
    private void onPerformSearch(String term) {
        searchTerm = term;

        if (!CTextUtils.isEmpty(searchTerm)) {
            synchronized (days) {
                for (DayVH view : days.values()) {
                    view.setSelected(false);
                }
            }
        } else {
            updateDays();
        }

        listView.setSearch(!CTextUtils.isEmpty(searchTerm));
        listView.clear();
        loadListTimeslots();

        // The flag is reset here, and the list is not forced open and no loading check runs for
        // this search.
        if (isSkipSearchListResultShow) {
            isSkipSearchListResultShow = false;
            return;
        }

        if (listView.getVisibility() != VISIBLE) {
            toggleListVisibility(true);
        }
        checkLoadingState();
    }

    /**
     * Resetting the scroll flag makes the timeline jump back to the current time the next time it
     * finishes loading.
     */
    private void onToggleListClick(View view) {
        hasScrolledToCurrentTime = false;
        boolean isList = listView.getVisibility() != VISIBLE;
        BelsatroSettings.preferences().storeBoolean(PREFERENCE_IS_LIST, isList);
        toggleListVisibility(isList);
        if (isList) {
            loadListTimeslots();
        } else {
            loadTimelineTimeslots();
        }
        checkLoadingState();
    }

    private void onToggleNotificationSettingsClick(View view) {
        toggleNotificationSettingsVisibility(notificationSettingsCard.getVisibility() != VISIBLE);
    }

    private void onToggleSearch(View view) {
        toggleSearchView(!(searchView.getVisibility() == VISIBLE));
    }

    /**
     * Vertical scrolling keeps scrollX as it is, so passing null makes updateTimeSlotPaddings read
     * it from horizontalScroll.
     */
    private void onVerticalScrollListener(View data, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateTimeSlotPaddings(null);
    }

    private void pauseCurrentTimeUpdate() {
        BelsatroWorkService.cancelDelayedUiTask(currentTimeUpdate);
    }

    /**
     * Removes rows for venue ids absent from the latest data, in two passes so the map is never
     * modified while its key set is being iterated.
     */
    private void removeUnusedVenues(Set<String> usedVenueIds) {
        synchronized (venues) {
            HashSet<String> venuesToRemove = new HashSet<>();

            for (String id : venues.keySet()) {
                if (!usedVenueIds.contains(id)) {
                    venuesToRemove.add(id);
                }
            }

            for (String id : venuesToRemove) {
                VenueVH venueVH = venues.remove(id);
                if (venueVH != null) {
                    venuesLayout.removeView(venueVH.itemView);
                    leftVenuesLayout.removeView(venueVH.venueView);
                }
            }
        }
    }

    /**
     * A single Runnable instance, so cancelDelayedUiTask can find and drop a previously queued
     * check.
     */
    private final Runnable checkLoadingState = this::checkLoadingState;

    /**
     * Clears the update time both on the in-memory data and on the stored record, so
     * shouldUpdateTimeslots reports stale data on the next check.
     */
    private void resetConventionInternalUpdateTime() {
        BelsatroRealmHelper.transaction(realm -> {
            if(conventionData != null) {
                conventionData.setInternalUpdateTime(null);
                BelsatroConventionData savedData = realm.where(BelsatroConventionData.class)
                        .equalTo("key", conventionData.getKey()).findFirst();
                if (savedData != null) {
                    savedData.setInternalUpdateTime(null);
                }
            }
        }).runTransactionAsync();
    }

    /**
     * Applies the style's accessibility data to the whole view and gives the three icon buttons
     * content descriptions. Nothing happens until a style is known.
     */
    private void setAccessibility() {
        if(conventionStyle == null) {
            return;
        }

        BelsatroAccessibilityData data = conventionStyle.getAccessibility();

        BelsatroUtil.accessibility(this)
                .setAccessibilityData(data);

        BelsatroUtil.accessibility(favouritesOnlyButton)
                .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_fab_button_content));

        BelsatroUtil.accessibility(searchButton)
                .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_convention_search_button_content));

        BelsatroUtil.accessibility(notificationButton)
                .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_convention_notification_button_content));
    }

    /**
     * Paints the top bar and tints only its ImageButton children with a contrast colour computed
     * from the background; other children keep their look.
     */
    private void setTopLayoutStyle(int color) {
        int contrastColor;
        topControlLayout.setBackgroundColor(color);
        for(int i = 0; i < topControlLayout.getChildCount(); i++) {
            View view = topControlLayout.getChildAt(i);
            if(view instanceof ImageButton) {
                contrastColor = BelsatroUtil.color().getContrastColor(color);
                ((ImageButton) view).setColorFilter(contrastColor);
            }
        }
    }

    /**
     * Matches the marker height to the venue rows. Before layout the measured height is 0, so it
     * retries every 200 ms until the rows have been measured.
     */
    private void setupCurrentTimeHeight() {
        int height = venuesLayout.getMeasuredHeight();
        if(height > 0) {
            BelsatroUtil.view(currentTimeView).setViewHeight(height);
        } else {
            BelsatroWorkService.runOnUiThreadDelayed(this::setupCurrentTimeHeight, 200);
        }
    }

    private void setupNotificationSettings() {
        if(conventionData == null) {
            return;
        }

        notificationSettingsView.setConvention(conventionData);
    }

    /**
     * Stale means the internal update time fails the seven-day check in shouldUpdate. Without a
     * convention it reports false.
     */
    private boolean shouldUpdateTimeslots() {
        if(conventionData == null) {
            return false;
        }

        long threshold = TimeUnit.DAYS.toMillis(7);
        return BelsatroUtil.time().shouldUpdate(conventionData.getInternalUpdateTime(), threshold);
    }

    /**
     * Fades the dimming overlay between its current alpha and 1 or 0 over 300 ms. When hiding, it
     * is disabled at once and AnimationEndListener gets it at the end of the fade.
     */
    private void toggleBlockingView(boolean isVisible) {
        ObjectAnimator blockToggleAnimator = ObjectAnimator.ofPropertyValuesHolder(blockView,
                PropertyValuesHolder.ofFloat("alpha", blockView.getAlpha(), (isVisible ? 1 : 0)));
        blockToggleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        blockToggleAnimator.setDuration(300);

        if(isVisible) {
            blockView.setEnabled(true);
            blockView.setVisibility(VISIBLE);
        } else {
            blockView.setEnabled(false);
            blockToggleAnimator.addListener(new AnimationEndListener(blockView));
        }
        blockToggleAnimator.start();
    }

    /**
     * A no-op when the requested mode is already showing. List mode stops the current-time loop;
     * timeline mode closes the search bar and restarts the loop. Either way the popup is hidden.
     */
    private void toggleListVisibility(final boolean isList) {
        if (isList == (listView.getVisibility() == VISIBLE)) {
            return;
        }

        if (isList) {
            changeButton.setImageResource(R.drawable.belsatro_ic_convention);
            listView.setVisibility(VISIBLE);
            timesScroll.setVisibility(GONE);
            listControlLayout.setVisibility(VISIBLE);
            pauseCurrentTimeUpdate();
        } else {
            toggleSearchView(false);
            changeButton.setImageResource(R.drawable.belsatro_ic_list);
            listView.setVisibility(GONE);
            timesScroll.setVisibility(VISIBLE);
            listControlLayout.setVisibility(GONE);
            updateCurrentTime();
        }
        togglePopup(false);
    }

    /**
     * Slides the settings card by animating its top margin between -cardHeight (off screen) and 0,
     * and fades the overlay with it. Hiding a card that is not visible only fades the overlay.
     */
    private void toggleNotificationSettingsVisibility(boolean isVisible) {
        ValueAnimator valueAnimator = null;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) notificationSettingsCard.getLayoutParams();

        int cardHeight = BelsatroUtil.view().getViewHeight(notificationSettingsCard);

        if(isVisible) {
            notificationSettingsCard.setVisibility(View.VISIBLE);
            notificationSettingsView.updateContent();
            notificationButton.setImageResource(R.drawable.belsatro_ic_notifications_filled);

            // A margin of 0 means the card has not been positioned yet, so the slide starts from
            // fully hidden. For example, a 300 px card runs from -300 to 0.
            int startMarginTop = params.topMargin != 0 ? params.topMargin : -cardHeight;
            valueAnimator = ValueAnimator.ofInt(startMarginTop, 0);
        } else if(notificationSettingsCard.getVisibility() == VISIBLE) {
            notificationButton.setImageResource(R.drawable.belsatro_ic_notifications_hollow);
            valueAnimator = ValueAnimator.ofInt(params.topMargin, -cardHeight);
        }

        toggleBlockingView(isVisible);

        if(valueAnimator != null) {
            valueAnimator.addUpdateListener(animation -> {
                params.topMargin = (int) animation.getAnimatedValue();
                notificationSettingsCard.requestLayout();
                // When hiding, the card becomes INVISIBLE once the margin reaches -cardHeight, so
                // it stops taking touches.
                if(!isVisible && params.topMargin <= -cardHeight) {
                    notificationSettingsCard.setVisibility(View.INVISIBLE);
                }
            });
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(300);

            valueAnimator.start();
        }
    }

    /**
     * Fades the popup in whenever asked to show it. Fading out happens only if it is visible, and
     * AnimationEndListener gets it when the fade ends.
     */
    private void togglePopup(boolean isVisible) {
        popup.clearAnimation();
        if(isVisible) {
            popup.setVisibility(VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            popup.startAnimation(fadeInAnimation);
        } else {
            if(popup.getVisibility() == VISIBLE) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new AnimationEndListener(popup));
                popup.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * The search bar and the day strip share the same space, so showing one hides the other.
     * Closing with an active term clears it and, in timeline mode, sets the flag that keeps the
     * list from opening.
     */
    private void toggleSearchView(boolean isShow) {
        if (isShow) {
            searchButton.setImageResource(R.drawable.belsatro_ic_search_off);
            searchView.setVisibility(View.VISIBLE);
            searchView.openKeyboard();
            daysFrame.setVisibility(View.GONE);
        } else {
            daysFrame.setVisibility(View.VISIBLE);
            searchButton.setImageResource(R.drawable.belsatro_ic_search);
            searchView.setVisibility(View.GONE);

            if (!CTextUtils.isEmpty(searchTerm)) {
                if (listView.getVisibility() == GONE) {
                    isSkipSearchListResultShow = true;
                }

                searchView.setSearchTerm(null);
            }

            searchView.hideKeyboard();
        }
    }

    /**
     * Rebuilds everything for the current convention in order: days, venue rows, the list view's
     * reference data, removal of stale venues, slot loading, the ruler, the marker and its height,
     * and finally the loading check.
     */
    private void updateAllData() {
        if(conventionData == null) {
            return;
        }

        RealmList<BelsatroVenueData> venuesData = conventionData.getVenues();

        // Sorts the convention's own venue list in place by position, so both views show venues in
        // the same order.
        Collections.sort(venuesData, venueSorter);

        updateDays();
        Set<String> usedVenueIds = updateVenues(venuesData);
        listView.setConventionStyle(conventionStyle);
        listView.updateVenues(venuesData);
        listView.updateDays(conventionData.getDays());
        removeUnusedVenues(usedVenueIds);
        checkTimeslotLoading();
        updateTimePeriods();
        updateCurrentTime();
        setupCurrentTimeHeight();
        checkLoadingState();
    }

    /**
     * Entry point for every refresh, including day changes and remote updates. The remote
     * connection is created once per view, and its update callback re-enters here.
     */
    private void updateContent() {
        QLog.d(TAG, "totalLoadingTime: loading started");
        loadingStart = System.currentTimeMillis();

        if (conventionData == null) {
            QLog.w(TAG, "UpdateContent() conventionView: null");
            return;
        }

        if (firebaseConnection == null) {
            firebaseConnection = ConventionFirebaseConnection.init(conventionData.getKey());
            firebaseConnection.startConnection(getLifecycleOwner());
            firebaseConnection.setOnUpdate(this::updateContent);
        }

        // Alternates between reloading the convention from Realm and applying it (see
        // isDataUpdated). A remote update therefore first re-reads the stored record and then
        // rebuilds with it.
        if (!isDataUpdated) {
            loadConvention();
        } else {
            updateAllData();
            isDataUpdated = false;
        }

        setAccessibility();
    }

    /**
     * A shared Runnable so pauseCurrentTimeUpdate can cancel exactly the queued refresh.
     */
    private final Runnable currentTimeUpdate = this::updateCurrentTime;

    /**
     * Places the marker while the current time lies between the selected day's start and end,
     * otherwise hides it, and then reschedules itself every 5 seconds. Without a selected day it
     * returns before rescheduling, so the loop stops.
     */
    private void updateCurrentTime() {
        BelsatroConventionDayData day = getSelectedDay();
        if (day == null) {
            return;
        }
        Calendar calendarNow = BelsatroUtil.time().getCalendarNow();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(day.getStart());
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(day.getEnd());

        if (calendarNow.after(startDate) && calendarNow.before(endDate)) {
            // Uses seconds since midnight for both times. For example, start 09:00 gives 32400 and
            // now 10:30:00 gives 37800, a difference of 5400 s. With MINUTE_WIDTH 7 and 1 dp equal
            // to 1 px, the marker goes to 5400 * 7 / 60 + 1 = 631 px.
            int startOfDay = (int) (TimeUnit.MINUTES.toSeconds(startDate.get(Calendar.MINUTE)) + TimeUnit.HOURS.toSeconds(startDate.get(Calendar.HOUR_OF_DAY)));
            int nowOfDay = (int) (calendarNow.get(Calendar.SECOND) + TimeUnit.MINUTES.toSeconds(calendarNow.get(Calendar.MINUTE)) + TimeUnit.HOURS.toSeconds(calendarNow.get(Calendar.HOUR_OF_DAY)));

            int timeSinceStart = nowOfDay - startOfDay;
            // Handles days that cross midnight. With start 22:00 and now 01:00, the difference of
            // -75600 s becomes 10800 s, which is 180 minutes.
            if (timeSinceStart < 0) {
                timeSinceStart += 60 * 60 * 24;
            }

            int newPosition = (timeSinceStart * MINUTE_WIDTH / 60) + ONE_DP_IN_PX;
            animateCurrentTimeChange(newPosition);
            currentTimeView.setVisibility(VISIBLE);
        } else {
            currentTimeView.setVisibility(GONE);
        }

        pauseCurrentTimeUpdate();
        BelsatroWorkService.runOnUiThreadDelayed(currentTimeUpdate, 5000);
    }

    /**
     * Clears the map and views first, so every day gets a fresh chip. A chip is marked selected
     * only when a day is selected and its id is non-empty.
     */
    private void updateDays() {
        if (conventionData == null) {
            return;
        }

        synchronized (days) {
            days.clear();
        }
        daysLayout.removeAllViews();

        RealmList<BelsatroConventionDayData> item = conventionData.getDays();
        if (item == null) {
            QLog.w(TAG, "No day data");
            return;
        }

        QLog.d(TAG, "days count: %s", item.size());

        DayVH view;
        synchronized (days) {
            for (BelsatroConventionDayData dayData : item) {
                view = days.get(dayData.getId());
                if (view == null) {
                    view = createDayViewHolder();
                    days.put(dayData.getId(), view);
                    daysLayout.addView(view.itemView);
                }

                view.update(dayData, conventionStyle, this::onDaySelected);
                if(selectedDay != null) {
                    String idString = dayData.getId();
                    if(!CTextUtils.isEmpty(idString)) {
                        view.setSelected(idString.equals(selectedDay.getId()));
                    }
                }
            }
        }
    }

    private void updateFavouriteButton(boolean isFavouritesOnly) {
        if(isFavouritesOnly) {
            favouritesOnlyButton.setImageResource(R.drawable.belsatro_ic_star_filled);
        } else {
            favouritesOnlyButton.setImageResource(R.drawable.belsatro_ic_star_hollow);
        }
    }

    /**
     * Recounts the attached slots when the scroll offset has moved more than OFFSET_RECOUNT since
     * the last pass, then shifts each nearby slot's content so it stays in view.
     */
    private void updateTimeSlotPaddings(Integer scrollX) {
        if (scrollX == null) {
            scrollX = horizontalScroll.getScrollX();
        }

        if (oldScroll == Integer.MIN_VALUE || Math.abs(scrollX - oldScroll) > OFFSET_RECOUNT) {
            getVisibleTimeSlots(scrollX);
            oldScroll = scrollX;
        }

        int padding;
        synchronized (movingTimeSlots) {
            for (TimeSlotVH holder : movingTimeSlots) {
                padding = holder.leftPx - scrollX;
                // A slot that starts left of the viewport but still overlaps it moves its content
                // right, without passing its own end. For example, with left 1000, scrollX 1100,
                // width 300 and content 120, the content shifts by 100; at scrollX 1250 the shift
                // caps at 300 - 120 = 180.
                if (padding < 0 && Math.abs(padding) < holder.itemView.getWidth()) {
                    padding = Math.min(-padding, holder.itemView.getWidth() - holder.contentFrame.getWidth());
                    holder.contentFrame.setTranslationX(padding);
                } else {
                    if (holder.contentFrame.getTranslationX() != 0) {
                        holder.contentFrame.setTranslationX(0f);
                    }
                }
            }
        }
    }

    private void updateTimelineFavouriteStatus() {
        synchronized (listOfTimeSlots) {
            for(TimeSlotVH timeSlotVH : listOfTimeSlots) {
                timeSlotVH.setShowFavouriteStatus(isFavouritesHighlighted);
            }
        }
    }

    /**
     * Rebuilds the timeline holders. Matching runs on a worker thread, and binding and view
     * changes run on the UI thread. Slots are skipped when they belong to another day, when their
     * venue has no row, or when the pool returns no holder.
     */
    private void updateTimelineTimeslots(List<BelsatroTimeSlotData> articles) {
        if (articles == null) {
            QLog.w(TAG, "No timeslot data");
            return;
        }

        BelsatroConventionDayData day = getSelectedDay();

        QLog.d(TAG, "timeSlot count: %d", articles.size());
        final List<TimeSlotVH> list = new ArrayList<>();
        // All pooled holders are returned first, so the holders acquired below replace the
        // previous set.
        timeSlotPool.releaseAll();

                BelsatroWorkService.execute(() -> {
                    String dayId;
                    VenueVH venue;
                    for (BelsatroTimeSlotData timeSlotItem : articles) {
                        dayId = timeSlotItem.getDayId();
                        if (day == null || CTextUtils.isEmpty(dayId) || !dayId.equals(day.getId())) {
                            continue;
                        }

                        synchronized (venues) {
                            venue = venues.get(timeSlotItem.getVenueID());
                        }
                        if (venue == null) {
                            continue;
                        }

                        TimeSlotVH holder = timeSlotPool.acquire();
                        if (holder == null) {
                            continue;
                        }

                        holder.timeSlot = timeSlotItem;
                        list.add(holder);
                    }

                    BelsatroWorkService.runOnUiThread(() -> {
                        for(TimeSlotVH timeSlotVH : list) {
                            if(timeSlotVH.timeSlot != null) {
                                if(day != null) {
                                    timeSlotVH.setParentStyle(conventionStyle);
                                    timeSlotVH.updateInTimeline(day, timeSlotVH.timeSlot);
                                }
                                timeSlotVH.setShowFavouriteStatus(isFavouritesHighlighted);
                            }
                        }

                            // Detaches the views attached by the last visibility pass. After the
                            // task ends, checkLoadingState resets oldScroll, so the new holders
                            // are attached on the next padding update.
                            synchronized (movingTimeSlots) {
                            for (TimeSlotVH holder : movingTimeSlots) {
                                if (holder.itemView.getParent() != null) {
                                    nestedFrame.removeView(holder.itemView);
                                }
                            }
                        }

                        synchronized (listOfTimeSlots) {
                            listOfTimeSlots.clear();
                            listOfTimeSlots.addAll(list);
                        }

                        endTask(TASK_TIMELINE_LOAD);

                        checkLoadingState();
                    });
                });
    }

    /**
     * Reloads whichever view is showing, after local slots were confirmed or a fetch finished.
     */
    private void updateTimeslotContent() {
        if (listView.getVisibility() == VISIBLE) {
            loadListTimeslots();
        } else {
            loadTimelineTimeslots();
        }
    }

    /**
     * Creates rows only for unseen venue ids and rebinds existing ones. It returns every id in the
     * data, which removeUnusedVenues uses to drop the rest.
     */
    private Set<String> updateVenues(List<BelsatroVenueData> venuesData) {
        HashSet<String> usedVenueIds = new HashSet<>();
        VenueVH venue;
        synchronized (venues) {
            for (BelsatroVenueData venueItem : venuesData) {
                usedVenueIds.add(venueItem.getId());

                venue = venues.get(venueItem.getId());
                if (venue == null) {
                    venue = createVenueVH();
                    venues.put(venueItem.getId(), venue);
                    venuesLayout.addView(venue.itemView);
                    leftVenuesLayout.addView(venue.venueView);
                }

                venue.bindVenue(conventionStyle, venueItem);
            }
        }
        return usedVenueIds;
    }

    /**
     * Returns true when the back press was consumed by closing the notification settings card;
     * otherwise the caller handles it.
     */
    public boolean goBack() {
        if (notificationSettingsCard.getVisibility() == VISIBLE) {
            toggleNotificationSettingsVisibility(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scratch buffers for getLocationOnScreen in getVisibleTimeSlots, reused to avoid an
     * allocation for every attached slot.
     */
    private final int[] position1 = new int[2];
    private final int[] position2 = new int[2];

    /**
     * Orders venues by ascending position. For example, positions 2 and 5 give -3, so the first
     * venue comes first. A null on either side returns 1.
     */
    Comparator<BelsatroVenueData> venueSorter = (venue1, venue2) -> {
        if (venue1 == null || venue2 == null) {
            return 1;
        }
        return venue1.getPosition() - venue2.getPosition();
    };

    /**
     * Stops favourite events and current-time updates while paused; onResume restarts both.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        super.onPause(owner);
        BelsatroEventService.getInstance().removeCallback(onHandleMessage);
        pauseCurrentTimeUpdate();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        BelsatroEventService.getInstance().addCallback(onHandleMessage);
        // updateCurrentTime returns early when no day is selected, so in that case the 5-second
        // loop is not restarted here.
        updateCurrentTime();
    }

    /**
     * Ends the remote connection for the lifecycle owner before the parent class handles
     * destruction.
     */
    @Override
    public void setOnDestroy(Runnable runnable) {
        firebaseConnection.onDestroy(getLifecycleOwner());
        super.setOnDestroy(runnable);
    }

    /**
     * Public entry point for new convention data. Pending load tasks are dropped, the background
     * is rebuilt, styling applies when a style exists, and the first call also picks the starting
     * day.
     */
    public void update(BelsatroConventionData conventionData) {
        taskWaiter.clear();

        // True only on the first non-null convention. Only that call re-reads preferences, so the
        // custom JSON defaults can take effect.
        boolean isFirstTime = this.conventionData == null && conventionData != null;
        this.conventionData = conventionData;
        createConventionBackgroundImage();

        Calendar calendarNow = BelsatroUtil.time().getCalendarNow();

        if (this.conventionData != null) {
            if (isFirstTime) {
                checkPreferences();
            }
            if (this.conventionData.getStyle() != null) {
                conventionStyle = this.conventionData.getStyle();
                searchView.setSearchHints(this.conventionData.getSearchHelps());
                int bgColor = BelsatroUtil.color().hexToColor(this.conventionData.getStyle().getBgColor(), Color.WHITE);
                daysLayout.setBackgroundColor(bgColor);
                horizontalScroll.setBackgroundColor(bgColor);
                setTopLayoutStyle(bgColor);
            }

            if (selectedDay == null) {
                setupNotificationSettings();

                RealmList<BelsatroConventionDayData> days = this.conventionData.getDays();
                if(days != null && !days.isEmpty()) {
                    int indexFound = -1;
                    for (BelsatroConventionDayData day : days) {
                        indexFound++;
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTime(day.getStart());
                        // A day counts as today when its start falls on the same calendar year and
                        // day of year as now.
                        if (calendarNow.get(Calendar.YEAR) == startTime.get(Calendar.YEAR) && calendarNow.get(Calendar.DAY_OF_YEAR) == startTime.get(Calendar.DAY_OF_YEAR)) {
                            onDaySelected(day);
                            final int finalIndexFound = indexFound;
                            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                                int dayWidth = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_convention_day_width);
                                // Scrolls the day strip relative to its current offset. For
                                // example, index 3 with 100 px chips scrolls by 300 - 50 = 250 px.
                                // The delay gives the chips time to lay out.
                                int scrollTo = (finalIndexFound * dayWidth) - (dayWidth / 2);
                                daysScroll.scrollBy(scrollTo, 0);
                            }, 300);
                            // onDaySelected has already run updateContent for this day, so the
                            // method returns here.
                            return;
                        }
                    }
                    // Falls back to the first day when none starts today. The updateContent call
                    // below then runs after the one inside onDaySelected.
                    onDaySelected(days.get(0));
                }
            }
            updateContent();
        }
    }

    /**
     * Builds the time ruler for the selected day: one cell per 15 minutes from start through end
     * inclusive, each 15 * MINUTE_WIDTH wide. The venue area also gets a minimum width covering
     * the whole day.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    public void updateTimePeriods() {
        BelsatroConventionDayData day = getSelectedDay();
        if (day == null) {
            QLog.w(TAG, "Unable to set time periods: Day is null");
            return;
        }

        final int HOUR_WIDTH = MINUTE_WIDTH * 15;

        Calendar startDate = Calendar.getInstance();
        startDate.setTime(day.getStart());
        // Shifting the ruler half a cell left of the venue column centres each label on its tick.
        // A 105 px cell with a 150 px column gives an offset of 97 px.
        int hoursOffset = leftVenueWidth - (HOUR_WIDTH / 2);

        nestedFrame.setPadding(leftVenueWidth, 0, 0, 0);
        timesScroll.setPadding(hoursOffset, 0, 0, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(day.getEnd());


        LayoutInflater inflater = LayoutInflater.from(getContext());

        TextView textView;
        long minutesBetween = TimeUnit.MILLISECONDS.toMinutes(endDate.getTimeInMillis() - startDate.getTimeInMillis());
        // A 09:00–11:00 day spans 120 minutes, so the venue rows are at least 120 * MINUTE_WIDTH +
        // offset pixels wide.
        int minimumDayWidth = (int) minutesBetween * MINUTE_WIDTH + hoursOffset;
        venuesLayout.setMinimumWidth(minimumDayWidth);

        timeLayout.removeAllViews();
        // Includes the end time itself, so 09:00–11:00 yields nine cells, from 09:00 through
        // 11:00.
        while (!startDate.after(endDate)) {
            int currentMinutes = startDate.get(Calendar.MINUTE);

            String hourString = BelsatroUtil.time().addZeroToLessThanTen(startDate.get(Calendar.HOUR_OF_DAY));
            String minuteString = BelsatroUtil.time().addZeroToLessThanTen(currentMinutes);

            textView = (TextView) inflater.inflate(R.layout.belsatro_convention_time_cell, timeLayout, false);
            BelsatroUtil.text(textView)
                    .html(hourString + ":" + minuteString)
                    .setViewWidth(HOUR_WIDTH);

            // Full and half hours are shown in bold; the quarter-hour labels stay regular.
            if (currentMinutes == 0 || currentMinutes == 30) {
                textView.setTypeface(null, Typeface.BOLD);
            }

            timeLayout.addView(textView);

            startDate.add(Calendar.MINUTE, 15);
        }
    }

    /**
     * Overload without arguments that re-syncs the ruler with the timeline's current offset and
     * refreshes paddings. onDaySelected schedules it after a day change.
     */
    private void onHorizontalScrollListener() {
        timesScroll.scrollTo(horizontalScroll.getScrollX(), 0);
        updateTimeSlotPaddings(null);
    }

    /**
     * Supplies reusable slot holders made by createTimeSlotVH. updateTimelineTimeslots releases
     * them all before acquiring holders for the new day.
     */
    private final BelsatroResourcePool<TimeSlotVH> timeSlotPool = new BelsatroResourcePool<>(this::createTimeSlotVH, 200);
}
