package com.belsatro.sdk.activity.content.factory;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;

/**
 * Lets the app make its own ad views and choose the ads played with a video.
 */
public interface BelsatroAdFactory {

    /**
     * Which ads a video plays (pre-, mid-, post-roll and pause) and whether it plays only in full
     * screen. Setters return the config, so calls chain.
     */
    class VideoAdConfig {

        private boolean fullScreenOnly;
        private AdData preroll;
        private AdData midroll;
        private AdData postroll;
        private AdData pause;

        public boolean isFullScreenOnly() {
            return fullScreenOnly;
        }

        public VideoAdConfig setFullScreenOnly(boolean fullScreenOnly) {
            this.fullScreenOnly = fullScreenOnly;
            return this;
        }

        /**
         * The ad played before the video; null plays none.
         */
        @Nullable
        public AdData getPreroll() {
            return preroll;
        }

        public VideoAdConfig setPreroll(@Nullable AdData preroll) {
            this.preroll = preroll;
            return this;
        }

        @Nullable
        public AdData getMidroll() {
            return midroll;
        }

        public VideoAdConfig setMidroll(@Nullable AdData midroll) {
            this.midroll = midroll;
            return this;
        }

        @Nullable
        public AdData getPostroll() {
            return postroll;
        }

        public VideoAdConfig setPostroll(@Nullable AdData postroll) {
            this.postroll = postroll;
            return this;
        }

        @Nullable
        public AdData getPause() {
            return pause;
        }

        public VideoAdConfig setPause(@Nullable AdData pause) {
            this.pause = pause;
            return this;
        }
    }

    /**
     * @return the ad config of the video, or null for BelsatroVideoView's default config (the
     * video's own ads)
     */
    @Nullable
    VideoAdConfig createVideoAdConfig(@NonNull BelsatroVideoData videoData);

    /**
     * @return the app's view for the ad, or null for the SDK's ad view
     */
    @Nullable
    View makeAdView(AdData adData, Context context);

    /**
     * Binds the ad to a view the factory made before.
     */
    void updateAdView(View adView, AdData adData, int viewType);
}
