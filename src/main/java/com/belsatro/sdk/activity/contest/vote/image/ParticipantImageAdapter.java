/*
 * Feeds a pager of participant pictures: each page shows one image or, when the adapter's shared
 * video data counts as video, a video view that uses that image as its thumbnail. The click
 * listener and the video data are set from outside and apply to every page.
 */
package com.belsatro.sdk.activity.contest.vote.image;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

public class ParticipantImageAdapter extends AdvancedAbstractAdapter<BelsatroImageData, ParticipantImageVH> {

    /**
     * Read only in onCreateHolder, so pages created before a listener is set keep the value that
     * was there when they were created.
     */
    public View.OnClickListener imageClickListener;
    public BelsatroVideoData videoData;

    public ParticipantImageAdapter() {
    }

    @Override
    public ParticipantImageVH onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.participant_image_fragment, parent, false);
        ParticipantImageVH holder = new ParticipantImageVH(view);
        holder.image.setOnClickListener(imageClickListener);
        return holder;
    }

    @Override
    public void onBindRowHolder(@NonNull ParticipantImageVH holder, int position, BelsatroImageData item) {
        if (item == null) return;
        // The image is always loaded, with no enter animation and no default resource, even when
        // the page ends up showing the video.
        item.getImageChooser()
                .setEnterAnimation(null)
                .useDefaultResource(false)
                .setAssignImmediately(true)
                .to(holder.image);

        // The check uses the adapter-wide video data, not the item, so either every page shows
        // video or none does.
        boolean isVideo = BelsatroVideoData.isVideo(videoData);
        holder.video.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        holder.image.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        if (isVideo) {
            holder.video.setVideoData(videoData);
            holder.video.setThumbnail(item);
        }
    }

    public void setOnImageClickListener(View.OnClickListener listener) {
        imageClickListener = listener;
    }

    public void setVideoData(BelsatroVideoData videoData) {
        this.videoData = videoData;
    }
}
