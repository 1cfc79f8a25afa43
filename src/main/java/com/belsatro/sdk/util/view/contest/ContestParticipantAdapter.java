package com.belsatro.sdk.util.view.contest;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.List;

/**
 * The participants of the default contest screen, each in a {@link BelsatroParticipantView}. In
 * grid mode (0, also -1) a participant is a one-column tile with the default skin; in results mode
 * (1) it is a full-width row with the result skin, numbered by its place in the list.
 * <p>
 * Paging: once the last row is shown and the adapter has a next token, it fetches the next page
 * of the contest's participants (FetchContestParticipants with the token), shows a loading row
 * meanwhile, then adds the stored participants it does not show yet (in the mode of the last add)
 * and takes the contest's new next token.
 */
public class ContestParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, ContestParticipantAdapter.ParticipantVH> {

    private static final int TYPE_GRID = 0;
    private static final int TYPE_RESULTS = 1;

    private String contestKey;
    private BelsatroContestData contest;
    private int lastMode;

    public ContestParticipantAdapter() {
        setFetchMoreListener(this::fetchMore);
    }

    public void setContestKey(String contestKey) {
        this.contestKey = contestKey;
    }

    /**
     * The contest every row is shown with.
     */
    public void updateContest(BelsatroContestData contest) {
        this.contest = contest;
    }

    /**
     * @param mode 1 for results, otherwise grid
     */
    public void add(BelsatroParticipantData participant, int mode) {
        lastMode = mode;
        add(participant.getKey(), participant, mode == 1 ? TYPE_RESULTS : TYPE_GRID);
    }

    @Override
    public ParticipantVH onCreateHolder(ViewGroup parent, int viewType) {
        BelsatroParticipantView view = new BelsatroParticipantView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ParticipantVH(view);
    }

    @Override
    public void onBindRowHolder(ParticipantVH holder, int position, BelsatroParticipantData participant) {
        if (contest == null || participant == null) return;
        boolean results = getItemViewType(position) == TYPE_RESULTS;
        holder.participantView.setParticipantIndex(results ? position - getRealFirstItemIndex() : -1);
        holder.participantView.updateNoLoad(contest, participant, results ? "result" : "default");
    }

    @Override
    protected int getItemSpanSize(int viewType, int spanCount) {
        return viewType == TYPE_RESULTS ? spanCount : 1;
    }

    private void fetchMore(String nextToken) {
        final String key = contestKey;
        if (key == null) return;
        // Posted: this runs while the RecyclerView binds, when it must not be changed.
        BelsatroWorkService.runOnUiThread(() -> {
            setLoading(true);
            notifyDataSetChanged();
        });
        new FetchContestParticipants(key, nextToken, null)
                .setOnAfterRequestListener(success -> BelsatroRealmHelper.read(realm ->
                        realm.copyFromRealm(BelsatroParticipantData.getContestParticipants(realm, key, null))
                ).onResult(stored -> {
                    if (!key.equals(contestKey)) return;
                    if (stored != null) addNew(stored);
                    if (success) setNextToken(BelsatroSettings.config().getNextToken(key));
                    setLoading(false);
                    notifyDataSetChanged();
                }).runTransactionAsync())
                .runRequest();
    }

    private void addNew(List<BelsatroParticipantData> stored) {
        for (BelsatroParticipantData participant : stored) {
            if (getItemIdForStringId(participant.getKey()) == RecyclerView.NO_ID) add(participant, lastMode);
        }
    }

    public static class ParticipantVH extends RecyclerView.ViewHolder {

        final BelsatroParticipantView participantView;

        ParticipantVH(@NonNull BelsatroParticipantView view) {
            super(view);
            participantView = view;
        }
    }
}
