/*
 * Builds TalkBack content either for a contest screen or for one participant in it. Builder-style
 * setters record the contest type, the participant flag, the participant description and the vote
 * state. setAccessibilityData(null) then picks the participant or the contest description from
 * those fields, so the setters must run first. Focus events add spoken messages for a voted
 * participant and for the "ordering" contest type.
 */
package com.belsatro.sdk.service.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.List;

public class BelsatroContestAccessibility extends BelsatroAccessibilityDelegate {

    /**
     * Chooses which description setAccessibilityData(null) builds. It defaults to false, which
     * means contest-level content.
     */
    private boolean isParticipant;
    /**
     * Set by isVoted and read only when accessibility focus arrives, to decide whether the voted
     * message is spoken.
     */
    private boolean isParticipantHasVoted;
    /**
     * setContestType ignores null, so once set this stays non-null. Before any call it is null,
     * never matches "ordering", and is passed as the format argument of the contest description.
     */
    private String contestType;
    private String participantDescription;

    public BelsatroContestAccessibility(View view) {
        super(view);
    }

    private void createContentForContest() {
        // The contest type is the format argument of the localized default contest string, so, for
        // example, "ordering" becomes part of the spoken screen content.
        final String description = BelsatroSettings.getString(R.string.belsatro_accessibility_default_contest_screen_content, contestType);
        setFocusAndDescription(description);
    }

    private void createContentForParticipant() {
        // Without a participant description the view is only made unfocusable; its description and
        // importance are left as they were.
        if (participantDescription == null) {
            setFocusable(false);
        } else {
            setFocusAndDescription(participantDescription);
        }
    }

    private void setFocusAndDescription(String contentDescription) {
        setFocusable(true);
        setContentDescription(contentDescription);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }


    public BelsatroContestAccessibility isVoted(boolean hasVoted) {
        isParticipantHasVoted = hasVoted;
        return this;
    }


    @Override
    public void sendAccessibilityEvent(int eventType) {
        super.sendAccessibilityEvent(eventType);
    }

    @Override
    public BelsatroAccessibilityDelegate setAccessibilityData(BelsatroAccessibilityData accessibilityData) {
        // Explicit data bypasses all field-based content. Only null builds content from
        // isParticipant and the other fields.
        if (accessibilityData != null) {
            super.setAccessibilityData(accessibilityData);
            return this;
        }
        if (isParticipant) {
            createContentForParticipant();
        } else {
            createContentForContest();
        }
        return this;
    }

    public BelsatroContestAccessibility setAdditionalContent(List<String> additionalContent) {
        // Passes each string to the base delegate in list order. A null list throws
        // NullPointerException at the loop.
        for (String content : additionalContent) {
            super.setAdditionalContent(content);
        }
        return this;
    }

    public BelsatroContestAccessibility setContentForParticipant(boolean isParticipant) {
        this.isParticipant = isParticipant;
        return this;
    }

    public BelsatroContestAccessibility setContestType(String type) {
        // A null type is ignored, so an earlier type is kept.
        if (type == null) return this;
        this.contestType = type;
        return this;
    }

    public BelsatroContestAccessibility setParticipantContent(String description) {
        participantDescription = description;
        return this;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                // Both messages can be spoken on one focus event, the voted message first, when a
                // participant who has voted is in an ordering contest.
                if (isParticipantHasVoted) {
                    announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_voted_content));
                }
                if ("ordering".equals(contestType)) {
                    announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_ordering_instruction));
                }
                break;
        }
    }

}
