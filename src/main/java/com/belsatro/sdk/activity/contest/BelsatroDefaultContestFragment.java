/*
 * Shows one contest screen: a header with image or video, title, text, a free-vote renew timer and
 * the user's own uploads, placed above a participant grid or list, or above a swipe voting view
 * when the contest skin is "swipe". onLayoutCreated reads the contest key, wires the views and
 * then runs the content update. updateContent refreshes the purchase buttons and feeds the
 * loader's contest and participants into onDataUpdate. onDataUpdate applies the colours, starts
 * the Firebase connection when the config enables it, and calls updateHeader and updateRecycler.
 * Pending votes are submitted through the vote service. When every rating is required, back and up
 * presses warn before unsent votes are dropped.
 */
package com.belsatro.sdk.activity.contest;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.ContestParticipantAdapter;
import com.belsatro.sdk.util.view.contest.SwipeVoteView;
import com.belsatro.sdk.util.view.contest.header.ContestParticipantHeader;
import com.belsatro.sdk.util.view.contest.header.ContestTabHeader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.time.CircleTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The default contest fragment, which shows header with information and widget with contestants.
 * Widget contains tabs to switch between different sorting and voting modes.
 */
public class BelsatroDefaultContestFragment extends AbstractContestSkinFragment implements OnBackListener {

    /**
     * onDataUpdate replaces the contents on each delivery, and updateRecycler refills the adapter
     * from this list, so the adapter is always rebuilt from the most recent snapshot.
     */
    private final ArrayList<BelsatroParticipantData> participants = new ArrayList<>();  // latest participants from the loader
    private final ContestParticipantAdapter participantAdapter = new ContestParticipantAdapter();

    private RecyclerView recycler;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created the first time a "swipe" skin contest is shown, then reused and attached to
     * participantContainer again on each update.
     */
    private SwipeVoteView swipeVoteView;
    private ViewGroup participantContainer;
    private View loadingLayout;
    private ProgressBar loadingSpinner;

    /**
     * Set from the arguments or the saved state in onLayoutCreated, and later replaced by the key
     * of the delivered contest; a null or empty key makes updateHeader and updateContent return at
     * once.
     */
    private String contestKey;
    private BelsatroContestData contest;

    private RecyclerView myImagesRecycler;
    /**
     * Created only for "participate" contests, so it stays null otherwise and setUploading then
     * only logs.
     */
    private MyGigParticipantAdapter myImagesAdapter;

    private BelsatroParallaxImageView headerImage;
    private BelsatroVideoView headerVideo;
    private TextView headerTitle;
    private TextView headerText;
    private View headerTextLayout;
    private View pendingVotesButton;
    private View myImagesLayout;
    private View addImageLayout;
    private ContestParticipantHeader contestHeader;

    /**
     * Becomes true once the Firebase connection has started, so onDataUpdate, which runs on every
     * delivery, opens it at most once per fragment.
     */
    private boolean firebaseConnected = false;

    // submit vote button
    private View submitLayout;
    private Button submitButton;
    private ProgressBar submitSpinner;

    private CircleTimer renewTimer;
    /**
     * Number of grid columns; it is computed here, again in onLayoutCreated, and again in
     * onConfigurationChanged, where a changed value re-lays out the grid.
     */
    private int columnCount;

    /**
     * Stays null until participants are first shown; updateRecycler then sets it to true, so the
     * jump to the results tab for a finished contest happens only once.
     */
    private Boolean initialOrderApplied = null;

    /**
     * Compared by reference in updateContent, so listeners are attached once for each loader
     * instance; without this check every content update would add another pair of listeners, and
     * onDataUpdate would run several times for each change.
     */
    private Object listenedLoader;  // loader that already holds this fragment's listeners

    /**
     * Computes a first column count from the settings context and the item width dimensions before
     * any view exists.
     */
    public BelsatroDefaultContestFragment() {
        Context context = BelsatroSettings.getContext();
        Resources res = context.getResources();
        columnCount = BelsatroSettings.config().getOptimalColumnCount(context, res.getDimension(R.dimen.belsatro_participant_widget_item_width), res.getDimension(R.dimen.belsatro_participant_widget_item_min_width), 1.0f);
    }

    // region event handling

    /**
     * Handle the tab selection changes
     */
    private final ContestTabHeader.SelectionListener tabSelectionListener = tab -> {
        // Re-runs the content update for the newly selected tab, then refreshes the tab header.
        updateContent();
        contestHeader.update();
    };

    /**
     * Force a reload of the contest on pull down refresh
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> reloadContest();


    /**
     * Registered under request id 5001 in onLayoutCreated and removed in onDestroy; every outcome
     * switches the uploading indicator, and only a single picked path starts a participation
     * upload.
     */
    private final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImageUploadStarted() {
            setUploading(true);
        }

        @Override
        public void onMultipleImagesPicked(String[] imagePaths) {

        }

        @Override
        public void onImagePicked(String imagePath) {
            setUploading(true);
            participateWithImage(imagePath);
        }

        @Override
        public void onImageUploadFailed() {
            setUploading(false);
        }

        @Override
        public void onImagePickCanceled() {
            setUploading(false);
        }
    };


    /**
     * Sends a participation request with the image path, but drops it silently until onDataUpdate
     * has set both the contest and its key. On success it clears the upload state and re-runs the
     * content update; on failure it clears the state and shows a generic error toast.
     */
    private void participateWithImage(String imagePath){
        if (contest == null || contestKey == null) {
            return;
        }

        ParticipateContest req = new ParticipateContest(contestKey, imagePath);
        req.setOnSuccessListener(() -> {
            setUploading(false);
            updateContent();
        }).setOnErrorListener(errorCode -> {
            setUploading(false);
            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_LONG).show();
        }).runRequest();
    }

    /**
     * Posts its work to the UI thread so upload callbacks can call it from any thread. It then
     * toggles the loading state of the adapter's first slot and shows the image row while an
     * upload runs; it does nothing to the views before the "participate" adapter exists.
     */
    private void setUploading(boolean isUploading) {
        BelsatroWorkService.runOnUiThread(() -> {
            if (myImagesAdapter != null){
                logDebug("toggle uploading[%s]", isUploading);
                myImagesAdapter.setLoading(0, isUploading, true);
                myImagesAdapter.notifyDataSetChanged();

                if (isUploading){
                    myImagesRecycler.setVisibility(View.VISIBLE);
                }
            }
            logDebug("Uploading");
        });
    }

    /**
     * Pull-to-refresh handler. It asks the loader, if one exists, to fetch again; the result comes
     * back through onDataUpdate, which also stops the refresh spinner.
     */
    private void reloadContest(){
        if (loader != null) {
            loader.forceUpdate();
        }
    }

    // endregion

    // region lifecycle
    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_fragment;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 13 carries a String request id in obj. It is handled only while this screen's
        // activity is on top, and the message is passed on to the superclass in either case.
        if (message.what == 13){
            if (!isActivityOnTop()) {
                return super.handleMessage(message);
            }

            String requestId = (String)message.obj;
            // Asks for one image. An empty result is treated as a cancel; otherwise the first path
            // is uploaded.
            new PickImageRequest(requestId, 1) {
                @Override
                protected void onPickImageSuccess(String[] imagePaths) {
                    if (imagePaths.length == 0){
                        imagePickListener.onImagePickCanceled();
                    }else{
                        imagePickListener.onImageUploadStarted();
                        participateWithImage(imagePaths[0]);
                    }
                }
            }.runRequest();
        }

        return super.handleMessage(message);
    }

    /**
     * Listen the back presses to be able to show a popup notifying user if some work will be lost when something has not been voted.
     *
     * @return true if the back press was handled
     */
    @Override
    public boolean onBackPressed() {
        logDebug("onBackPressed");
        Context context = getContext();
        if (contest == null || context == null) {
            return false;
        }

        // Back is left to the default handling unless the contest requires every rating and the
        // vote service holds at least one pending participant key.
        BelsatroRatingConfig rating = contest.getContestConfig().getRating();
        if (rating == null || !rating.isAllRatingsRequired()) {
            return false;
        }

        int unsentVoteAmount = BelsatroVoteService.getInstance().getPendingVoteParticipantKeys().size();
        boolean warn = unsentVoteAmount > 0;
        if (!warn) {
            return false;
        }

        String description = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_description);

        if (rating.isAllRatingsRequired()) {
            description = BelsatroSettings.getString(R.string.belsatro_submit_rating_popup_warning_all_required_description);
        }

        // From this point the press counts as handled, even when there is no screen activity to
        // show the popup on.
        BelsatroScreenActivity screenActivity = getScreenActivity();
        if (screenActivity != null){
            BelsatroPopupFragment popupFragment = new BelsatroPopupFragment();
            popupFragment.setTitle(BelsatroSettings.getString(R.string.belsatro_warning));
            popupFragment.setDescription(description);
            popupFragment.setOkButtonText(BelsatroSettings.getString(R.string.belsatro_leave));
            popupFragment.setCloseButtonText(BelsatroSettings.getString(R.string.belsatro_cancel));
            // Leaving drops this contest's unsent pending votes before the screen closes, so they
            // do not outlive the user's confirmation.
            popupFragment.setOnPositiveClick(() -> {
                BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
                finish();
            });
            popupFragment.setOnNegativeClick(popupFragment::closePopup);
            popupFragment.showPopup(screenActivity);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recalculate the column count and refresh the recycler layout when it changes
        Context context = BelsatroSettings.getContext();
        Resources res = context.getResources();
        int newColumnCount = BelsatroSettings.config().getOptimalColumnCount(context, res.getDimension(R.dimen.belsatro_participant_widget_item_width), res.getDimension(R.dimen.belsatro_participant_widget_item_min_width), 1.0f);
        // The layout is rebuilt only when the column count changed; the first visible position is
        // read first and restored afterwards, so the user stays at the same item.
        if (columnCount != newColumnCount) {
            columnCount = newColumnCount;

            int firstVisibleItemPosition = 0;
            // The cast expects the grid manager installed in onLayoutCreated; if no manager is set
            // yet, one is created from the adapter and attached.
            GridLayoutManager layoutManager = (GridLayoutManager) recycler.getLayoutManager();
            if (layoutManager != null) {
                firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            } else {
                layoutManager = participantAdapter.getGridLayoutManager(getContext(), columnCount);
                recycler.setLayoutManager(layoutManager);
            }

            participantAdapter.setColumnCount(columnCount);

            recycler.scrollToPosition(firstVisibleItemPosition);
            participantAdapter.notifyDataSetChanged();

            //Recreate accessibility delegate
            recycler.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(recycler) {
                @Override
                public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
                    if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                        int firstVisibleItemPosition = participantAdapter.getGridLayoutManager(BelsatroSettings.getContext(), columnCount).findFirstCompletelyVisibleItemPosition();
                        logDebug("responding to focus event, adapter thinks [%s] is first data item", participantAdapter.getRealFirstItemIndex());
                        recycler.smoothScrollToPosition(firstVisibleItemPosition);
                    }

                    return super.performAccessibilityAction(host, action, args);
                }
            });

        }
    }
    /**
     * Called when the contest data has been updated.
     *
     * @param contest      the updated contest
     * @param participants updated participants
     */
    public final void onDataUpdate(@Nullable BelsatroContestData contest, @NonNull List<BelsatroParticipantData> participants) {
        // Called by the loader's data listener and directly from updateContent. The participants
        // are copied in before any other check, so the list stays current even when the method
        // returns early because no screen activity is attached.
        this.participants.clear();
        this.participants.addAll(participants);

        // New data, or a null contest, has arrived, so any pull-to-refresh in progress ends here.
        setRefreshing(false);

        this.contest = contest;

        BelsatroScreenActivity activity = getScreenActivity();
        if (activity == null) {
            return;
        }

        // The key follows the delivered contest; a null contest clears it, which makes the
        // updateHeader call just below return at once.
        contestKey = this.contest != null ? this.contest.getKey() : null;

        if (this.contest == null) {
            logWarn("Contest is null!");
            updateHeader();
            return;
        }

        @Nullable BelsatroScreenData screenData = activity.getScreenData();
        BelsatroStyle contestStyle = this.contest.getStyle();

        // Colour priority: white by default, overridden by the screen style, then by the contest
        // style. For example, a screen background colour with an empty contest background keeps
        // the screen colour.
        int backgroundColor = Color.WHITE;
        Integer foregroundColor = null;

        if (screenData != null) {
            BelsatroStyle screenStyle = screenData.getStyle();
            if (screenStyle != null) {
                String rgb = screenStyle.getTextColor();
                if (!CTextUtils.isEmpty(rgb)) {
                    foregroundColor = HexColors.parseHexColor(rgb);
                }

                rgb = screenStyle.getBgColor();
                if (!CTextUtils.isEmpty(rgb)) {
                    backgroundColor = BelsatroUtil.color().hexToColor(rgb);
                }
            }
        }

        if (contestStyle != null) {
            // foreground colors
            String stylePictureBgColor = contestStyle.getBgColor();
            String styleTextColor = contestStyle.getTextColor();
            if (!CTextUtils.isEmpty(styleTextColor)) {
                foregroundColor = HexColors.parseHexColor(styleTextColor);
            }

            // background colors
            if (!CTextUtils.isEmpty(stylePictureBgColor)) {
                backgroundColor = BelsatroUtil.color().hexToColor(stylePictureBgColor);
            }
        }

        // When neither style supplies a text colour, the foreground becomes the contrast colour of
        // the chosen background.
        if (foregroundColor == null) {
            foregroundColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        setBackgroundColor(backgroundColor);
        // The header text block gets the same background so the title and text stay readable in
        // the foreground colour.
        headerTextLayout.setBackgroundColor(backgroundColor);
        headerTitle.setTextColor(foregroundColor);
        headerText.setTextColor(foregroundColor);

        BelsatroUtil.share().getShare(this.contest, shareData -> setupShareForScreenActivity(activity, shareData));

        if (!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            logDebug("Connect to firebase");
            ContestFirebaseConnection.init(this.contest.getKey())
                    .setOnUpdate(this::updateContent).startConnection(this);
            firebaseConnected = true;
        }

        boolean isRunning = this.contest.isRunning();
        updateHeader();

        // Only "participate" contests use the own-images row. Its adapter is created on first use
        // and cleared on each update; the row is shown while the contest runs or when it already
        // has items, the image list is hidden when there are no participants, and the add button
        // shows only while the contest runs.
        if ("participate".equalsIgnoreCase(this.contest.getContestType())) {
            if (myImagesAdapter == null) {
                myImagesAdapter = new MyGigParticipantAdapter(activity);
                myImagesRecycler.setAdapter(myImagesAdapter);
            }

            myImagesAdapter.setLoading(false);
            myImagesAdapter.clear();
            myImagesAdapter.notifyDataSetChanged();

            if (isRunning || myImagesAdapter.getRealItemCount() > 0){
                myImagesLayout.setVisibility(View.VISIBLE);
            }

            myImagesRecycler.setVisibility(this.participants.isEmpty() ? View.GONE : View.VISIBLE);
            addImageLayout.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        }

        // The adapter gets the key before updateRecycler fills it.
        participantAdapter.setContestKey(contestKey);

        updateRecycler();

        BelsatroRatingConfig rating = this.contest.getContestConfig().getRating();
        // The submit bar is shown only when the contest's rating config asks for a submit button;
        // otherwise it is hidden.
        if (rating != null && rating.isSubmitButton()) {
            submitLayout.setVisibility(View.VISIBLE);
        } else {
            submitLayout.setVisibility(View.GONE);
        }

        // Moves the screen from the loading phase to the content phase after a delay of 400.
        startContentPhaseWithDelay(400);
    }

    @Override
    public void onDestroy() {
        // Uses the same request id 5001 as the registration in onLayoutCreated, so that exact
        // listener is removed.
        BelsatroSettings.image().removeImagePickListener(5001, imagePickListener);

        if (contest != null){
            BelsatroRatingConfig rating = contest.getContestConfig().getRating();
            // When every rating is required, partly finished votes for this contest are discarded
            // rather than kept after the screen is gone.
            if (rating != null && rating.isAllRatingsRequired()) {
                BelsatroVoteService.getInstance().clearUnsentPendingVotes(contestKey);
                logDebug("Clear unsent pending votes");
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        BelsatroSettings.image().addImagePickListener(5001, imagePickListener);

        // get the arguments
        Bundle args = getArguments();
        // When arguments exist, a key the instance already holds is kept, and "intent_contest_key"
        // is read only if no key is held; when there are no arguments, the key starts as null.
        contestKey = args == null ? null : contestKey;
        contestKey = contestKey != null || args == null ? contestKey : args.getString("intent_contest_key");

        // reload states on screen re-created
        if (savedInstanceState != null) {
            // A saved key takes precedence over the one taken from the arguments.
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        // Without a key the screen closes before any views are wired, so methods that may still
        // run check for an empty key.
        if (contestKey == null || CTextUtils.isEmpty(contestKey)) {
            // no contest, nothing else to do here
            finish();
            return;
        }

        // contest header
        contestHeader = new ContestParticipantHeader(layout.getContext());
        contestHeader.setTabHeaderSelectionListener(tabSelectionListener);

        refreshLayout = findViewById(R.id.belsatro_participant_widget_swipe_refresh);
        participantContainer = findViewById(R.id.belsatro_participant_container);
        recycler = refreshLayout.findViewById(R.id.belsatro_participant_widget_recycler);

        refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);

        ViewCompat.setImportantForAccessibility(recycler, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // initial config for participant grid/list of non tab header participants
        recycler.setHasFixedSize(true);
        recycler.setItemViewCacheSize(6);
        // Stable ids let the recycler keep item views across the many notifyDataSetChanged calls
        // made by this fragment.
        participantAdapter.setHasStableIds(true);

        recycler.setAdapter(participantAdapter);

        // calculate column count
        Context context = BelsatroSettings.getContext();
        Resources res = context.getResources();
        columnCount = BelsatroSettings.config().getOptimalColumnCount(context, res.getDimension(R.dimen.belsatro_participant_widget_item_width), res.getDimension(R.dimen.belsatro_participant_widget_item_min_width), 1.0f);

        loadingLayout = findViewById(R.id.belsatro_participant_widget_loading_layout);
        loadingSpinner = findViewById(R.id.belsatro_participant_widget_loading_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingSpinner, R.color.belsatro_black);

        // Same set-up as in onConfigurationChanged: an existing manager keeps its first visible
        // position; otherwise a grid manager with the current column count is created and
        // attached.
        int firstVisibleItemPosition = 0;
        GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
        if (grid != null) {
            firstVisibleItemPosition = grid.findFirstVisibleItemPosition();
        } else {
            grid = participantAdapter.getGridLayoutManager(getContext(), columnCount);
            recycler.setLayoutManager(grid);
        }

        participantAdapter.setColumnCount(columnCount);

        recycler.scrollToPosition(firstVisibleItemPosition);
        participantAdapter.notifyDataSetChanged();

        recycler.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(recycler) {
            @Override
            public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS){
                    int firstVisibleItemPosition = participantAdapter.getGridLayoutManager(BelsatroSettings.getContext(), columnCount).findFirstCompletelyVisibleItemPosition();
                    logDebug("responding to focus event, adapter thinks [%s] is first data item", participantAdapter.getRealFirstItemIndex());
                    recycler.smoothScrollToPosition(firstVisibleItemPosition);
                }

                return super.performAccessibilityAction(host, action, args);
            }
        });

        // contest sub header
        View contestSubHeader = LayoutInflater.from(layout.getContext()).inflate(R.layout.contest_content_header, null, false);
        headerTextLayout = contestSubHeader.findViewById(R.id.gig_header_text_layout);

        // Setup the tab content header with the child header view
        contestHeader.setCustomHeader(contestSubHeader);

        // free vote renew timer
        renewTimer = contestSubHeader.findViewById(R.id.contest_contest_header_renew_circle);
        // The timer hides itself once it runs out.
        renewTimer.setOnTimerFinishesListener(() -> renewTimer.setVisibility(View.GONE));

        // my images
        addImageLayout = contestSubHeader.findViewById(R.id.gig_content_header_add_image_layout);
        // The add-image click uses the same request id 5001 as the listener registered above.
        addImageLayout.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(5001));

        myImagesRecycler = contestSubHeader.findViewById(R.id.gig_header_my_images_recycler);
        myImagesRecycler.setHasFixedSize(true);
        myImagesRecycler.setLayoutManager(new LinearLayoutManager(layout.getContext(), RecyclerView.HORIZONTAL, false));
        myImagesLayout = contestSubHeader.findViewById(R.id.gig_header_my_images_layout);
        // Stays hidden until onDataUpdate finds a "participate" contest.
        myImagesLayout.setVisibility(View.GONE);

        // header
        ViewGroup headerImageContainer = contestSubHeader.findViewById(R.id.gig_header_image_layout);
        headerImage = contestSubHeader.findViewById(R.id.gig_header_image);
        headerVideo = contestSubHeader.findViewById(R.id.gig_header_video);
        // The header image height comes from a 16:9 ratio, and half of it is the parallax range;
        // for example, a returned height of 540 gives a parallax of 270.
        int height = BelsatroUtil.image(headerImage).setupViewHeight(16d/9d);
        headerImage.setParallax(height / 2);
        // The offset keeps the parallax motion below the toolbar height.
        headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
        headerTitle = contestSubHeader.findViewById(R.id.gig_header_title);
        headerText = contestSubHeader.findViewById(R.id.gig_header_text);
        // Replaces the spinner found earlier, so setBackgroundColor and the header image listener
        // now act on the header spinner.
        loadingSpinner = contestSubHeader.findViewById(R.id.gig_header_loading_spinner);
        pendingVotesButton = contestSubHeader.findViewById(R.id.gig_header_pending_votes_button);
        // At this point the key comes from the arguments or the saved state, which were read
        // above.
        pendingVotesButton.setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));

        int spinnerColor = androidx.core.content.ContextCompat.getColor(layout.getContext(), R.color.belsatro_primary);
        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, spinnerColor);

        // submit layout
        submitLayout = findViewById(R.id.contest_submit_layout);
        submitButton = findViewById(R.id.contest_submit_button);
        submitButton.setOnClickListener(button -> submitVotes(button));
        submitSpinner = findViewById(R.id.contest_submit_spinner);

        // The submit spinner sits on the submit button, so it uses white rather than the primary
        // colour.
        spinnerColor = Color.WHITE;
        BelsatroUtil.color().setupSpinnerColor(submitSpinner, spinnerColor);

        startLoadingPhase();

        // analytics
        BelsatroAnalytic.event("contest")
                .setAction("open", "close")
                .addData("key", contestKey).startObservingLifecycle(this);

        // The first content update runs only after all views are wired, because onDataUpdate and
        // updateRecycler write to them.
        updateContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until a contest has been delivered; after that, each resume re-runs the content
        // update.
        if (contest != null) {
            // refresh the content on every resume
            updateContent();
        }
    }

    @Override
    public boolean onUpClick() {
        logDebug("onUpClick");
        // Up follows the same rule as back, so the unsent-votes warning also guards the toolbar
        // arrow.
        return onBackPressed();
    }

    /**
     * On submit votes click
     */
    private final void submitVotes(View button) {
        if (contest == null) {
            return;
        }

        // Covers the list while the submit runs; onSubmitResult removes the cover whatever the
        // outcome.
        toggleLoadingLayout(true);

        // Vote listening on the loader is paused during the submit and turned back on in
        // onSubmitResult.
        if (loader != null) {
            loader.setVoteListeningEnabled(false);
        }

        // The spinner takes the place of the button text until the result arrives.
        submitButton.setText("");
        submitSpinner.setVisibility(View.VISIBLE);
        submitSpinner.setElevation(10);

        BelsatroVoteService.getInstance().submitPendingVotes(contest, success -> onSubmitResult(button, success));
    }

    /**
     * Puts the submit button back to normal and resumes vote listening. A null success counts as a
     * failure, which shows the all-ratings-required toast and scrolls toward the first participant
     * whose key is not pending.
     */
    private void onSubmitResult(View button, Boolean success) {
        submitButton.setText(BelsatroSettings.getString(R.string.belsatro_submit));
        submitSpinner.setVisibility(View.GONE);
        submitSpinner.setElevation(10);

        if (loader != null) {
            loader.setVoteListeningEnabled(true);
        }

        if (Boolean.TRUE.equals(success)) {
            logDebug("onSubmit: success");
            // The thank-you toast shows the contest image and is posted to the UI thread.
            BelsatroWorkService.runOnUiThread(() -> {
                ImageToast.make(button.getContext())
                        .setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
                        .setImage(contest.getImageChooser()).show();
            });
        } else {
            logDebug("onSubmit: fail");
            Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_submit_rating_all_required_toast), Toast.LENGTH_SHORT).show();
            scrollToFirstUnSubmitted();
        }

        toggleLoadingLayout(false);
    }
    // endregion

    // region setup
    /**
     * Sets up the share data unless contest sharing is disabled.
     *
     * @param activity       activity
     * @param screenNavigationData navigation data of the screen
     */
    @Override
    public final void setupShare(BelsatroBaseActivity activity, BelsatroNavigationData screenNavigationData) {
        // A bool resource can turn contest sharing off; otherwise the superclass set-up runs.
        boolean allowShare = BelsatroSettings.getBoolean(R.bool.belsatro_contest_share_enabled);
        if (!allowShare) {
            logDebug("Contest share disabled");
            return;
        }

        super.setupShare(activity, screenNavigationData);
    }

    public void setRefreshEnabled(boolean isEnabled) {
        // Requires onLayoutCreated to have run, because refreshLayout is assigned there.
        refreshLayout.setEnabled(isEnabled);
    }

    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);
    }

    public void toggleLoadingLayout(boolean isVisible) {
        loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the first adapter item whose key is not in the vote service's pending set and
     * smooth-scrolls toward it. When that item lies below the first visible row, it aims up to
     * three items further so the item lands inside the view. For example, with 10 items, first
     * visible 0 and a match at 8, positions 11 and 10 are out of range, so it scrolls to 9. Event
     * 56 is dispatched 200 later; if every item is pending, nothing happens.
     */
    public void scrollToFirstUnSubmitted() {
        Set<String> participantKeys = BelsatroVoteService.getInstance().getPendingVoteParticipantKeys();

        int firstVisiblePosition = 0;
        RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so the grid used here passes this check.
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }

        for (int i = 0; i < participantAdapter.getRealItemCount(); i++) {
            BelsatroParticipantData participant = participantAdapter.getItem(i);
            if (participant == null) {
                // Adapter slots with no participant are skipped.
                continue;
            }

            String key = participant.getKey();
            if (!participantKeys.contains(key)) {
                int newFocusPosition = i;

                // Scroll a bit further when the participant is below the first visible item
                if (i > firstVisiblePosition) {
                    newFocusPosition += 3;
                    if (newFocusPosition >= participantAdapter.getRealItemCount()) {
                        newFocusPosition = i + 2;
                        if (newFocusPosition >= participantAdapter.getRealItemCount()) {
                            newFocusPosition = i + 1;

                            // Fall back to the participant itself
                            if (newFocusPosition >= participantAdapter.getRealItemCount()) {
                                newFocusPosition = i;
                            }
                        }
                    }
                }

                recycler.smoothScrollToPosition(newFocusPosition);

                // notify listeners after 200ms
                BelsatroWorkService.runOnUiThreadDelayed(() -> BelsatroEventService.getInstance().dispatchEvent(56), 200l);
                return;
            }
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        if (layout != null) {
            layout.setBackgroundColor(backgroundColor);
        }
        // Tabs and spinner take the contrast colour of the background rather than a style text
        // colour; the secondary tab colour is the same colour at 70% alpha.
        int foregroundColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        int secondaryForegroundColor = BelsatroUtil.color().adjustAlpha(foregroundColor, 0.70f);
        contestHeader.setTabColors(foregroundColor, secondaryForegroundColor);
        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, foregroundColor);
    }
    // endregion



    public void showSwipeVote() {
        // Switches the header between the swipe view and the normal view.
        contestHeader.toggleSwipe();
    }

    // region update views

    public void updateHeader() {
        // Nothing is read without a key, for example after onDataUpdate received a null contest.
        if (CTextUtils.isEmpty(contestKey)) {
            return;
        }

        // The vote-service checks read the database; onResult applies them to the renew timer, and
        // onAfterTransaction fills the title, text, video and image.
        BelsatroRealmHelper.read(realm -> {
            boolean hasActiveCooldown = BelsatroVoteService.canGiveFreeVote(contest, null, realm);
            long cooldownStartTimeInMillis = BelsatroVoteService.getCooldownEndTime(realm, contestKey, null);
            return new Pair<>(hasActiveCooldown, cooldownStartTimeInMillis);
        }).onResult(result -> {
            // A null read result leaves the end time at -1, which hides the timer below.
            boolean hasActiveCooldown = false;
            long cooldownStartTimeInMillis = -1;

            if (result != null) {
                hasActiveCooldown = result.first;
                cooldownStartTimeInMillis = result.second;
            }

            // The timer is hidden when there is no contest, renewal is off, the free-vote maximum
            // is zero or less, or canGiveFreeVote returns true.
            if (contest == null || !contest.isRenewEnabled() || contest.getContestConfig().getFree().getMaxContest() <= 0 || hasActiveCooldown) {
                renewTimer.setVisibility(View.GONE);
            } else {
                BelsatroRenewFreeVote freeVote = contest.getContestConfig().getRenewFreeVote();
                long cooldownMillis = 0;

                if (freeVote != null) {
                    // priority: cooldown, daysBetween
                    cooldownMillis = freeVote.getCooldown();
                    // A positive cooldown wins; otherwise whole days are used, for example
                    // daysBetween 1 gives 86,400,000 milliseconds.
                    if (cooldownMillis <= 0) {
                        cooldownMillis = TimeUnit.DAYS.toMillis(freeVote.getDaysBetween());
                    }
                }

                // The timer runs only when a cooldown end time was found, that is, when the value
                // is zero or more.
                if (cooldownStartTimeInMillis >= 0) {
                    renewTimer.startTimer(cooldownStartTimeInMillis, cooldownMillis);
                    renewTimer.setVisibility(View.VISIBLE);
                } else {
                    renewTimer.setVisibility(View.GONE);
                }
            }
        }).onAfterTransaction(v -> {
            if (contest == null) {
                return;
            }

            ImageChooser imageChooser = contest.getImageChooser();
            String imageDescription = contest.getText();
            String titleFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
            String textFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

            BelsatroStyle contestStyle = contest.getStyle();
            // A style font key replaces both the bold title font and the normal text font.
            if (contestStyle != null && !CTextUtils.isEmpty(contestStyle.getFontKey())) {
                titleFontKey = contestStyle.getFontKey();
                textFontKey = titleFontKey;
            }

            BelsatroUtil.text(headerTitle).html(contest.getTitle()).setFont(titleFontKey);
            // The description is linkified and hidden when it is empty.
            BelsatroUtil.text(headerText).html(imageDescription).setFont(textFontKey).linkify().setVisibility(CTextUtils.isEmpty(imageDescription) ? View.GONE : View.VISIBLE);

            BelsatroVideoData videoData = contest.getVideo();
            boolean videoSet = BelsatroVideoData.isVideo(videoData);
            headerVideo.setVisibility(videoSet ? View.VISIBLE : View.GONE);
            if (videoSet) {
                headerVideo.setVideoData(videoData);
            }

            // The header spinner disappears once the image service reports a result for the header
            // image.
            imageChooser.setImageServiceListener((uri, imageBitmap, identifier) -> loadingSpinner.setVisibility(View.GONE));
            imageChooser.to(headerImage);
        }).runTransactionAsync();
    }

    public void updateRecycler() {
        // Without a contest the list is emptied and its loading state cleared, so no stale
        // participants stay on screen.
        if (contest == null) {
            participantAdapter.setLoading(false);
            participantAdapter.clear();
            participantAdapter.notifyDataSetChanged();
            return;
        }

        boolean votes = contest.isVotesHidden();
        boolean grid = contest.getContestConfig().isGridHidden();

        this.contestHeader.setVisibility(View.VISIBLE);
        this.contestHeader.showResults(!votes);

        // The flag is inverted here, so from this line on true means the grid is shown.
        grid = !grid;
        logDebug("updateContent() isGridHidden: %s", grid);

        contestHeader.showGrid(grid);

        participantAdapter.clearHeaders();

        // The "swipe" skin replaces the recycler with a SwipeVoteView and returns early, skipping
        // the participant fill and the next-token update below.
        if ("swipe".equals(contest.getSkinType())) {
            recycler.setVisibility(View.GONE);
            // An existing swipe view is detached first, because Android does not allow adding a
            // view that already has a parent.
            if (swipeVoteView != null) {
                participantContainer.removeView(swipeVoteView);
            }

            if (getContext() != null) {
                if (swipeVoteView == null) {
                    swipeVoteView = new SwipeVoteView(getContext());
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                swipeVoteView.setLayoutParams(params);
            }

            participantContainer.addView(swipeVoteView);

            if (swipeVoteView != null) {
                swipeVoteView.updateContent(contest.getKey());
            }

            // Scroll the contest to top row and disable swipe refresh
            recycler.scrollToPosition(0);
            setRefreshEnabled(false);
            return;
        }

        recycler.setVisibility(View.VISIBLE);
        // The header sits at adapter position 0, so participants start at position 1, which is the
        // target of the scroll to results below.
        participantAdapter.addHeader(0, contestHeader);

        setRefreshEnabled(true);

        participantAdapter.updateContest(contest);

        // Fill the adapter only when participants are shown
        if (contestHeader.isShowingParticipants()) {
            if (contest != null) {
                // Initial setup: move to the results view for finished contests with visible votes
                if (initialOrderApplied == null) {
                    // On the first fill only, a finished contest with visible votes opens on the
                    // results tab and scrolls to the first participant.
                    if (!contest.isRunning() && !contest.isVotesHidden()) {
                        contestHeader.toggleResults();
                        recycler.smoothScrollToPosition(1);
                    }

                    initialOrderApplied = true;
                }

                participantAdapter.clear();

                // -1 means no limit; the config value caps the count only outside grid mode.
                int limitAmount = -1;
                if (this.contest != null) {
                    limitAmount = this.contest.getContestConfig().getLimitResultAmount();
                }

                // Mode 0 is the grid, 1 is results, and -1 is any other tab; the same value orders
                // the list and tags each added item.
                int mode = -1;
                if (contestHeader.isGridSelected()) {
                    mode = 0;
                } else if (contestHeader.isResultsSelected()) {
                    mode = 1;
                }

                // Check the participant order for the selected mode
                BelsatroVoteService.checkParticipantOrder(this.contest, participants, mode);

                for (int i = 0; i < participants.size(); i++) {
                    // For example, with a limit of 3 in results mode only participants 0 to 2 are
                    // added, while the grid tab adds them all.
                    if (!contestHeader.isGridSelected() && limitAmount != -1 && i >= limitAmount) {
                        break;
                    }

                    participantAdapter.add(participants.get(i), mode);
                }

                if (contest != null) {
                    String nextToken = BelsatroSettings.config().getNextToken(contest.getKey());
                    participantAdapter.setNextToken(nextToken);
                }

                participantAdapter.setLoading(false);
                participantAdapter.notifyDataSetChanged();
            }
        } else {
            // When the header is not showing participants, the list holds only the header.
            participantAdapter.clear();
        }

        // The next token stored in the config for this contest goes to the adapter on both the
        // participant and non-participant paths.
        String nextToken = BelsatroSettings.config().getNextToken(contest.getKey());
        participantAdapter.setNextToken(nextToken);

        participantAdapter.notifyDataSetChanged();
    }

    /**
     * Counts every stored purchase with this contest key, whatever its status, and adds a purchase
     * history button to the toolbar when at least one exists.
     */
    private void addPurchaseHistoryButton(String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            long pendingCount = realm.where(BelsatroPurchaseData.class).equalTo("key", contestKey).count();
            return pendingCount > 0;
        }).onResult(pendingAvailable -> {
            if (pendingAvailable != null && pendingAvailable) {
                String title = BelsatroSettings.getString(R.string.belsatro_purchase_history);
                BelsatroButtonConfig pendingPurchaseHistoryButton = BelsatroButtonConfig.create("pending_purchase")
                        .setText(title)
                        .setHideTextInToolbar(true)
                        .setImageRes(R.drawable.belsatro_ic_purchase_history)
                        .setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));

                addTopRightButton(pendingPurchaseHistoryButton);
            }
        }).runTransactionAsync();
    }

    /**
     * Counts only purchases with status "pending" and shows the header button for them; a null
     * result hides it.
     */
    private void updatePendingPurchaseButton(String contestKey) {
        BelsatroRealmHelper.read(realm -> {
            long pendingCount = realm.where(BelsatroPurchaseData.class)
                    .equalTo("key", contestKey)
                    .equalTo("status", "pending")
                    .count();
            return pendingCount > 0;
        }).onResult(pendingAvailable -> {
            if (pendingAvailable == null){
                pendingAvailable = false;
            }

            pendingVotesButton.setVisibility(pendingAvailable ? View.VISIBLE : View.GONE);
        }).runTransactionAsync();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // Nothing runs without a key, which matches the early finish in onLayoutCreated.
        if (CTextUtils.isEmpty(contestKey)){
            return;
        }

        //pending votes button
        updatePendingPurchaseButton(contestKey);
        addPurchaseHistoryButton(contestKey);

        // Loading contest data
        if (loader != null) {
            // The loader's current data is applied at once, so the screen does not wait for the
            // next change.
            onDataUpdate(loader.getContest(), loader.getParticipants());
            if (listenedLoader != loader) {
                listenedLoader = loader;
                // Load errors clear the list's loading state, stop the refresh spinner and show a
                // download-failed toast.
                loader.addOnDataListener(this::onDataUpdate)
                        .addOnErrorListener((code, message) -> {
                            participantAdapter.setLoading(false);
                            Toast.makeText(BelsatroSettings.getContext(), BelsatroSettings.getString(R.string.belsatro_content_download_failed), Toast.LENGTH_SHORT).show();
                            participantAdapter.notifyDataSetChanged();

                            setRefreshing(false);
                        });
            }
        }
    }
    // endregion
}
