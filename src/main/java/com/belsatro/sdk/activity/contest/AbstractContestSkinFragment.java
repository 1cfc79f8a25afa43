/*
 * Base for contest skin fragments: the host passes in its shared ContestDataLoader, and subclasses
 * read it from the protected field.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;

public abstract class AbstractContestSkinFragment extends BelsatroContentFragment {

    protected ContestDataLoader loader;

    public void setContestDataLoader(ContestDataLoader loader) {
        this.loader = loader;
    }
}
