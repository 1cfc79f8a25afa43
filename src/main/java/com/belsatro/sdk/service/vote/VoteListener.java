package com.belsatro.sdk.service.vote;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

/**
 * Told when a vote or rating of the user went through. Called on the UI thread.
 */
public interface VoteListener {

    /**
     * @param contest     the contest as stored after the vote, or null when it is not stored
     * @param participant the participant as stored after the vote, or null when it is not stored
     * @param votes       the votes this action gave: 1 for a free vote, a negative number for
     *                    removed votes, the rating's votes for a rating
     */
    void onVote(BelsatroContestData contest, BelsatroParticipantData participant, int votes);
}
