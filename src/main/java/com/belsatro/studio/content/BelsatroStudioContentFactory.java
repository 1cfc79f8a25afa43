package com.belsatro.studio.content;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentType;
import com.belsatro.sdk.activity.content.BelsatroUpdateFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.studio.profile.StudioSignUpFragment;

/**
 * The studio's content types on top of the SDK's own: the app's factory
 * ({@link #makeAppContentFragment}) is asked first, then
 * <ul>
 * <li>"studio" with the last path segment "profile" (belsatro://studio/profile) gives the
 * sign-in and profile screen, {@link StudioSignUpFragment};</li>
 * <li>"update" (the update prompt the splash opens) gives {@link BelsatroUpdateFragment}.</li>
 * </ul>
 * Any other type gives null, so BelsatroContentFragmentAdapter uses its built-in mapping.
 */
public class BelsatroStudioContentFactory implements BelsatroContentFragmentFactory {

    @Nullable
    @Override
    public final BelsatroContentFragment makeContentFragment(Context context, String contentType, Bundle args) {
        if (contentType == null) return null;

        // The internal url (belsatro://{type}/{path}) the content was opened with, if any.
        final String internalUrl = args != null ? args.getString("intent_internal_url") : null;
        final Uri uri = CTextUtils.isEmpty(internalUrl) ? null : Uri.parse(internalUrl);

        final BelsatroContentFragment appFragment = makeAppContentFragment(context, contentType, uri, args);
        if (appFragment != null) return appFragment;

        switch (contentType) {
            case BelsatroContentType.STUDIO:
                if (uri != null && "profile".equals(uri.getLastPathSegment())) {
                    return new StudioSignUpFragment();
                }
                break;
            case BelsatroContentType.UPDATE:
                return new BelsatroUpdateFragment();
        }
        return null;
    }

    /**
     * The app's own content types; asked before the studio's.
     *
     * @param uri the internal url the content was opened with, or null
     * @return the fragment, or null to leave the type to the studio and the SDK
     */
    @Nullable
    protected BelsatroContentFragment makeAppContentFragment(Context context, String contentType, @Nullable Uri uri, Bundle bundle) {
        return null;
    }
}
