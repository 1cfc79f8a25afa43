package com.belsatro.sdk.util.view.contest.skin;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;

import io.realm.Realm;

/**
 * Vote rules of the participant skins' own vote buttons, from BelsatroVoteService.
 */
public final class ParticipantSkinUtils {

    private ParticipantSkinUtils() {
    }

    /**
     * Whether the normal (free) vote button is offered: a free vote can be given now.
     */
    public static boolean canShowNormalVoteButton(Realm realm, BelsatroContestData contest, BelsatroParticipantData participant) {
        return BelsatroVoteService.canGiveFreeVote(contest, participant, realm);
    }

    /**
     * Whether a "buy more" button is offered: a star (paid) vote can be given.
     */
    public static boolean canShowBuyVotesButton(BelsatroContestData contest, BelsatroParticipantData participant) {
        return BelsatroVoteService.canGiveStarVote(contest, participant);
    }

    /**
     * Opens the contest's shop for the participant when no free vote is left and star votes can
     * be bought; otherwise votes, and the vote service tells the user when no free vote is left.
     */
    public static void performVote(BelsatroContestData contest, BelsatroParticipantData participant) {
        if (contest == null || participant == null) return;
        if (!BelsatroVoteService.canGiveFreeVote(contest, participant) && canShowBuyVotesButton(contest, participant)) {
            new OnBelsatroContentClick()
                    .setTarget("shop")
                    .setKey(contest.getShopKey())
                    .setContestKey(contest.getKey())
                    .setParticipantKey(participant.getKey())
                    .openContent();
        } else {
            BelsatroVoteService.getInstance().setVote(contest.getKey(), participant.getKey(), null, null, true);
        }
    }
}
