/*
 * A card view that hosts a video player inside a frame, can cover it with a preroll ad, and sizes
 * itself from style dimensions or an aspect ratio. setVideoData is the main entry point. It reuses
 * or replaces the player, then passes it the thumbnail, style, full-screen state and video. For a
 * newly created player it also applies the pending seek and builds the ad config, then either
 * shows the preroll or applies the last play/pause request. play, pause and seekTo record what was
 * asked in fields, so a player created later can pick it up. When the ad finishes, onAdCompleted
 * restores the frame and starts playback, and a lifecycle observer detaches the player when the
 * owning fragment or activity is destroyed.
 */
package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;
import com.belsatro.sdk.activity.video.ad.VideoAdListener;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

public class BelsatroVideoView extends MaterialCardView {

    /**
     * Key read from the video's custom JSON data by isFullScreenOnly.
     */
    public static final String FULL_SCREEN_ONLY = "full_screen_only";

    /**
     * Its width, height and scale drive onMeasure, and its style is handed to every player this
     * view creates.
     */
    public final StyleUtilEngine styleEngine = BelsatroUtil.style();
    public BelsatroVideoData videoData;
    public BelsatroImageData thumbnail;
    public FrameLayout frameLayout;
    public VideoPlayer videoPlayer;
    public BelsatroAdView adView;
    public ProgressBar loadingSpinner;
    public TextView errorText;
    public BelsatroAdFactory.VideoAdConfig adConfig;
    /**
     * Last play/pause request, applied to a freshly created player in setVideoData when no preroll
     * is shown.
     */
    public boolean playRequested = false;
    /**
     * Pending seek offset in ms, applied once to the next newly created player and then reset to
     * 0.
     */
    public long seekPosition = 0;
    /**
     * Forwarded to the player; it also allows a preroll for full-screen-only videos and makes
     * onMeasure keep the parent's size when both specs are bounded.
     */
    public boolean fullScreenContext = false;
    public boolean autoMeasureDisabled = false;
    /**
     * Width divided by height; starts at 16:9 and is overwritten by onMeasure from style values.
     */
    public float aspectRatio = 16f / 9f;

    /**
     * Registered on the ad displayer only while an ad is showing, so completion resumes playback
     * through onAdCompleted.
     */
    public final VideoAdListener adListener = this::onAdCompleted;
    public boolean youtubeFullScreenEnabled = true;

    public BelsatroResultListener<Boolean> playerReadyListener;

    public BelsatroVideoView(Context context) {
        super(context);
        initViews();
    }

    public BelsatroVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BelsatroVideoView(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All constructors call this, so the frame, ad view, spinner and error text fields are set
     * before any other method runs.
     */
    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_view, this, true);
        frameLayout = findViewById(R.id.belsatro_video_view_frame);
        adView = findViewById(R.id.belsatro_video_view_ad_view);
        loadingSpinner = findViewById(R.id.belsatro_video_view_ad_loading_spinner);
        errorText = findViewById(R.id.belsatro_video_view_error_text);

        setKeepScreenOn(true);
        setCardBackgroundColor(Color.BLACK);

        // The card itself takes no focus or clicks, leaving them to the hosted player and ad
        // views.
        setFocusable(false);
        setClickable(false);
        setClipChildren(true);
    }

    /**
     * Fallback ad config that is never full screen only; a non-null video supplies its preroll,
     * midroll, postroll and pause ads, while a null video leaves only the full-screen flag set.
     */
    public static BelsatroAdFactory.VideoAdConfig createDefaultVideoAdConfig(BelsatroVideoData video) {
        BelsatroAdFactory.VideoAdConfig config = new BelsatroAdFactory.VideoAdConfig()
                .setFullScreenOnly(false);
        if (video != null) {
            config.setPreroll(video.getAdPreroll())
                    .setMidroll(video.getAdMidroll())
                    .setPostroll(video.getAdPostroll())
                    .setPause(video.getAdPause());
        }
        return config;
    }

    public final void onAdCompleted() {
        // The listener is cleared first so no further ad callbacks arrive after the ad is reset
        // with null.
        adView.getVideoAdDisplayer().setVideoAdListener(null);
        loadingSpinner.setVisibility(GONE);
        frameLayout.setVisibility(VISIBLE);
        adView.setVisibility(GONE);
        adView.update(null);
        // Going through play() also sets playRequested, so the request survives if the player is
        // recreated later.
        play();
    }

    public VideoPlayer createVideoPlayer(BelsatroVideoData video) {
        // A player from the configured factory is preferred; otherwise the embed view is used when
        // the video has embed code or a valid URL. A null result leaves the frame empty in
        // setVideoData.
        BelsatroVideoPlayerFactory playerFactory = BelsatroSettings.factory().getBelsatroVideoPlayerFactory();
        VideoPlayer videoPlayer = playerFactory != null ? playerFactory.createVideoPlayer(getContext(), video) : null;
        if (videoPlayer == null && video != null) {
            String url = video.getUrl();
            if (!TextUtils.isEmpty(video.getEmbed()) || BelsatroUtil.link().isValidUrl(url)) {
                videoPlayer = new BelsatroVideoEmbedView(getContext());
            }
        }
        // Only the embed view takes this setting, so setYoutubeFullScreenEnabled must be called
        // before the player is created to have effect.
        if (videoPlayer instanceof BelsatroVideoEmbedView) {
            ((BelsatroVideoEmbedView) videoPlayer).setYoutubeFullScreenEnabled(youtubeFullScreenEnabled);
        }
        return videoPlayer;
    }

    /**
     * If config is not given, will be read from data
     * @param video data where to read if full screen only
     * @param defaultValue to be returned if not found
     * @return true, if full screen only
     */
    public boolean isFullScreenOnly(BelsatroVideoData video, boolean defaultValue) {
        // A full-screen-only ad config wins, but a config saying false does not force false. For
        // example, a config with false and custom data "TRUE" still returns true.
        if (adConfig != null && adConfig.isFullScreenOnly()) {
            return true;
        }
        if (video != null) {
            JSONObject customData = video.getCustomData();
            if (customData != null) {
                // Any value other than "true" or "false" (case-insensitive) falls back to
                // defaultValue.
                String fullScreenOnly = customData.optString(FULL_SCREEN_ONLY);
                if ("true".equalsIgnoreCase(fullScreenOnly)) {
                    return true;
                }
                if ("false".equalsIgnoreCase(fullScreenOnly)) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    public boolean isPlaying() {
        if (videoPlayer == null) {
            return false;
        }
        return videoPlayer.isPlaying();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // FragmentManager.findFragment throws IllegalStateException when the view is not inside a
        // fragment; the hosting AppCompatActivity's lifecycle is used instead, and any other
        // context registers no observer.
        Lifecycle lifecycle = null;
        try {
            LifecycleOwner lifecycleOwner = FragmentManager.findFragment(this);
            lifecycle = lifecycleOwner.getLifecycle();
        } catch (IllegalStateException e) {
            Context context = getContext();
            if (context instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) context;
                lifecycle = activity.getLifecycle();
            }
        }
        if (lifecycle == null) {
            return;
        }
        // Removing before adding keeps repeated attachment from registering the observer twice.
        lifecycle.removeObserver(lifecycleObserver);
        lifecycle.addObserver(lifecycleObserver);
    }

    public final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Only detaches; the player reference stays in the field.
            if (videoPlayer != null) {
                videoPlayer.detach(frameLayout);
            }
        }
    };

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass fills getMeasuredWidth and getMeasuredHeight, which the ratio math below
        // uses as its base.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float widthMode = MeasureSpec.getMode(widthMeasureSpec);
        float heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Style sizes are in dp and converted to px; a value of 0 or less counts as unset.
        int validWidth = BelsatroUtil.view().dpToPx(styleEngine.getWidth());
        int validHeight = BelsatroUtil.view().dpToPx(styleEngine.getHeight());
        double ratio = styleEngine.getScale();
        // When both sizes are set, the exact size is used even if auto measure is disabled or the
        // view is full screen.
        if (validWidth > 0 && validHeight > 0) {
            // if both width and height are set, only measure it size, we don't care about ratios
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(validWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(validHeight, MeasureSpec.EXACTLY)
            );
            return;
        } else if (validWidth > 0 || validHeight > 0) {
            // if one of the width or height is valid, use it to determine the other
            if (validWidth > 0) {
                // Example: validWidth 320 px and a measured height of 180 give aspectRatio 320/180
                // ≈ 1.78. getDimensFromRatio then applies that ratio to the parent measure rather
                // than forcing the width to 320.
                aspectRatio = ((float) validWidth) / getMeasuredHeight();
            } else {
                aspectRatio = ((float) getMeasuredWidth()) / validHeight;
            }
        } else if (ratio > 0) {
            // if ratio is set, use it to determine the other
            aspectRatio = ((float) ratio);
        }

        // do not automatically adjust
        if (autoMeasureDisabled) {
            return;
        }

        // if its fullscreen, then the size will be selected from parent
        if (fullScreenContext && widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            return;
        }

        int[] dimension = getDimensFromRatio(this, widthMeasureSpec, heightMeasureSpec, aspectRatio);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(dimension[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dimension[1], MeasureSpec.EXACTLY)
        );
    }

    /**
     * A bounded width (EXACTLY or AT_MOST) is kept and the height is derived, otherwise the height
     * is kept and the width derived. Example: width 1080 at 16/9 gives height 607, truncated. An
     * unspecified width with height 360 gives width 640.
     */
    public static int[] getDimensFromRatio(View v, int widthMeasureSpec, int heightMeasureSpec, float ratio) {
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            height = (int)(width / ratio);
        } else {
            width = (int)(height * ratio);
        }

        return new int[]{width, height};
    }

    public void setPlayerReadyListener(BelsatroResultListener<Boolean> playerReadyListener) {
        this.playerReadyListener = playerReadyListener;
    }

    public void setStyle(BelsatroStyle style) {
        // The engine keeps the style for a later player, and a current player gets it at once.
        this.styleEngine.setStyle(style);
        if (videoPlayer != null) {
            videoPlayer.setStyle(style);
        }
    }

    public void setThumbnail(BelsatroImageData thumbnail) {
        // Stored as well so a player created later receives it in setVideoData.
        this.thumbnail = thumbnail;
        if (videoPlayer != null) {
            videoPlayer.setThumbnail(thumbnail);
        }
    }

    public void setVideoData(BelsatroVideoData videoData) {
        // do nothing if url is the same
        if (this.videoData != null && videoData != null) {
            String url1 = this.videoData.getUrl();
            String url2 = videoData.getUrl();
            if (url1 != null && url1.equals(url2)) {
                return;
            }
        }

        // A player is replaced only when none exists or either the old or new data is null.
        // Switching between two non-null videos with different URLs reuses the player and just
        // hands it the new video.
        final boolean newPlayer = this.videoPlayer == null || this.videoData == null || videoData == null;
        if (newPlayer) {
            if (this.videoPlayer != null) {
                // The old player detaches before the frame is cleared of its views.
                this.videoPlayer.detach(frameLayout);
            }
            frameLayout.removeAllViews();
            this.videoPlayer = createVideoPlayer(videoData);
            if (this.videoPlayer != null) {
                this.videoPlayer.attach(frameLayout);
            }
        }
        this.videoData = videoData;

        if (this.videoPlayer != null) {
            // Only hidden here; when no player could be created, the error text's visibility is
            // left as it was.
            errorText.setVisibility(GONE);

            this.videoPlayer.setInFullScreen(fullScreenContext);

            // make sure thumbnail is up to date
            if (this.videoData != null && this.thumbnail == null) {
                this.thumbnail = videoData.getImage();
            }
            this.videoPlayer.setThumbnail(this.thumbnail);
            this.videoPlayer.setStyle(styleEngine.getStyle());
            this.videoPlayer.setVideo(videoData);

            // The one-time setup below runs only for a freshly created player.
            if (newPlayer) {
                videoPlayer.seekTo(seekPosition);
                seekPosition = 0;
                // The factory's config is preferred; with no factory, or a null from it, the
                // default config is used.
                BelsatroAdFactory adFactory = BelsatroSettings.factory().getAdFactory();
                if (adFactory != null && this.videoData != null) {
                    BelsatroAdFactory.VideoAdConfig factoryConfig = adFactory.createVideoAdConfig(this.videoData);
                    this.adConfig = factoryConfig != null ? factoryConfig : createDefaultVideoAdConfig(this.videoData);
                } else {
                    this.adConfig = createDefaultVideoAdConfig(this.videoData);
                }
                boolean fullScreenOnly = isFullScreenOnly(this.videoData, false);
                videoPlayer.setFullScreenOnly(fullScreenOnly);

                // The preroll is skipped when the video is full screen only and the view is not in
                // full-screen context. In that case the pending play request is not applied
                // either.
                AdData preroll = adConfig != null ? adConfig.getPreroll() : null;
                if (preroll != null) {
                    // if full screen only, then do not show
                    if (!fullScreenOnly || fullScreenContext) {
                        showAd(preroll);
                    }
                } else {
                    // Without a preroll, the player is brought in line with the last play/pause
                    // request.
                    if (playRequested && !videoPlayer.isPlaying()) {
                        videoPlayer.play();
                    } else if (!playRequested && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
            }
        }
    }

    public void showAd(AdData ad) {
        // The listener is set before the ad loads so completion is delivered. The frame is made
        // INVISIBLE rather than GONE, so it keeps its layout space under the ad.
        adView.getVideoAdDisplayer().setVideoAdListener(adListener);
        loadingSpinner.setVisibility(VISIBLE);
        pause();
        frameLayout.setVisibility(INVISIBLE);
        adView.setVisibility(VISIBLE);
        adView.update(ad);
    }

    public void pause() {
        // Recording the request lets a player created later start paused.
        playRequested = false;
        if (videoPlayer != null) {
            videoPlayer.pause();
        } else {
            playRequested = false;
        }
    }

    public void play() {
        // Recording the request lets a player created later start playing when no preroll is
        // shown.
        playRequested = true;
        if (videoPlayer != null) {
            videoPlayer.play();
        } else {
            playRequested = true;
        }
    }

    public void seekTo(long ms) {
        // Kept until the next new player is created, which starts at this offset.
        this.seekPosition = ms;
        if (videoPlayer != null) {
            videoPlayer.seekTo(ms);
        }
    }

    public void setFullScreenContext(boolean isFullScreen) {
        // Also affects onMeasure and the preroll decision for the next new player.
        this.fullScreenContext = isFullScreen;
        if (videoPlayer != null) {
            videoPlayer.setInFullScreen(isFullScreen);
        }
    }

    public void setAutoMeasureDisabled(boolean disabled) {
        // Takes effect at the next measure pass; no relayout is requested here.
        this.autoMeasureDisabled = disabled;
    }

    public void setLoading(boolean isLoading) {
        loadingSpinner.setVisibility(isLoading ? VISIBLE : GONE);
    }

    public void setYoutubeFullScreenEnabled(boolean youtubeFullScreenEnabled) {
        // Read only in createVideoPlayer, so it applies to players created after this call.
        this.youtubeFullScreenEnabled = youtubeFullScreenEnabled;
    }
}
