/*
 * Never creates a player: createVideoPlayer returns null for every context and video.
 */
package com.belsatro.app.factory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;
import com.belsatro.sdk.activity.video.VideoPlayer;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;

public class AppVideoPlayerFactory implements BelsatroVideoPlayerFactory {

    @Nullable
    @Override
    public VideoPlayer createVideoPlayer(@NonNull Context context, @NonNull BelsatroVideoData videoData) {
        return null; // use default local video player
    }

}
