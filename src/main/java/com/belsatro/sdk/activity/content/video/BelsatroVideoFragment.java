/*
 * Shows a single video in an embedded view. onLayoutCreated finds the embed view and hides the
 * play image. updateContent then reads the URL and the auto-play flag from the bundle and hands
 * them to that view.
 */
package com.belsatro.sdk.activity.content.video;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.video.BelsatroVideoEmbedView;

public class BelsatroVideoFragment extends BelsatroContentFragment {

    public BelsatroVideoEmbedView videoView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_video_activity;
    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        videoView = rootView.findViewById(R.id.belsatro_fragment_video_view);
        rootView.findViewById(R.id.belsatro_fragment_video_play_image).setVisibility(View.GONE);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity act, Bundle bundle) {
        String videoUrl = bundle.getString("intent_video_url");
        boolean autoPlay = bundle.getBoolean("auto_play");
        videoView.showUrl(videoUrl);

        // Playback starts only when the bundle holds auto_play as true. A missing key reads as
        // false, so the video is loaded but not played.
        if (autoPlay) {
            videoView.play();
        }
    }

}
