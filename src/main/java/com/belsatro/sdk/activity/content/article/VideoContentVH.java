/*
 * Binds an article video field to the BelsatroVideoView that is itself the item view. Each update
 * passes in the video data and style, then starts playback when the field's custom data asks for
 * auto play.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.service.log.QLog;

import org.json.JSONObject;

class VideoContentVH extends ArticleFieldVH {

    public final BelsatroVideoView videoView;



    public VideoContentVH(BelsatroVideoView view) {
        super(view);

        //keep the view attached in the layout manager
        view.setTag(BelsatroArticleLayoutManager.KEEP_ATTACHED, true);

        videoView = view;
    }



    @Override
    public View getCentralView() {
        return videoView;
    }



    @Override
    public void update(ArticleFieldData field)
    {
        BelsatroVideoData video = field.getVideo();
        videoView.setVideoData(video);
        videoView.setStyle(field.getStyle());

        JSONObject data = field.getCustomData();
        if(data != null) {
            // optBoolean returns false when the key is missing, so only an explicit true starts
            // playback; without custom data, play is never called.
            boolean isAutoPlay = data.optBoolean("is_auto_play");
            QLog.d("VideoContentVH", "Video[%s] isAutoPlay: %s", video.getUrl(), isAutoPlay);
            if(isAutoPlay) {
                videoView.play();
            }
        }
    }
}
