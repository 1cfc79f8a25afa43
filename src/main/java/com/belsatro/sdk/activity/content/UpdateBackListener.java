package com.belsatro.sdk.activity.content;

import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;

/**
 * Class to listen to back key, to block back when necessary
 */
public final class UpdateBackListener implements OnBackListener {
    /**
     * Always reports the press as handled, so back does nothing while this listener is registered.
     */
    @Override
    public final boolean onBackPressed() {
        return BelsatroUpdateFragment.isBackBlocked();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.defaultOnUpClick(this);
    }
}
