/*
 * Shows a contest's participants one per page in a horizontal pager, with top and bottom overlays
 * and a bottom sheet that holds the selected participant's info article and story text. A
 * ContestDataLoader, set up once in updateContent, delivers the contest and its participants; the
 * first delivery picks vote or rating controls and places their top, bottom and scroll fragments
 * into three containers. Each delivery refills the adapter and restores the selected page. Page
 * changes flow through selectParticipant, which updates the controls, the article, the story text
 * and an accessibility announcement. Sheet slides, page scrolls and tap toggles all move the
 * overlays through translationY, and refreshLayout recomputes the sheet sizes from the measured
 * view heights.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.vote.participant.SingleParticipantAdapter;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.scroll.BelsatroNestedScrollView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.concurrent.TimeUnit;

/*
The vote screen with ViewPager, that uses views and controls dynamically based on the contest settings
 */
public class BelsatroParticipantFragment extends BelsatroContentFragment implements OnBackListener {
    /**
     * Key under which a flag to show results can be passed in this screen's arguments.
     */
    public static final String INTENT_SHOW_RESULTS = "intent_show_results";

    /**
     * Latest contest delivered by the loader; stays null until the first delivery, and
     * selectParticipant and the initial sheet placement both read it.
     */
    public BelsatroContestData mContestData;

    public ViewGroup mBottomOverlay;
    public BelsatroNestedScrollView mBottomScrollView;
    public View mBottomTouchLayout;
    public View mBottomScrollContentLayout;
    public ViewPager2 mViewPager;
    public SingleParticipantAdapter mAdapter;
    public ViewGroup mTopOverlay;
    public TextView mStoryText;
    public BelsatroArticleView mInfoArticle;

    /**
     * Flipped by taps on a page; while false, page scrolling and sheet slides leave the overlays
     * where toggleControls put them.
     */
    public boolean mControlsVisible = true;
    /**
     * Makes sure the bottom sheet gets its starting state only once, on the first refreshLayout
     * after the view is created.
     */
    public boolean mInitialPositionPending = true;
    /**
     * Pager height minus bottom overlay height, recomputed in refreshLayout and used to turn sheet
     * slide progress into overlay offsets.
     */
    public int mCollapseOffset;

    public BelsatroScreenActivity mScreenActivity;
    public BottomSheetBehavior mBottomSheetBehavior;

    public ViewGroup mTopControlsContainer;
    public ViewGroup mBottomControlsContainer;
    public ViewGroup mScrollControlsContainer;

    public BelsatroParticipantControls mControls;

    /**
     * Key of the participant shown now; it lets selectParticipant skip repeated work for the same
     * participant and keeps the selection across data reloads.
     */
    public String mParticipantKey;

    public ContestDataLoader mContestDataLoader;

    /**
     * Returns null when the fragment has no arguments; selectParticipant does nothing while this
     * key is empty.
     */
    public String getContestKey() {
        Bundle data = getArguments();
        if (data == null) {
            return null;
        }
        return data.getString("intent_contest_key");
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_participant_fragment;
    }

    /**
     * Consumes the back press only to collapse an open sheet; once collapsed, returning false lets
     * the host handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        mBottomOverlay = findViewById(R.id.belsatro_participant_fragment_bottom_overlay);
        mBottomScrollView = findViewById(R.id.belsatro_participant_fragment_bottom_scroll_view);
        mViewPager = findViewById(R.id.belsatro_participant_fragment_view_pager);
        mTopOverlay = findViewById(R.id.belsatro_participant_fragment_top_overlay);
        mStoryText = findViewById(R.id.belsatro_participant_fragment_story_text);
        mStoryText.setVisibility(View.GONE);
        mBottomScrollContentLayout = findViewById(R.id.belsatro_participant_fragment_bottom_scroll_content_layout);

        mTopControlsContainer = findViewById(R.id.belsatro_participant_fragment_top_controls_container);
        mBottomControlsContainer = findViewById(R.id.belsatro_participant_fragment_bottom_controls_container);
        mScrollControlsContainer = findViewById(R.id.belsatro_participant_fragment_scroll_controls_container);

        mInfoArticle = findViewById(R.id.belsatro_participant_fragment_info_article);
        // The data listener recolours the sheet content each time the article changes, falling
        // back to a semi-transparent black.
        mInfoArticle.setThumbnails(false);
        mInfoArticle.setOnDataChangeListener(this::applyArticleBackground);

        mAdapter = new SingleParticipantAdapter();
        mAdapter.setControls(mControlsVisible);
        // A tap on a page flips the visibility flag and animates the overlays; the new state is
        // returned to the adapter.
        mAdapter.setOnClickListener(() -> {
            toggleControls(mControlsVisible = !mControlsVisible);
            return mControlsVisible;
        });

        mViewPager.setAdapter(mAdapter);

        ViewPagerOrientationPageChangeCallback.attach(mViewPager);

        // Keeps up to three pages on each side of the current one alive, so nearby participants
        // are already laid out when swiping.
        mViewPager.setOffscreenPageLimit(3);
        // Unregistering first means that if the layout is built again, the same callback is not
        // registered twice and does not fire twice per scroll.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeListener);
        mViewPager.registerOnPageChangeCallback(mPageChangeListener);

        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomScrollView);
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Leaving the open sheet, by collapsing or hiding it, is the point where pending
                // rating edits are saved; vote controls have nothing to save.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (mControls != null &&
                            mControls instanceof BelsatroRatingControls) {
                        ((BelsatroRatingControls)mControls).saveNewRatingChanges();
                    }
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Keeps both overlays moving with the sheet while it is dragged or settles.
                translateOverlays(slideOffset);
            }
        });

        mBottomTouchLayout = findViewById(R.id.belsatro_participant_fragment_bottom_touch_layout);

        // Tapping the strip at the top of the sheet toggles it: any state other than collapsed
        // collapses, collapsed expands.
        mBottomTouchLayout.setOnClickListener(v -> {
            if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Heights are zero until layout has run, so every layout pass of the bottom overlay
        // recomputes the sheet sizes and offsets.
        mBottomOverlay.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> refreshLayout());

        // A delayed refresh as well, so sizes are right even if no later layout change of the
        // overlay comes.
        BelsatroWorkService.runOnUiThreadDelayed(this::refreshLayout, 200);

        mTopControlsContainer.requestFocus();

        // Accessibility on the pager is turned off; participants are announced through
        // selectParticipant.
        BelsatroUtil.accessibility(mViewPager).disableAccessibility();
    }

    /**
     * Shows the thanks popup only for a counted vote (votes above zero) on a known participant,
     * and only while this fragment is the top screen.
     */
    public final VoteListener mVoteListener = (contest, participant, votes) -> {
        if (votes > 0 && participant != null && isFragmentOnTop) {
            // Show the thanks popup after a successful vote
            BelsatroVoteService.showThanksPopup(contest, participant, mScreenActivity, null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes sizes after returning to the screen, delayed so the views have been measured
        // again.
        BelsatroWorkService.runOnUiThreadDelayed(this::refreshLayout, 300);
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.onUpClick(this);
    }

    /**
     * Builds animators that run from the shown state (no offset, full alpha) to the hidden state
     * (top moved up by its height, bottom moved down by its height); reverse() plays them
     * backwards to show. Showing takes 200 ms for the overlays and 400 ms for the sheet, and
     * hiding the reverse, so the sheet trails the overlays both ways.
     */
    public void toggleControls(boolean show) {
        ObjectAnimator top = ObjectAnimator.ofPropertyValuesHolder(mTopOverlay,
                PropertyValuesHolder.ofFloat("translationY", 0, -mTopOverlay.getHeight()),
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));
        top.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator bottom = ObjectAnimator.ofPropertyValuesHolder(mBottomOverlay,
                PropertyValuesHolder.ofFloat("translationY", 0, mBottomOverlay.getHeight()));
        bottom.setInterpolator(new AccelerateDecelerateInterpolator());

        if (show) {
            top.setDuration(200);
            top.reverse();

            bottom.setDuration(200);
            bottom.reverse();

            ObjectAnimator scrollOverlay = ObjectAnimator.ofPropertyValuesHolder(mBottomScrollView,
                    PropertyValuesHolder.ofFloat("translationY", mBottomOverlay.getHeight(), 0));
            scrollOverlay.setInterpolator(new AccelerateDecelerateInterpolator());
            scrollOverlay.setDuration(400);
            scrollOverlay.start();
        } else {
            // The sheet is collapsed before hiding so it slides away from its peek position rather
            // than from an open one.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            top.setDuration(400);
            top.start();

            bottom.setDuration(400);
            bottom.start();

            ObjectAnimator scrollOverlay = ObjectAnimator.ofPropertyValuesHolder(mBottomScrollView,
                    PropertyValuesHolder.ofFloat("translationY", 0, mBottomOverlay.getHeight()));
            scrollOverlay.setInterpolator(new AccelerateDecelerateInterpolator());
            scrollOverlay.setDuration(200);
            scrollOverlay.start();
        }
    }

    @Override
    public final void updateContent(BelsatroScreenActivity screenActivity, final Bundle data) {
        mScreenActivity = screenActivity;

        String contestKey = getContestKey();

        if (mContestDataLoader == null) {
            // Cached contest data is treated as current for eight hours before it is fetched
            // again.
            int hours = 8;
            long dataUpdateInterval = TimeUnit.HOURS.toMillis(hours);

            mContestDataLoader = ContestDataLoader.init(screenActivity, contestKey)
                    .setDataUpdateInterval(dataUpdateInterval)
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .addVoteListener(mVoteListener)
                    .addOnDataListener((contest, participants) -> {
                        mContestData = contest;

                        // mContestData is stored even when the fragment is detached, so the
                        // initial sheet placement in refreshLayout can still use it.
                        if (getContext() == null || contest == null) {
                            return;
                        }

                        // Initialize controls
                        if (mControls == null) {
                            // Chosen once for the fragment's life: a contest with no rating config
                            // gets vote controls, any other gets rating controls.
                            final BelsatroRatingConfig rating = contest.getContestConfig().getRating();
                            if (rating == null) {
                                mControls = new BelsatroVoteControls();
                            } else {
                                mControls = new BelsatroRatingControls();
                            }

                            // Each container is emptied first; a fragment is placed only if the
                            // controls supply one for that slot, and it receives this fragment's
                            // arguments so it sees the same contest and participant keys.
                            Fragment topFragment = mControls.attachTop();

                            mTopControlsContainer.removeAllViews();
                            if (topFragment != null) {
                                topFragment.setArguments(getArguments());
                                replaceFragment(mTopControlsContainer.getId(), topFragment, false);
                            }

                            Fragment bottomFragment = mControls.attachBottom();
                            mBottomControlsContainer.removeAllViews();
                            if (bottomFragment != null) {
                                bottomFragment.setArguments(getArguments());
                                replaceFragment(mBottomControlsContainer.getId(), bottomFragment, false);
                            }

                            Fragment scrollFragment = mControls.attachScroll();
                            mScrollControlsContainer.removeAllViews();
                            if (scrollFragment != null) {
                                scrollFragment.setArguments(getArguments());
                                replaceFragment(mScrollControlsContainer.getId(), scrollFragment, false);
                            }
                        }

                        mAdapter.clear();
                        // Passed the freshly delivered contest and list before their items are
                        // added to the adapter.
                        BelsatroVoteService.checkParticipantOrder(contest, participants, 0);

                        // The key of the participant already shown wins over the one the screen
                        // was opened with, so a reload keeps the user on the same page.
                        String participantKey = mParticipantKey;
                        if (participantKey == null) {
                            participantKey = data.getString("intent_participant_key");
                        }

                        Integer selectedPos = null;
                        // The loop does not stop at a match, so if two participants share the key
                        // the last index wins; with no match, selectedPos stays null and the pager
                        // keeps its current item.
                        for (int i = 0; i < participants.size(); i++) {
                            BelsatroParticipantData participant = participants.get(i);
                            logDebug("P[%s]: %d", participant.getTitle(), i);
                            mAdapter.add(participant.getKey(), participant);
                            if (CTextUtils.isSame(participantKey, participant.getKey())) {
                                selectedPos = i;
                            }
                        }

                        mAdapter.notifyDataSetChanged();

                        //
                        // After notifying the adapter with data added,
                        // the current position can be correctly selected
                        //
                        if (selectedPos != null) {
                            logDebug("setCurrentPosition: %s", selectedPos);
                            // Jumps without smooth scrolling so no page scroll callbacks move the
                            // overlays or select the pages in between.
                            mViewPager.setCurrentItem(selectedPos, false);
                        }

                        // Initial selection
                        selectParticipant(mViewPager.getCurrentItem());
                    });
        }

        mContestDataLoader.load();
    }

    /**
     * Null article data uses the colour resource directly; otherwise the default colour is
     * replaced by the style's hex background when the style gives a non-empty one.
     */
    public final void applyArticleBackground(BelsatroArticleData articleData) {
        if (articleData == null) {
            mBottomScrollContentLayout.setBackgroundResource(R.color.belsatro_black_50);
            return;
        }

        int color = BelsatroSettings.getColor(R.color.belsatro_black_50);
        BelsatroStyle style = articleData.getStyle();
        if (style != null) {
            String bgColor = style.getBgColor();
            if (!CTextUtils.isEmpty(bgColor)) {
                color = BelsatroUtil.color().hexToColor(bgColor);
            }
        }
        mBottomScrollContentLayout.setBackgroundColor(color);
    }

    public final void refreshLayout() {
        // Example: pager 2000 px and overlay 300 px give a collapse offset of 1700, a peek height
        // of 300 and a content minimum height of 1400.
        mCollapseOffset = mViewPager.getHeight() - mBottomOverlay.getHeight();

        int peekHeight = mBottomOverlay.getHeight();
        mBottomSheetBehavior.setPeekHeight(peekHeight);

        // The sheet is as tall as the pager minus the fixed peek-height dimension, so when fully
        // open it leaves that strip of the page showing.
        int bottomScrollHeight = mViewPager.getHeight() - BelsatroSettings.getDimensionPixelSize(R.dimen.vote_bottom_sheet_peek_height);
        BelsatroUtil.view(mBottomScrollView).setViewHeight(bottomScrollHeight);

        // Let the article fill the scroll view
        BelsatroUtil.view(mInfoArticle).setViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        int minHeight = mCollapseOffset - mBottomOverlay.getHeight();
        mBottomScrollContentLayout.setMinimumHeight(minHeight);

        // Initial position for the bottom sheet
        if (mInitialPositionPending) {
            // Delayed so the loader has a chance to deliver the contest and create controls; if it
            // has not, hasSubRatings stays false and the sheet starts collapsed.
            BelsatroWorkService.runOnUiThreadDelayed(() -> {
                mInitialPositionPending = false;

                boolean hasSubRatings = false;
                boolean isRatingControls = mControls instanceof BelsatroRatingControls;
                if (mContestData != null) {
                    BelsatroRatingConfig ratingConfig = mContestData.getContestConfig().getRating();
                    if (ratingConfig != null) {
                        hasSubRatings = ratingConfig.hasSubRatings();
                    }
                }

                // Rating contests with sub-ratings open with the sheet expanded so the rating
                // inputs are visible at once; all others start collapsed.
                if (hasSubRatings && isRatingControls) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    translateOverlays(1.0f);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    translateOverlays(0.0f);
                }
            }, 300);
        }
    }

    public final ViewPager2.OnPageChangeCallback mPageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Make sure the selection is made from the sliding action only after user stops the scroll
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                selectParticipant(mViewPager.getCurrentItem());
            }
        }

        // While controls are visible, scrolling collapses an open sheet and pushes both overlays
        // away, most of all halfway between pages.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!mControlsVisible) {
                return;
            }

            if (mViewPager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE) {
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                // The ratio is 0 at a page boundary and 1 at the midpoint; for example offset 0.25
                // gives (1 - 0.5)^2 = 0.25, so a 150 px overlay moves 2 * 150 * 0.25 = 75 px.
                float ratio = (float)Math.pow(1 - (Math.abs((positionOffset - 0.5f)) * 2), 2);
                int offset = (int)(mBottomOverlay.getHeight() * 2 * ratio);
                if (Math.abs(offset) == mCollapseOffset) {
                    offset = 0;
                }

                mBottomOverlay.setTranslationY(offset);

                int topOffset = (int)(mBottomOverlay.getHeight() * 2 * ratio);
                mTopOverlay.setTranslationY(-topOffset);
            }

            // The page covering most of the screen counts as current: offsets below 0.5 keep the
            // left page, 0.5 and above take the next one.
            int pos;
            if (positionOffset < 0.5f) {
                pos = position;
            } else {
                pos = position + 1;
            }

            BelsatroParticipantData participant = mAdapter.getItem(pos);
            // getItem may return null past the end, and a participant already selected is skipped,
            // so selection changes once per crossing of the midpoint.
            if (participant != null && !CTextUtils.isSame(mParticipantKey, participant.getKey())) {
                selectParticipant(pos);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selections during a drag or fling are handled by onPageScrolled and by the idle
            // state change; this only covers jumps made while idle.
            if (mViewPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                selectParticipant(position);
            }
        }
    };

    /**
     * scrollPos 0 gives no offset; in between the offset grows linearly. Example: layout height
     * 2000, collapse offset 1700 and scrollPos 1 give y = -(1700 - 300) = -1400, so both overlays
     * move up together with the sheet.
     */
    public final void translateOverlays(float scrollPos) {
        if (mControlsVisible && layout != null) {
            // Manual scroll position to y translation
            // Note: scrollPos 0 is collapsed, 1 is expanded overlay
            int layoutHeight = layout.getHeight();
            int y = (int) -(mCollapseOffset * scrollPos - (layoutHeight - mCollapseOffset) * scrollPos);
            mBottomOverlay.setTranslationY(y);
            mTopOverlay.setTranslationY(y);
        }
    }

    /**
     * Does nothing without a contest key, for a position past the adapter's real items, or before
     * the contest and a participant are available.
     */
    public final void selectParticipant(int position) {
        if (CTextUtils.isEmpty(getContestKey())) {
            return;
        }

        if (mAdapter.getRealItemCount() <= position) {
            return;
        }
        final BelsatroContestData contest = mContestData;

        BelsatroParticipantData participant = mAdapter.getItem(position);

        if (getContext() == null || participant == null || contest == null) {
            return;
        }

        // Runs even when the participant did not change, so the controls are refreshed with the
        // latest contest data on every reload or settle.
        mControls.updateControls(contest, participant, position);

        if (CTextUtils.isSame(mParticipantKey, participant.getKey())) {
            return;
        }
        logDebug("setCurrentPosition: %s participant: %s", position, participant.getKey());

        mParticipantKey = participant.getKey();

        String articleKey = participant.getArticleKey();
        // With no article the article view is cleared and hidden but keeps its space, and the
        // sheet handle stops being reachable by accessibility.
        if (CTextUtils.isEmpty(articleKey)) {
            mInfoArticle.update((BelsatroArticleData) null);
            mInfoArticle.setVisibility(View.INVISIBLE);
            BelsatroUtil.accessibility(mBottomTouchLayout).disableAccessibility();
        } else {
            mInfoArticle.setThumbnails(false);

            mInfoArticle.setVisibility(View.VISIBLE);
            mInfoArticle.update(articleKey);
            mInfoArticle.setRecyclerNestedScrollingEnabled(true);

            BelsatroUtil.accessibility(mBottomTouchLayout)
                    .setFocusable(true)
                    .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_participant_button_sheet_instruction_content));
        }

        if (!CTextUtils.isEmpty(participant.getDescription())) {
            mStoryText.setVisibility(View.VISIBLE);
            mStoryText.setText(participant.getDescription());
        } else {
            mStoryText.setVisibility(View.GONE);
            mStoryText.setText(null);
        }

        final View layout = this.layout;
        if (layout != null) {
            // A participant's own number string is preferred; without one the one-based position
            // is used, so position 2 titled "Anna" is announced as "3 . Anna".
            String tickerText = participant.getNumberString();

            String tickerNumber;
            if (CTextUtils.isEmpty(tickerText)) {
                tickerNumber = "" + (position + 1) + " . " + participant.getTitle();
            } else {
                tickerNumber = tickerText + " . " + participant.getTitle();
            }

            BelsatroUtil.accessibility(layout).announceForAccessibility(tickerNumber);
        }
    }
}
