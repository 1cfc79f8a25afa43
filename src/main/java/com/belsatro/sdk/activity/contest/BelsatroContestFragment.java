/*
 * Hosts a contest screen. It loads the contest through a single ContestDataLoader, shows an
 * end-time card with a countdown, and places a skin fragment chosen for the contest into the base
 * layout. updateContent creates the loader on its first call and calls load on every call. Each
 * data callback refreshes the time card, and the first usable callback builds the skin fragment
 * and hands it the same loader. Setup and announced contests get an announced popup instead, which
 * calls updateContent once the contest switches to running. Back presses are forwarded to the skin
 * when it handles them.
 */
package com.belsatro.sdk.activity.contest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.popup.BelsatroAnnouncedFragment;
import com.belsatro.sdk.activity.contest.ordering.BelsatroContestOrderingFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.time.StartAndEndTimeView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroContestFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * 8 / 4.5 ≈ 1.778, the same width-to-height ratio as 16:9.
     */
    public static final double CONTEST_IMAGE_RATIO = 8d / 4.5d;

    private ContestDataLoader contestDataLoader;

    private StartAndEndTimeView timeView;
    private CardView endTimeCard;
    private BelsatroScreenActivity act;

    private Fragment skinnedContestFragment;

    /**
     * The thanks popup appears only for a positive vote that has a participant, only while this
     * fragment is on top, and never for the swipe skin.
     */
    private final VoteListener voteListener = (contest, participant, value) -> {
        if (value > 0 && participant != null) {
            boolean swipeSkin = "swipe".equals(contest.getSkinType());
            if(isFragmentOnTop && !swipeSkin) {
                BelsatroVoteService.showThanksPopup(contest, participant, act, null);
            }
        }
    };

    private void analyticsContestOpen() {
        String key = getContestKey();
        BelsatroAnalytic.event("contest").setAction("open", "close").addData("key", key).startObservingLifecycle(this);
    }

    private String getContestKey() {
        Bundle bundle = getArguments();
        if (bundle == null)
            return null;
        return bundle.getString("intent_contest_key");
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_contest_base_fragment;
    }

    /**
     * Returns false when the skin does not implement OnBackListener, which leaves the back press
     * to the caller.
     */
    @Override
    public boolean onBackPressed() {

        // Forward back action if fragment supports it
        if(skinnedContestFragment instanceof OnBackListener) {
            return ((OnBackListener) skinnedContestFragment).onBackPressed();
        }

        return false;
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        endTimeCard = findViewById(R.id.contest_bottom_control_card);
        timeView = findViewById(R.id.contest_time_center_time_view);
        timeView.setTextColor(Color.WHITE);

        // A key in the saved instance state takes precedence over the argument key. If that saved
        // bundle has no key, getString yields null and the screen finishes.
        String key = getContestKey();
        if (savedInstanceState != null)
            key = savedInstanceState.getString("intent_contest_key");

        // Without a usable contest key the fragment finishes before it registers the open/close
        // analytics event.
        if (key == null || CTextUtils.isEmpty(key)) {
            finish();
            return;
        }

        analyticsContestOpen();
    }

    /**
     * The toolbar's up button behaves the same as back.
     */
    @Override
    public boolean onUpClick() {
        d("onUpClick");
        return onBackPressed();
    }

    @Override
    public void updateContent(BelsatroScreenActivity act, Bundle bundle) {
        this.act = act;
        String key = getContestKey();
        startLoadingPhase();

        // The loader is built once and reused, so repeated updateContent calls, such as the one
        // from the announced popup, only trigger another load and do not add listeners again.
        if(contestDataLoader == null) {
            contestDataLoader = ContestDataLoader.init(act, key)
                    .setDataUpdateInterval(TimeUnit.HOURS.toMillis(24))
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .setNeedsParticipantList(true)
                    .addVoteListener(voteListener)
                    .setNeedsFirebaseConnection(true)
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .addOnDataListener(this::onDataUpdate)
                    .addOnErrorListener((errorCode, message) -> {
                        // On a load error the content phase is shown anyway, so the screen does
                        // not stay in its loading state.
                        startContentPhase();
                    });
        }
        contestDataLoader.load();
    }

    private void onDataUpdate(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        // Callbacks that arrive after the fragment lost its context, or that carry no contest, are
        // dropped.
        if(getContext() == null || contest == null) {
            return;
        }

        // Handle end time view
        if (BelsatroSettings.getBoolean(R.bool.belsatro_is_contest_end_time_shown)) {
            // FINISHED and RUNNING show the card, with the ended text or a running prefix. SETUP
            // and ANNOUNCED hide it, open the popup and return early, so no skin is built for
            // them. When the setting is off this switch is skipped, and announced contests go
            // straight on to the skin.
            switch (BelsatroContestData.ContestState.getContestState(contest)) {
                case FINISHED:
                    endTimeCard.setVisibility(View.VISIBLE);
                    timeView.overrideText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
                    break;
                case SETUP:
                case ANNOUNCED:
                    endTimeCard.setVisibility(View.GONE);
                    showAnnouncedPopup(contest, participants);
                    return;
                case RUNNING:
                    endTimeCard.setVisibility(View.VISIBLE);
                    timeView.overrideText(null);
                    timeView.setTextPrefix(BelsatroSettings.getString(R.string.belsatro_contest_status_running).toUpperCase());
                    break;
            }
        } else {
            endTimeCard.setVisibility(View.GONE);
        }

        StyleUtilEngine styleEngine = BelsatroUtil.style(contest.getStyle());
        // getContestConfig() is dereferenced without a check, so the contest must carry a config
        // by this point.
        timeView.setCountDownUntilDate(contest.getContestConfig().getEnd());
        timeView.setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));

        setEndTimeCardColor();
        startContentPhaseWithDelay(400);

        // The skin is built only on the first callback that reaches this point. Later callbacks
        // just refresh the time card.
        if(skinnedContestFragment == null) {
            // Set correct contest skin fragment
            skinnedContestFragment = getContestSkin(contest);
            // Skins built on AbstractContestSkinFragment reuse this loader, so they see the same
            // data and updates without loading again.
            if(skinnedContestFragment instanceof AbstractContestSkinFragment) {
                // Give data loader to the skin fragment so it can listen updates too.
                ((AbstractContestSkinFragment) skinnedContestFragment).setContestDataLoader(contestDataLoader);
            }

            // The skin receives the host's own argument Bundle object, or a new one if there is
            // none, with the contest key put into it.
            Bundle mBundle = getArguments();
            if (mBundle == null)
                mBundle = new Bundle();
            mBundle.putString("intent_contest_key", getContestKey());
            skinnedContestFragment.setArguments(mBundle);

            replaceFragment(R.id.belsatro_contest_base_layout, skinnedContestFragment, false, false);
        } else if(contestDataLoader != null) {
            // Contest fragment set so no need for updates anymore
            contestDataLoader.removeOnDataListener((c2, p2) -> onDataUpdate(c2, p2));
        }
    }

    /**
     * Colors the card with the current screen's toolbar background, passing the primary color to
     * hexToColor as a fallback. It uses the primary color directly when the style or its color is
     * missing, and leaves the card unchanged when there is no current screen.
     */
    private void setEndTimeCardColor() {
        BelsatroScreenData screenData = BelsatroSettings.getCurrentScreen();
        if (screenData == null)
            return;
        int primaryColor = BelsatroSettings.getColor(R.color.belsatro_primary);
        BelsatroStyle style = screenData.getToolbar().getStyle();
        if (style != null && style.getBgColor() != null)
            endTimeCard.setCardBackgroundColor(BelsatroUtil.color().hexToColor(style.getBgColor(), primaryColor));
        else
            endTimeCard.setCardBackgroundColor(primaryColor);
    }

    /**
     * Picks the skin in priority order: a fragment from the app's factory, then the ordering
     * contest type, then the skin type. For example, "one_vs_one" gives the battle fragment and
     * "poll" the poll fragment. An empty value, "comments", "inline", "default" or any unknown
     * value gives the default fragment.
     */
    private Fragment getContestSkin(BelsatroContestData contest) {
        if(contest == null) {
            return new BelsatroDefaultContestFragment();
        }

        // Get fragment from application
        BelsatroContestFactory factory = BelsatroSettings.factory().getContestFactory();
        if(factory != null) {
            Fragment fragment = factory.makeContestFragment(contest);
            if(fragment != null) {
                return fragment;
            }
        }

        // Choose fragment based on type
        String type = contest.getContestType();
        if ("ordering".equals(type)) {
            // Choosing the ordering screen also hides the countdown view.
            timeView.setVisibility(View.GONE);
            return new BelsatroContestOrderingFragment();
        }

        // Choose fragment based on skin type
        String skinType = contest.getSkinType();
        d("checkSkinType: %s", skinType);
        if (CTextUtils.isEmpty(skinType))
            return new BelsatroDefaultContestFragment();

        switch (skinType) {
            case "comments":
            case "inline":
                return new BelsatroDefaultContestFragment();
            case "poll":
                return new BelsatroPollContestFragment();
            case "one_vs_one":
                return new BelsatroBattleContestFragment();
            case "default":
            default:
                return new BelsatroDefaultContestFragment();
        }
    }

	/**
	 * The popup takes the skin's place in the same container. When it reports "running", the
	 * no-argument updateContent() is called to refresh the screen.
	 */
	private void showAnnouncedPopup(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
	    BelsatroAnnouncedFragment fragment = new BelsatroAnnouncedFragment()
                .setData(contest, participants)
                .setOnAnnouncedStateListener(newState -> {
                    if("running".equals(newState)) {
                        updateContent();
                    }
                });
	    replaceFragment(R.id.belsatro_contest_base_layout, fragment, false, false);
    }
}
