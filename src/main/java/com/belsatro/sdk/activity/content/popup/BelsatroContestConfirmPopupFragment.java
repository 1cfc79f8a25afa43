/*
 * Confirmation popup for a contest vote. updateContent copies title, description, style, buttons
 * and article key from confirmData into the parent's fields, then builds the UI, filling in OK and
 * Cancel titles when a button is missing. A positive click records the vote for the set
 * participant and notifies positiveListener. It then closes unless a thanks popup is expected to
 * follow. A negative click closes and notifies negativeListener.
 */
package com.belsatro.sdk.activity.content.popup;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingConfirmData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroContestConfirmPopupFragment extends BelsatroContestPopupFragment {

    public BelsatroPopUpVotingConfirmData confirmData;

    /**
     * When true, a confirmed vote leaves this popup open instead of closing it.
     */
    public boolean thanksPopupAvailable = false;

    /**
     * Returns the parent type, so chained calls after this one only see
     * BelsatroContestPopupFragment setters.
     */
    public BelsatroContestPopupFragment isThanksPopUpAvailable(boolean thanksPopupAvailable) {
        this.thanksPopupAvailable = thanksPopupAvailable;
        return this;
    }

    public BelsatroContestConfirmPopupFragment setConfirmPopUpData(BelsatroPopUpVotingConfirmData newConfirmData) {
        // A null argument keeps the previous data instead of clearing it.
        if (newConfirmData == null) return this;

        this.confirmData = newConfirmData;
        return this;
    }

    @Override
    public final void onPositiveButtonClick(View v) {
        // Without a participant the click does nothing at all: no vote, no callback and no close.
        if (this.participant == null) return;

        // Make vote in service
        BelsatroVoteService.getInstance().setVote(this.participant.getContestKey(),
                this.participant.getKey(),
                null,
                null,
                true);

        // Inform listener that confirmed
        if (this.positiveListener != null) {
            this.positiveListener.onResult(true);
        }

        // Close unless a thanks popup follows
        if (!thanksPopupAvailable) {
            closePopup();
        }
    }

    @Override
    public final void onNegativeButtonClick(View v) {
        // Closes before notifying, the reverse of the positive path, so the listener runs with the
        // popup already removed.
        closePopup();
        if (this.negativeListener != null) {
            this.negativeListener.onResult(true);
        }
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        super.updateContent(activity, bundle);
        // Without confirmData only the parent's focus step runs; the text and buttons are not
        // built.
        if (this.confirmData == null) return;

        setTitle(this.confirmData.getTitle());
        setDescription(this.confirmData.getDescription());
        // setStyle has to come before updateConfirmPopupUi, because refreshContent builds its text
        // views from styleEngine.
        setStyle(this.confirmData.getStyle());
        setPositiveButton(this.confirmData.getPositiveButton());
        setNegativeButton(this.confirmData.getNegativeButton());
        setArticleKey(this.confirmData.getArticleKey());

        updateConfirmPopupUi();
    }

    public void updateConfirmPopupUi() {
        positiveButtonView.setVisibility(View.VISIBLE);
        refreshContent();

        // Set buttons
        if (positiveButtonData == null) {
            positiveButtonData = new BelsatroButtonData();
            positiveButtonData.setTitle(BelsatroSettings.getString(R.string.belsatro_ok));
        }
        positiveButtonView.setButtonData(positiveButtonData, "button_positive");
        positiveButtonView.setPadding(0, 0, 0, 0);
        positiveButtonView.setRadius(0);

        if (negativeButtonData == null) {
            negativeButtonData = new BelsatroButtonData();
            negativeButtonData.setTitle(BelsatroSettings.getString(R.string.belsatro_cancel));
        }
        negativeButtonView.setButtonData(negativeButtonData, "button_negative");
        negativeButtonView.setPadding(0, 0, 0, 0);
        negativeButtonView.setRadius(0);

        // TalkBack is checked afresh here rather than through the talkBackEnabled field cached at
        // layout time.
        if (!BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled()) return;

        // Together these six calls make a TalkBack loop: content, then the negative button, then
        // the positive button, then back to content.
        contentHolder.setAccessibilityTraversalAfter(positiveButtonView.getId());

        negativeButtonView.setAccessibilityTraversalAfter(contentHolder.getId());
        positiveButtonView.setAccessibilityTraversalAfter(negativeButtonView.getId());

        contentHolder.setAccessibilityTraversalBefore(negativeButtonView.getId());
        negativeButtonView.setAccessibilityTraversalBefore(positiveButtonView.getId());
        positiveButtonView.setAccessibilityTraversalBefore(contentHolder.getId());
    }
}
