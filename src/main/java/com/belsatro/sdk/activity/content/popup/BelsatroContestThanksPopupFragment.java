/*
 * Thank-you popup shown after a contest vote, with a single close button. updateContent copies
 * title, description, style, close button and article key from thanksData and builds the content.
 * It gives the button a localized OK title if none is set and hides the negative button. A click
 * closes the popup and then notifies positiveListener with true.
 */
package com.belsatro.sdk.activity.content.popup;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroContestThanksPopupFragment extends BelsatroContestPopupFragment {

    public BelsatroPopUpVotingThanksData thanksData;

    public BelsatroContestThanksPopupFragment setThankYouPopUpData(BelsatroPopUpVotingThanksData newThanksData) {
        // A null argument keeps the previous data instead of clearing it.
        if (newThanksData == null) return this;

        this.thanksData = newThanksData;
        return this;
    }

    @Override
    public final void onPositiveButtonClick(View v) {
        // Closes before notifying the listener.
        closePopup();
        if (this.positiveListener != null) {
            this.positiveListener.onResult(true);
        }
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        super.updateContent(activity, bundle);
        // Without thanksData only the parent's focus step runs.
        if (this.thanksData == null) return;

        setTitle(this.thanksData.getTitle());
        setDescription(this.thanksData.getDescription());
        // Must come before refreshContent, which builds its text views from styleEngine.
        setStyle(this.thanksData.getStyle());
        setPositiveButton(this.thanksData.getCloseButton());
        setArticleKey(this.thanksData.getArticleKey());

        refreshContent();

        if (positiveButtonData == null) {
            positiveButtonData = new BelsatroButtonData();
            positiveButtonData.setTitle(BelsatroSettings.getString(R.string.belsatro_ok));
        }
        positiveButtonView.setButtonData(positiveButtonData, "button_positive");
        positiveButtonView.setPadding(0,0,0,0);
        positiveButtonView.setRadius(0);
        // Only one button is used here, so the negative one is hidden.
        negativeButtonView.setVisibility(View.GONE);
        positiveButtonView.setVisibility(View.VISIBLE);

        if (!BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled()) return;

        // With TalkBack on, these four calls make focus cycle between the content and the close
        // button.
        contentHolder.setAccessibilityTraversalAfter(positiveButtonView.getId());
        positiveButtonView.setAccessibilityTraversalAfter(contentHolder.getId());

        contentHolder.setAccessibilityTraversalBefore(positiveButtonView.getId());
        positiveButtonView.setAccessibilityTraversalBefore(contentHolder.getId());
    }
}
