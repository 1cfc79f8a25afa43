/*
 * Holds the five optional factories the SDK consults for content fragments, contests, ads, video
 * players and toolbars. Each getter returns whatever was last set, null by default, and passing
 * null to a setter clears that factory again.
 */
package com.belsatro.sdk.service.settings;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroToolbarFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;

/**
 * The factories the app installs at start (StudioApplication). Each is null until set, and a null
 * factory, like a factory that returns null, leaves the SDK's built-in handling in place.
 */
public class BelsatroFactorySettings {

    /**
     * The fields are volatile so a factory set on one thread is seen by a later get on another
     * thread without locking. Each set or get is a single read or write, and nothing keeps the
     * five consistent as a group.
     */
    private volatile BelsatroContentFragmentFactory contentFactory;
    private volatile BelsatroContestFactory contestFactory;
    private volatile BelsatroAdFactory adFactory;
    private volatile BelsatroVideoPlayerFactory videoPlayerFactory;
    private volatile BelsatroToolbarFactory toolbarFactory;

    @Nullable
    public BelsatroContentFragmentFactory getContentFactory() {
        return contentFactory;
    }

    public void setContentFactory(@Nullable BelsatroContentFragmentFactory contentFactory) {
        this.contentFactory = contentFactory;
    }

    @Nullable
    public BelsatroContestFactory getContestFactory() {
        return contestFactory;
    }

    public void setContestFactory(@Nullable BelsatroContestFactory contestFactory) {
        this.contestFactory = contestFactory;
    }

    @Nullable
    public BelsatroAdFactory getAdFactory() {
        return adFactory;
    }

    public void setAdFactory(@Nullable BelsatroAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    /**
     * Only the video player pair has the Belsatro prefix in its accessor names, so callers must
     * use these names.
     */
    @Nullable
    public BelsatroVideoPlayerFactory getBelsatroVideoPlayerFactory() {
        return videoPlayerFactory;
    }

    public void setBelsatroVideoPlayerFactory(@Nullable BelsatroVideoPlayerFactory videoPlayerFactory) {
        this.videoPlayerFactory = videoPlayerFactory;
    }

    @Nullable
    public BelsatroToolbarFactory getToolbarFactory() {
        return toolbarFactory;
    }

    public void setToolbarFactory(@Nullable BelsatroToolbarFactory toolbarFactory) {
        this.toolbarFactory = toolbarFactory;
    }
}
