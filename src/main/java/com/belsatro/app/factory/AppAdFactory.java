/*
 * Builds a custom ad view only for ads whose type is "custom"; the other builder methods return
 * null, and updateAdView only writes a debug log.
 */
package com.belsatro.app.factory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.service.log.QLog;

public class AppAdFactory implements BelsatroAdFactory {

    @Nullable
    @Override
    public VideoAdConfig createVideoAdConfig(@NonNull BelsatroVideoData videoData) {
        return null; // use default configuration
    }

    @Nullable
    @Override
    public View makeAdView(AdData adData, Context context) {
        // Calling equals on the literal means a null type gives false and falls through to null
        // instead of throwing.
        if ("custom".equals(adData.getType())) {
            return makeCustomAdView(adData, context);
        }
        return null; // use default adView construction
    }

    @Override
    public void updateAdView(View adView, AdData adData, int viewType) {
        QLog.d("AppAdFactory", "adView did not match any pre-defined ad view type");
    }

    private View makeCustomAdView(@NonNull AdData adData, @NonNull Context context) {
        String placement = adData.getPlacement();
        // Switching on a null String throws, so this check must stay before the switch.
        if (TextUtils.isEmpty(placement)) return null;
        // Each listed placement, like any other value, ends at the final return null.
        switch (placement) {
            case "top":
                break;
            case "bottom":
                break;
            case "over":
                break;
        }
        return null;
    }

}
