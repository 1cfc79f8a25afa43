/*
 * Shows a toast after a visit to a shop when the participant's paid vote count has gone up.
 * onShopOpen snapshots the participant's current votes in a VoteCountComparer. onReturnFromShop
 * re-reads them from Realm and, if the paid count grew, shows a gold image toast with the
 * participant's title and the gain. Call onShopOpen before the shop opens and onReturnFromShop
 * after it closes. onShopOpen returns null when the participant cannot be found.
 */
package com.belsatro.sdk.activity.purchase;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.toast.ImageToast;

public final class ShopMessageHelper {

    public static ShopMessageHelper onShopOpen(final String participantKey) {
        // Looks the participant up by key through Realm; a participant that is not found reaches
        // the overload below as null.
        BelsatroParticipantData participant = BelsatroRealmHelper.read(realm ->
                BelsatroParticipantData.getContestParticipant(realm, participantKey)).getData();

        return onShopOpen(participant);
    }

    /**
     * Null in gives null out, so callers must check the result before calling onReturnFromShop.
     */
    public static ShopMessageHelper onShopOpen(final BelsatroParticipantData participantData) {
        if(participantData == null){
            return null;
        }

        return new ShopMessageHelper(participantData);
    }

    @NonNull
    public final BelsatroParticipantData participant;

    @NonNull
    public final VoteCountComparer comparer;

    public ShopMessageHelper(@NonNull BelsatroParticipantData participant) {
        // The baseline is taken here, so it reflects the votes at the moment the helper is
        // created.
        this.comparer = VoteCountComparer.start(participant);
        this.participant = participant;
    }

    public void onReturnFromShop(){
        if(comparer == null || participant == null){
            return;
        }

        // Re-reads the votes on every call while the baseline stays fixed, so a second call
        // compares against the same baseline and can show the toast again.
        comparer.recordCompared();

        if(comparer.hasGainedStarVotes()) {

            // Show a toast about the gained star votes
            Context context = BelsatroSettings.getContext();
            ImageToast toast = ImageToast.make(context)
                    .setBackgroundColor(context.getResources().getColor(R.color.belsatro_gold))
                    .setTextColor(Color.WHITE)
                    .setImage(participant.getImageChooser());

            // For example, a baseline paid count of 3 and a new count of 5 give 2.
            int starVoteChange = comparer.getStarVoteChange();

            // Both the single-vote and the multi-vote format resources are passed along with the
            // count, which selects between them.
            String textFormat = BelsatroSettings.getQuantityString(
                    R.string.belsatro_plural_after_shop_vote_message_for_vote,
                    R.string.belsatro_plural_after_shop_vote_message_for_votes,
                    starVoteChange);

            // The Html.fromHtml overload with flags exists only from API 24; older versions use
            // the one-argument form. The title and the count are the format arguments, in that
            // order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                toast.setText(Html.fromHtml(String.format(textFormat, participant.getTitle(), starVoteChange), Html.FROM_HTML_MODE_COMPACT));
            } else {
                toast.setText(Html.fromHtml(String.format(textFormat, participant.getTitle(), starVoteChange)));
            }

            toast.show();
        }
    }
}
