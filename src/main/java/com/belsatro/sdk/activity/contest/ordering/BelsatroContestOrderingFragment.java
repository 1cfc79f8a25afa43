/*
 * Lets the user reorder a contest's participants in a drag-and-drop list, then share or submit
 * that order. updateContent creates the adapter once, binds the loader's current contest and
 * registers bindContest for later data. bindContest colours the list and bottom button, chooses
 * share or submit mode from the ordering config, refreshes the adapter and creates the share
 * fragment once. The share panel sits translated down by windowExtent: onOkClick saves the order
 * and slides it up, and onBackPressed slides it back down. The order is saved on pause, and
 * pending votes are submitted on destroy.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.AbstractContestSkinFragment;
import com.belsatro.sdk.activity.contest.share.BelsatroShareMyTopParticipantsFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

import java.util.List;

public class BelsatroContestOrderingFragment extends AbstractContestSkinFragment implements OnBackListener {

    public ContestOrderingAdapter orderingAdapter;
    public RecyclerView recyclerView;
    public CardView submitCard;
    public TextView submitText;
    public BelsatroContestData contestData;
    public BelsatroShareMyTopParticipantsFragment shareFragment;
    public FrameLayout shareLayout;

    /**
     * The larger window dimension, so translating by it pushes the panel off-screen in either
     * orientation. For a 1080x2340 window it is 2340. It is computed once, at construction.
     */
    public final int windowExtent = Math.max(
            BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext()),
            BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext())
    );

    /**
     * Tracks whether the share panel is slid in, so back presses know whether to close it.
     */
    public boolean shareVisible = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_ordering_fragment;
    }

    @Override
    public boolean onBackPressed() {
        // While the panel is shown, back hides it and returns true to consume the event; otherwise
        // false lets default back handling run.
        if (shareVisible) {
            shareLayout.animate()
                    .translationY(windowExtent)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(400L)
                    .start();
            shareVisible = false;
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getContext();
        if (context == null) return;
        // Calculate maximum content width and then padding
        int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth(), windowWidth = BelsatroUtil.view().getWindowWidth(context);
        if (windowWidth <= maxWidth) {
            recyclerView.setPadding(0,0,0,0);
        } else {
            // The content is centred, with side padding of at least 16dp. For a 1600px window and
            // a 1000px max, the padding is 300px. For 1040px against 1000px, the 20px half-gap
            // loses to 16dp, which is 32px at density 2.
            int horizontalPadding = Math.max((windowWidth - maxWidth)/2, BelsatroUtil.view().dpToPx(16));
            recyclerView.setPadding(horizontalPadding,0,horizontalPadding,0);
        }
    }

    @Override
    public void onDestroy() {
        // contestData is set only in bindContest, so no votes are submitted if no contest was ever
        // bound.
        if (contestData != null) {
            BelsatroVoteService.getInstance().submitPendingVotes(contestData, null);
            d("Submit pending votes");
        }
        super.onDestroy();
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle args) {
        shareLayout = findViewById(R.id.belsatro_contest_ordering_share_fragment_layout);
        // The share panel starts hidden below the window; onOkClick animates it to 0.
        shareLayout.setTranslationY(windowExtent);
        recyclerView = findViewById(R.id.belsatro_contest_ordering_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext(), LinearLayoutManager.VERTICAL, false));
        submitCard = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_card);
        submitCard.setVisibility(View.GONE);
        submitText = findViewById(R.id.belsatro_contest_ordering_bottom_submit_button_text);

        // Set an item animator duration to zero
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setChangeDuration(0L);
        }
        // Calculate maximum content width and then padding
        Context context = getContext();
        if (context != null) {
            int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth(), windowWidth = BelsatroUtil.view().getWindowWidth(context);
            if (windowWidth <= maxWidth) {
                recyclerView.setPadding(0, 0, 0, 0);
            } else {
                int horizontalPadding = Math.max((windowWidth - maxWidth) / 2, BelsatroUtil.view().dpToPx(16));
                recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            }
        }
        // The loading phase lasts until bindContest calls startContentPhase.
        startLoadingPhase();
    }

    @Override
    public void onOkClick() {
        QLog.d(getTag(), "on Share Button Click");

        // The panel is revealed only after the order has been saved, and the share fragment is
        // refreshed first so it shows the new order.
        orderingAdapter.saveOrder(realm -> {
            if (shareFragment != null) {
                shareFragment.updateContent();
            }

            ValueAnimator animator = ValueAnimator.ofInt(windowExtent, 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(400L);
            animator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                shareLayout.setTranslationY(value);
            });
            animator.start();
            // Set when the animation starts, so a back press during the slide-in already closes
            // the panel.
            shareVisible = true;
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the current order when leaving the screen, with no callback.
        orderingAdapter.saveOrder(null);
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.handleUpClick(this);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // The adapter is created only on the first update; drag and drop is attached before the
        // adapter is set on the list.
        if (orderingAdapter == null) {
            orderingAdapter = new ContestOrderingAdapter(activity);
            orderingAdapter.setupDragAndDrop(recyclerView);
            recyclerView.setAdapter(orderingAdapter);
        }

        // Without a loader nothing is bound, and the screen stays in its loading phase.
        if (loader == null) return;
        bindContest(loader.getContest(), loader.getParticipants());
        // Later data from the loader re-runs bindContest with the new contest and participants.
        loader.setNeedsVoteListener(false).setNeedsActiveData(false).addOnDataListener(this::bindContest);
    }

    public final void bindContest(final BelsatroContestData contest, final List participants) {
        final BelsatroScreenActivity activity = getScreenActivity();
        // Both the contest and the host activity are needed, because the toolbar and resources
        // come from them.
        if (contest == null || activity == null) return;

        contestData = contest;

        final BelsatroStyle generalStyle = contest.getStyle();
        int defaultBgColor = Color.WHITE;
        if (generalStyle != null) {
            String bgColorHex = generalStyle.getBgColor();
            // An empty hex falls back to white; without a general style, the list background is
            // left unchanged.
            defaultBgColor = CTextUtils.isEmpty(bgColorHex) ? Color.WHITE : BelsatroUtil.color().hexToColor(bgColorHex);
            recyclerView.setBackgroundColor(defaultBgColor);
        }

        // calculate bg color for submit button
        int bgColor = Color.WHITE;
        // orderSize is the number of configured positions; it fills the "share your top N" button
        // text.
        int orderSize = 0;
        boolean submitButton = false;
        final BelsatroContestOrderingData orderingData = contest.getContestConfig().getOrdering();
        if (orderingData != null) {
            orderSize = orderingData.getPositions().size();
            submitButton = orderingData.isSubmitButton();
            final BelsatroStyle orderingDataStyle = orderingData.getPositionStyle();
            if (orderingDataStyle != null) {
                String orderStylePrimaryColor = orderingDataStyle.getPrimaryColor();
                bgColor = BelsatroUtil.color().hexToColor(orderStylePrimaryColor, Color.WHITE);
            }
        }
        // Override using vote button
        final BelsatroVoteButtonConfigData voteButtonData = contest.getContestConfig().getVoteButton();
        // The vote button's colour overrides the ordering colour and falls back to it. Ordering
        // red with no vote colour stays red; a blue vote colour makes the button blue.
        if (voteButtonData != null) {
            final BelsatroStyle voteButtonStyle = voteButtonData.getStyle();
            if (voteButtonStyle != null) {
                bgColor = BelsatroUtil.color().hexToColor(voteButtonStyle.getBgColor(), bgColor);
            }
        }
        // The text colour is picked to contrast with the final button colour.
        final int textColor = BelsatroUtil.color().getContrastColor(bgColor);

        // In submit mode, the toolbar gets a share button and the bottom card submits. Otherwise
        // the bottom card itself starts sharing.
        if (submitButton) {
            activity.getToolbar().setRightButton(BelsatroButtonConfig.create("share")
                    .setText(BelsatroSettings.getString(R.string.belsatro_share))
                    .setOnClickListener(onOkClick));

            submitCard.setCardBackgroundColor(bgColor);
            submitText.setTextColor(textColor);
            submitText.setText(BelsatroSettings.getString(R.string.belsatro_submit));
            submitCard.setVisibility(View.VISIBLE);
            submitText.setOnClickListener(this::onSubmitClick);
        } else {
            submitCard.setCardBackgroundColor(bgColor);
            submitText.setTextColor(textColor);
            submitText.setText(BelsatroSettings.getString(R.string.belsatro_share_your_top_n, orderSize));
            submitCard.setVisibility(View.VISIBLE);
            submitText.setOnClickListener(onOkClick);
        }

        orderingAdapter.update(contest, participants);
        orderingAdapter.notifyDataSetChangedWithBackOff(recyclerView);

        // The share fragment is created only once. It shares this screen's loader and is placed
        // inside shareLayout.
        if (shareFragment == null) {
            shareFragment = new BelsatroShareMyTopParticipantsFragment();

            Bundle b = new Bundle();
            shareFragment.setArguments(b);
            shareFragment.setContestDataLoader(loader);

            replaceFragment(shareLayout.getId(), shareFragment, false, false);
        }

        // The content phase starts only after the adapter holds data.
        startContentPhase();
    }

    /**
     * Submitting saves the order and shows a success toast once the save callback runs.
     */
    public final void onSubmitClick(View view) {
        orderingAdapter.saveOrder(realm -> {
            Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_submit_succeeded),Toast.LENGTH_SHORT).show();
        });
    }
}
