/*
 * Holds the zoomable image and the video view of one participant page.
 */
package com.belsatro.sdk.activity.contest.vote.image;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.ortiz.touchview.TouchImageView;

public class ParticipantImageVH extends RecyclerView.ViewHolder {

    public final TouchImageView image;
    public final BelsatroVideoView video;

    public ParticipantImageVH(@NonNull View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.vote_fragment_image);
        video = itemView.findViewById(R.id.vote_fragment_video);
        // While the image is zoomed, the parent chain is asked not to intercept touches, so
        // panning the picture is not taken as a page swipe; once it is unzoomed, interception is
        // allowed again.
        image.setOnTouchImageViewListener(() -> image.getParent()
                .requestDisallowInterceptTouchEvent(image.isZoomed()));

    }
}
