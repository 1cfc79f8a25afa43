package com.belsatro.sdk.activity.video;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * A video player that BelsatroVideoView places in its frame: the SDK's BelsatroVideoEmbedView or
 * one made by the app's BelsatroVideoPlayerFactory.
 */
public interface VideoPlayer {

    /**
     * Adds the player's view to the parent.
     */
    void attach(ViewGroup parent);

    /**
     * Removes the player's view from the parent.
     */
    void detach(ViewGroup parent);

    void setVideo(BelsatroVideoData video);

    void setThumbnail(BelsatroImageData image);

    void setStyle(BelsatroStyle style);

    void play();

    void pause();

    boolean isPlaying();

    /**
     * @param millis position from the start of the video
     */
    void seekTo(long millis);

    /**
     * @return the playback position in milliseconds
     */
    long getPosition();

    /**
     * The video plays only in full screen; in place it shows its thumbnail.
     */
    void setFullScreenOnly(boolean fullScreenOnly);

    /**
     * The player is shown in full screen.
     */
    void setInFullScreen(boolean inFullScreen);
}
