package com.belsatro.sdk.activity.video.ad;

/**
 * Hears the end of a video ad, so the video itself can be played (BelsatroVideoView).
 */
public interface VideoAdListener {

    /**
     * The ad has finished, been skipped or failed; the video may start.
     */
    void onAdCompleted();
}
