/*
 * Measures how a participant's own paid vote count changes between two moments. start captures a
 * baseline from the given participant object. recordCompared later reloads the participant from
 * Realm by key and stores those votes as the compared snapshot. getVoteChange and
 * hasGainedStarVotes compare the snapshot with the baseline through a mapping function, taking a
 * snapshot first if none exists yet. Missing vote data becomes an empty BelsatroMyVotes, so
 * neither side of a comparison is null once recorded.
 */
package com.belsatro.sdk.activity.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import java.util.function.Function;

public final class VoteCountComparer {

    public static BelsatroMyVotes getMyVotes(final String participantKey){
        BelsatroParticipantData participant = BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();

        BelsatroMyVotes myVotes = participant != null ? participant.getVoteCountData().getMyVotes() : null;

        // Never returns null. A missing participant or missing votes yields an empty
        // BelsatroMyVotes.
        return myVotes == null ? new BelsatroMyVotes() : myVotes;
    }

    public static VoteCountComparer start(final BelsatroParticipantData participant) {
        // The participant is dereferenced directly, so it must be non-null; ShopMessageHelper only
        // calls this after its own null check.
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
         return new VoteCountComparer(participant.getKey(), myVotes == null ? new BelsatroMyVotes() : myVotes);
    }

    @NonNull
    public final String participantKey;

    @NonNull
    public final BelsatroMyVotes baselineVotes;

    @Nullable
    public BelsatroMyVotes comparedVotes;

    /**
     * The votes object is stored as given and is never replaced, since the field is final.
     */
    public VoteCountComparer(@NonNull String participantKey, @NonNull BelsatroMyVotes currentVotes){
        this.participantKey = participantKey;

        this.baselineVotes = currentVotes;
    }

    /**
     * Star votes are measured with getPaidCount.
     */
    public int getStarVoteChange() {
        return getVoteChange((myVotes) -> ((BelsatroMyVotes) myVotes).getPaidCount());
    }

    public int getVoteChange(Function<BelsatroMyVotes, Integer> mapper) {
        // Without an earlier snapshot, one is taken now, so the first call compares against the
        // current stored votes.
        if(!isRecorded()){
            recordCompared();
        }

        // After recording, comparedVotes is not null because getMyVotes always returns an object,
        // so the 0 case is only a fallback.
        int updatedCount = comparedVotes != null ? ((Integer) mapper.apply(comparedVotes)).intValue() : 0;

        // Can be negative; a baseline of 5 and a compared value of 3 give -2.
        return updatedCount - ((Integer) mapper.apply(baselineVotes)).intValue();
    }

    /**
     * Matches getStarVoteChange() > 0: true only on a strict increase, false when the count is
     * equal or lower.
     */
    public boolean hasGainedStarVotes(){
        Function<BelsatroMyVotes, Integer> mapper = (myVotes) -> ((BelsatroMyVotes) myVotes).getPaidCount();

        if(!isRecorded()){
            recordCompared();
        }

        int updatedCount = comparedVotes != null ? ((Integer) mapper.apply(comparedVotes)).intValue() : 0;

        return updatedCount > ((Integer) mapper.apply(baselineVotes)).intValue();
    }

    public boolean isRecorded(){
        return comparedVotes != null;
    }

    /**
     * Each call replaces the previous snapshot; the baseline is left unchanged.
     */
    public void recordCompared(){
        this.comparedVotes = getMyVotes(participantKey);
    }
}
