/*
 * Shows a poll-style contest as a list whose first item is a header with image, title, description
 * and answer count. Contest and participant data come from the inherited loader: updateContent
 * pushes the loader's current data into onDataUpdate and listens for later data. onDataUpdate
 * restyles the header through setContest and refills the adapter. When the arguments carry a
 * contest key, a Firebase connection calls updateContent again on each remote change. A loading
 * row is shown while a fill is pending and cleared once data or an error arrives.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.AbstractContestSkinFragment;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;

import java.util.List;

public class BelsatroPollContestFragment extends AbstractContestSkinFragment {
    private View backgroundLayout;

    private CardView headerTitleCard;
    private BelsatroParallaxImageView headerImage;
    private TextView headerTitle;

    private TextView headerDescription;

    private View headerVoterCountLayout;
    private AppCompatImageView headerVoterImage;
    private TextView headerVoterCount;

    private BelsatroPollContestParticipantAdapter adapter;

    /**
     * The loader that listeners were last attached to, compared by reference so a new loader gets
     * its own listeners.
     */
    private Object listenedLoader;

    @Override
    public int getLayout() {
        return R.layout.belsatro_poll_contest_fragment;
    }

    @Override
    public void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        // The header is inflated without a parent and handed to the adapter, so it scrolls as the
        // first list item.
        View headerView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.belsatro_poll_contest_fragment_header, null, false);

        backgroundLayout = findViewById(R.id.survey_contest_background_layout);

        headerTitleCard = headerView.findViewById(R.id.survey_contest_header_title_card);
        headerImage = headerView.findViewById(R.id.survey_contest_header_contest_image);
        headerTitle = headerView.findViewById(R.id.survey_contest_header_contest_title_text);

        headerDescription = headerView.findViewById(R.id.survey_contest_header_description_text);

        headerVoterCountLayout = headerView.findViewById(R.id.survey_contest_header_voter_count_layout);
        headerVoterImage = headerView.findViewById(R.id.survey_contest_header_voter_count_image);
        headerVoterCount = headerView.findViewById(R.id.survey_contest_header_voter_count_text);

        // 16:9 aspect ratio
        int headerHeight = BelsatroUtil.image(headerImage).setupViewHeight(1.7777777777777777);
        // The parallax range is half of the returned header height; for example, a height of 608
        // px gives 304.
        headerImage.setParallax(headerHeight / 2);
        headerImage.setParallaxTopOffset(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_toolbar_height));

        RecyclerView rv = findViewById(R.id.survey_contest_recycler_view);

        adapter = new BelsatroPollContestParticipantAdapter();
        adapter.addHeader(headerView);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        // Renders whatever the loader already holds before remote updates begin.
        updateContent();

        String contestKey = getContestKey();
        // Without a key no live connection is made, and the view shows only loader data.
        if (!CTextUtils.isEmpty(contestKey)) {
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(this);
        }
    }

    /**
     * Returns null when there are no arguments or the key is absent.
     */
    private String getContestKey(){
        Bundle args = getArguments();
        if (args == null){
            return null;
        }

        return args.getString("intent_contest_key");
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // The loading state is set with the current real item count before data is pushed, and
        // onDataUpdate or onDataError clears it.
        setLoadingParticipants(true);

        if (loader != null) {
            onDataUpdate(loader.getContest(), loader.getParticipants());
            // Current data is pushed at once, and later data arrives through the listener, which is
            // added once per loader.
            if (listenedLoader != loader) {
                listenedLoader = loader;
                loader.addOnDataListener((c, p) -> onDataUpdate(c, p)).addOnErrorListener(this::onDataError);
            }
        }
    }

    /**
     * The existing rows are kept; only the loading state is cleared.
     */
    private void onDataError(int errorCode, String errorMessage) {
        setLoadingParticipants(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * A null contest returns early, leaving the adapter and any loading state untouched.
     */
    private void onDataUpdate(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        if (contest == null) {
            return;
        }

        setContest(contest);

        // The contest is given to the adapter before rows are added so that binding uses it. Rows
        // are rebuilt from scratch, keyed by participant key, and null entries are skipped.
        adapter.clear();
        adapter.updateContestStatus(contest);
        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                BelsatroParticipantData p = participants.get(i);

                if (p == null) {
                    continue;
                }

                adapter.add(p.getKey(), p);
            }
        }

        setLoadingParticipants(false);
        d("Contest state %s", BelsatroContestData.ContestState.getContestState(contest));
        adapter.notifyDataSetChanged();
    }

    private void setContest(BelsatroContestData contest) {
        Context context = getContext();

        // Skipped while the fragment has no context, since colors are resolved through it.
        if (context == null || contest == null) {
            return;
        }

        StyleUtilEngine styleEngine = BelsatroUtil.style().setStyle(contest.getStyle());

        // Style colors fall back to white background, the poll header color resource for the title
        // card, and black text.
        int bgColor = styleEngine.getBackgroundColor(Color.WHITE);
        int primaryColor = styleEngine.getPrimaryColor(ContextCompat.getColor(context, R.color.belsatro_poll_header_text_background_color));
        backgroundLayout.setBackgroundColor(bgColor);
        headerTitleCard.setCardBackgroundColor(primaryColor);

        int textColor = styleEngine.getTextColor(Color.BLACK);

        if (contest.getImage() != null) {
            headerImage.setVisibility(View.VISIBLE);
            contest.getImageChooser().to(headerImage);
        } else {
            BelsatroImageService.clearTag(headerImage);
            headerImage.setImageBitmap(null);
            headerImage.setVisibility(View.GONE);
        }

        String contestDescriptionText = contest.getText();
        boolean hasContestDescription = !TextUtils.isEmpty(contestDescriptionText);
        BelsatroUtil.text(headerDescription).html(contestDescriptionText).textColor(textColor).setVisibility(hasContestDescription ? View.VISIBLE : View.GONE);

        BelsatroUtil.text(headerVoterCount).textColor(textColor);
        BelsatroUtil.image(headerVoterImage).changeIconTint(textColor);
        BelsatroUtil.text(headerTitle).html(contest.getTitle()).textColor(textColor);

        headerVoterCountLayout.setVisibility(contest.isVotesHidden() ? View.GONE : View.VISIBLE);

        long participantCount = contest.getVoteCountData().getUniqueVoterCount();
        // The voter count line shows only when votes are visible and the count is above zero. The
        // count is cast to int to pick the plural; for example, 12 shows "12 " followed by the
        // plural answers string.
        if (participantCount > 0) {
            headerVoterCount.setText(participantCount + " " +
                    BelsatroSettings.getQuantityString(R.string.belsatro_answer,
                            R.string.belsatro_answers, (int) participantCount));
        } else {
            headerVoterCountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Whether it turns loading on or off, the method ends by notifying the adapter, so callers
     * need not refresh it.
     */
    private void setLoadingParticipants(boolean isLoading) {
        d("setLoadingParticipants: %s", isLoading);

        if (isLoading) {
            int count = adapter.getRealItemCount();
            adapter.setLoading(count, true);
        } else {
            adapter.setLoading(false);
        }
        adapter.notifyDataSetChanged();
    }
}
