package com.belsatro.sdk.activity.content.factory;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

/**
 * The app's own contest skins. BelsatroContestFragment asks this factory first and picks its own
 * skin fragment only when the factory returns null.
 */
public interface BelsatroContestFactory {

    /**
     * A vote button model that the app supplies by name.
     */
    interface VoteButtonModel {
    }

    /**
     * @return the fragment that shows the contest, or null for the SDK's skin
     */
    @Nullable
    Fragment makeContestFragment(BelsatroContestData contestData);

    /**
     * The vote button model the app has under the name; none by default.
     */
    @Nullable
    default VoteButtonModel getCustomModel(String name) {
        return null;
    }
}
