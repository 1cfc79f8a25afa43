package com.belsatro.sdk.activity.content.factory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.video.VideoPlayer;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

/**
 * Lets the app play videos with its own player. BelsatroVideoView uses the factory's player when
 * it returns one, and its own players otherwise.
 */
public interface BelsatroVideoPlayerFactory {

    /**
     * @return the player for the video, or null for the SDK's player
     */
    @Nullable
    VideoPlayer createVideoPlayer(@NonNull Context context, @NonNull BelsatroVideoData videoData);
}
