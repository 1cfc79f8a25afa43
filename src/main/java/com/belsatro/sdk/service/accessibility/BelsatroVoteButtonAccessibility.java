/*
 * Adds TalkBack feedback to a vote button. Gaining focus triggers a spoken usage instruction, and
 * while the button is marked voted, the node description gets the localized voted text appended.
 * updateVote speaks the result of a vote change immediately, while hasVoted only sets the state
 * used the next time node info is built.
 */
package com.belsatro.sdk.service.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

public class BelsatroVoteButtonAccessibility extends BelsatroAccessibilityDelegate {

    public static String TAG = "BelsatroVoteButtonAccessibility";

    /**
     * Written only by hasVoted and read only while node info is built.
     */
    private boolean voted;

    public BelsatroVoteButtonAccessibility(View view) {
        super(view);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // The voted text follows the latest hasVoted call, so it is never kept after a removed vote.
        if (voted) {
            CharSequence description = host.getContentDescription();
            String votedText = BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content);
            // With no host description the voted text stands alone. Otherwise it is joined with a
            // comma, so a description of "Vote" becomes "Vote, " followed by the voted text.
            info.setContentDescription(CTextUtils.isEmpty(description) ? votedText : description + ", " + votedText);
        }
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                // Sent on every focus event, whatever the voted state.
                announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_instruction_content));
                break;
        }
    }

    public void hasVoted(boolean hasVotedContent) {
        voted = hasVotedContent;
    }

    /**
     * Speaks at once and leaves voted unchanged, so callers that also want the node description
     * updated must call hasVoted as well.
     */
    public void updateVote(boolean updateVote) {
        announceForAccessibility(updateVote ? BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content) : BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_not_vote_content));
    }
}
