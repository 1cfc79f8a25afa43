/*
 * Routes back and up navigation for the subscription screen. Back returns the result of the
 * fragment's popChildFragment, and up click is delegated to UpClickHelper with this listener.
 */
package com.belsatro.sdk.activity.purchase.subscription;

import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;

public final class SubscriptionBackListener implements OnBackListener {

    private final BelsatroSubscriptionFragment fragment;

    public SubscriptionBackListener(BelsatroSubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onBackPressed() {
        return fragment.popChildFragment();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.onUpClick(this);
    }
}
