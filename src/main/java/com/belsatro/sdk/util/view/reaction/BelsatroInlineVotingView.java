package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.widget.LinearLayout;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An inline contest in an article ("contest_inline"): the contest's participants side by side in
 * one row, equally wide, each in the reaction skin (tap to vote, tap again to take the vote back
 * where allowed), by running number. The data comes from a {@link ContestDataLoader} (stored data
 * up to 3 days old, 15 minutes while the contest runs) that reloads after votes and on the
 * contest's live updates. The article field's style is the participants' parent style.
 */
public class BelsatroInlineVotingView extends LinearLayout {

    private String contestKey;
    private BelsatroStyle style;
    private ContestDataLoader loader;

    public BelsatroInlineVotingView(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroInlineVotingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setContent(String contestKey, BelsatroStyle style) {
        this.style = style;
        if (CTextUtils.isEmpty(contestKey)) return;
        if (loader == null || !contestKey.equals(this.contestKey)) {
            this.contestKey = contestKey;
            removeAllViews();
            loader = ContestDataLoader.init(getContext(), contestKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3))
                    .setActiveDataUpdateInterval(TimeUnit.MINUTES.toMillis(15))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsActiveData(true)
                    .setNeedsVoteListener(true)
                    .setNeedsFirebaseConnection(true)
                    .addOnDataListener(this::showParticipants);
        }
        loader.load();
    }

    private void showParticipants(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        if (contest == null || participants == null || !CTextUtils.isSame(contest.getKey(), contestKey)) return;
        while (getChildCount() > participants.size()) removeViewAt(getChildCount() - 1);
        for (int i = 0; i < participants.size(); i++) {
            BelsatroParticipantView view;
            if (i < getChildCount()) {
                view = (BelsatroParticipantView) getChildAt(i);
            } else {
                view = new BelsatroParticipantView(getContext());
                addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            view.addParentStyle(2, style);
            view.setParticipantIndex(i);
            view.updateNoLoad(contest, participants.get(i), "reaction");
        }
    }
}
