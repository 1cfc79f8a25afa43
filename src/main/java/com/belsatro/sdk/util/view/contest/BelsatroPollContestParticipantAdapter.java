/*
 * Binds poll participants into list rows, with header, loading and keyed storage supplied by
 * AdvancedAbstractAdapter. Each row inflates a participant row layout and hands the participant,
 * with the contest stored by updateContestStatus, to the row's participant view in "poll_text"
 * mode. updateContestStatus should be called before binding, or rows receive a null contest.
 */
package com.belsatro.sdk.util.view.contest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

class BelsatroPollContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, BelsatroPollContestParticipantAdapter.SurveyParticipantVH> {
    /**
     * One contest shared by every row; replaced on each data update.
     */
    private BelsatroContestData contestData;


    public BelsatroPollContestParticipantAdapter() {
    }

    public void updateContestStatus(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    @Override
    public void onBindRowHolder(SurveyParticipantVH holder, int position, BelsatroParticipantData participant) {
        // Every row is bound with the same contest and the fixed "poll_text" mode.
        SurveyParticipantVH.getParticipantView(holder).updateNoLoad(contestData, participant, "poll_text");
    }

    @Override
    public SurveyParticipantVH onCreateHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView adds the row itself.
        return new SurveyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_poll_contest_participant_row, parent, false));
    }

    public static class SurveyParticipantVH extends RecyclerView.ViewHolder {
        private final BelsatroParticipantView participantView;

        public SurveyParticipantVH(View view) {
            super(view);
            participantView = view.findViewById(R.id.belsatro_poll_contest_participant_row_participant_view);
        }

        static BelsatroParticipantView getParticipantView(SurveyParticipantVH v) {
            return v.participantView;
        }
    }
}
