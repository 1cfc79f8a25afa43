/*
 * Maps a content type to an app fragment: "aftv-pickguru" to a permission web fragment, "reactoo"
 * to a Reactoo web fragment, and "special" with last path segment "profile" to the studio sign-up
 * fragment; every other case gives null.
 */
package com.belsatro.app.factory;

import app.webfragment.PermissionWebFragment;
import app.webfragment.ReactooWebFragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.studio.content.BelsatroStudioContentFactory;
import com.belsatro.studio.profile.StudioSignUpFragment;

public class AppContentFactory extends BelsatroStudioContentFactory {

    @Override
    protected BelsatroContentFragment makeAppContentFragment(Context context, String contentType, Uri uri, Bundle bundle) {
        final String lastPathSegment = uri != null ? uri.getLastPathSegment() : null;

        // contentType must be non-null, since switching on a null String throws.
        switch (contentType) {
            case "aftv":
                break;

            case "aftv-pickguru":
                return new PermissionWebFragment();

            case "reactoo":
                return new ReactooWebFragment();

            case "special":
                // A null uri gives a null segment, which this check stops before the inner switch.
                if (TextUtils.isEmpty(lastPathSegment)) break;
                switch (lastPathSegment) {
                    case "profile":
                        return new StudioSignUpFragment();
                }
                break;
        }
        return null;
    }

}
