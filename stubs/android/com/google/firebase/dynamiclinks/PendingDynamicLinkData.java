// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (firebase-dynamic-links is not
// served): what FirebaseDynamicLinks read from a Dynamic Link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

public class PendingDynamicLinkData {

    @Nullable
    private final Uri link;

    PendingDynamicLinkData(@Nullable Uri link) {
        this.link = link;
    }

    /** The deep link the Dynamic Link carries. */
    @Nullable
    public Uri getLink() {
        return link;
    }
}
