package com.belsatro.sdk.activity.content.factory;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentType;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

/**
 * The app's own content screens. BelsatroContentFragmentAdapter asks this factory first and uses
 * its built-in mapping only when the factory returns null; the shop screen asks it for its
 * "consumable", "subscription" and "vote" child fragments the same way.
 */
public interface BelsatroContentFragmentFactory {

    /**
     * @param context     the context the fragment is made for
     * @param contentType the content type, e.g. "article" or an app-specific type
     * @param args        the content's arguments; "intent_internal_url" holds its internal url
     * @return the fragment for the type, or null to use the SDK's own
     */
    @Nullable
    BelsatroContentFragment makeContentFragment(Context context, @BelsatroContentType.ContentType String contentType, Bundle args);

    /**
     * Sets the screen options (toolbar, full screen, swipe-to-close …) for a content type on the
     * activity that shows it.
     *
     * @return true when the factory has applied the defaults itself, so the SDK's own defaults
     * for the type are skipped; false (the default) keeps the SDK's defaults
     */
    default boolean applyContentDefaults(BelsatroScreenActivity activity, String contentType, Bundle contentArgs) {
        return false;
    }
}
