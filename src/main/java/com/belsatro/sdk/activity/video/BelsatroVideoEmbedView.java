/*
 * Plays a video inside a web embed view, covering it with a thumbnail until playback is requested.
 * setVideo resets the view, then picks a thumbnail from the video's image data, the first frame of
 * an MP4, or a YouTube preview image. The video source is loaded right away only when none of
 * these is available; otherwise hideThumbnail loads it when the thumbnail is tapped or play is
 * called. loadVideoSource rewrites YouTube and Vimeo page urls into their embed player urls. In
 * full-screen-only mode, touches outside full screen are intercepted and a click opens the content
 * elsewhere, and the inFullScreen flag switches forced JavaScript full screen in the web clients.
 */
package com.belsatro.sdk.activity.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;
import com.belsatro.sdk.util.view.web.BelsatroWebView;
import com.belsatro.sdk.util.view.web.client.BelsatroWebChromeClient;

import java.util.List;

public class BelsatroVideoEmbedView extends FrameLayout implements VideoPlayer {

    private static final String TAG = "C-VideoEmbedView";

    public View thumbnailLayout;
    public ImageView thumbnailImage;

    public BelsatroWebEmbedView webEmbedView;

    public boolean fullScreenOnly = false;
    public boolean inFullScreen = false;
    public boolean youtubeFullScreenEnabled = true;

    public boolean thumbnailShown = true;

    public BelsatroVideoData video;

    public BelsatroVideoEmbedView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Shared by all three constructors. After each page load, CSS is injected that hides the
     * element with class ytp-contextmenu.
     */
    public final void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_video_embed_view, this, true);
        webEmbedView = findViewById(R.id.belsatro_video_embed_view_web_view);
        webEmbedView.setWebViewToMaxSize();
        webEmbedView.getWebViewClient().setOpenLinksInBrowser(true)
                .setOnPageLoaded(url -> {
                    String css = ".ytp-contextmenu {visibility: hidden;}";
                    webEmbedView.injectCSS(css);
                });
        setKeepScreenOn(true);

        thumbnailLayout = findViewById(R.id.belsatro_video_embed_thumbnail_layout);
        BelsatroUtil.view(thumbnailLayout).setupRippleForeground(0, Color.BLACK);
        thumbnailImage = findViewById(R.id.belsatro_video_embed_thumbnail_image);

        thumbnailLayout.setOnClickListener(this::onThumbnailClick);
        BelsatroUtil.accessibility(this).disableAccessibility();
    }

    /**
     * A non-empty embed code wins over the url. Any url is passed to showUrl, rewritten when it is
     * a recognised YouTube or Vimeo link and unchanged otherwise. When the video has neither, the
     * view is reset, which also sets video to null.
     */
    public final void loadVideoSource() {
        if (video != null) {
            String embedCode = video.getEmbed();
            String url = video.getUrl();
            if (TextUtils.isEmpty(url))
                url = video.getUrl();

            if (!CTextUtils.isEmpty(embedCode)) {
                showEmbed(embedCode);
            } else if (!CTextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {

                    String authority = uri.getAuthority();
                    if (!TextUtils.isEmpty(authority)) {

                        if (authority.matches("(.+[.])?youtube[.].+")) {
                            // www.youtube.com
                            String youtubeVideoId = null;

                            if (uri.getQueryParameterNames().contains("v")) {
                                youtubeVideoId = uri.getQueryParameter("v");
                            } else if (url.contains("shorts")) {
                                List<String> segments = uri.getPathSegments();
                                // For "/shorts/xyz" the id is "xyz". If "shorts" is the last
                                // segment, the last path segment is taken instead. If no segment
                                // equals "shorts", indexOf gives -1, so the first segment is used.
                                int nextIndex = segments.indexOf("shorts") +1;
                                if (nextIndex < segments.size()) {
                                    youtubeVideoId = segments.get(nextIndex);
                                } else {
                                    youtubeVideoId = uri.getLastPathSegment();

                                }
                            }

                            if (!TextUtils.isEmpty(youtubeVideoId)) {
                                // The base url is set only for YouTube ids found here, before the
                                // url itself is replaced.
                                webEmbedView.setBaseUrl("https://www.youtube.com");
                                url = String.format("https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&rel=0&fs=%d&autoplay=0&modestbranding=1", youtubeVideoId, youtubeFullScreenEnabled ? 1 : 0);
                            }


                        } else if (authority.matches("(.+[.])?youtu[.]be+")) {
                            // youtu.be
                            List<String> segments = uri.getPathSegments();
                            // For a youtu.be link the id is the first path segment, so
                            // "youtu.be/abc" gives "abc".
                            String youtubeVideoId = segments!=null && !segments.isEmpty() ? segments.get(0) : null;
                            if (!TextUtils.isEmpty(youtubeVideoId)) {
                                webEmbedView.setBaseUrl("https://www.youtube.com");
                                url = String.format("https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&rel=0&fs=%d&autoplay=0&modestbranding=1", youtubeVideoId, youtubeFullScreenEnabled ? 1 : 0);
                            }

                        } else if (authority.matches("(.+[.])?vimeo[.].+")) {
                            // vimeo.com

                            List<String> segments = uri.getPathSegments();
                            // Only a single-segment path such as "vimeo.com/12345" is rewritten to
                            // the player url. Other Vimeo paths are loaded as given.
                            if (segments.size() == 1) {
                                String videoId = segments.get(0);
                                url = String.format("https://player.vimeo.com/video/%s?title=0&byline=0&playsinline=1&responsive=0", videoId);
                            }
                        }
                    }
                }

                showUrl(url);
            } else {
                reset();
            }
        }
    }

    /**
     * Loads a thumbnail for the video url if possible: the first frame of an MP4 video
     * or the YouTube thumbnail image.
     * @return true if the thumbnail will be loaded
     */
    public final boolean loadThumbnail(String url) {
        if (CTextUtils.isEmpty(url))
            return false;

        Uri uri = Uri.parse(url);
        if (uri == null)
            return false;
        String authority = uri.getAuthority();
        // Returns true at once, before the frame exists. The frame is decoded on a worker thread
        // and shown on the UI thread.
        if (BelsatroUtil.link().isMP4(url)) {
            extractFrameInBackground(url, videoFrame -> BelsatroWorkService.runOnUiThread(() -> showThumbnailBitmap(videoFrame)));
            return true;
        } else {

            boolean loading = false;
            String videoId = null;
            if (!TextUtils.isEmpty(authority)) {

                if (authority.matches("(.+[.])?youtube[.].+")) {
                    // www.youtube.com
                    if (uri.getQueryParameterNames().contains("v")) {
                        videoId = uri.getQueryParameter("v");
                    } else if (url.contains("shorts")) {
                        List<String> segments = uri.getPathSegments();
                        int nextIndex = segments.indexOf("shorts") +1;
                        if (nextIndex < segments.size()) {
                            videoId = segments.get(nextIndex);
                        } else {
                            videoId = uri.getLastPathSegment();
                        }
                    }

                    loading = !TextUtils.isEmpty(videoId);

                } else if (authority.matches("(.+[.])?youtu[.]be+")) {
                    // youtu.be
                    videoId = uri.getLastPathSegment();
                    loading = !TextUtils.isEmpty(videoId);
                }
            }

            if (loading) {
                // The preview image is built from the same id, for example "abc" gives
                // ".../vi/abc/hqdefault.jpg".
                String thumbnailUrl = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
                QLog.d(TAG, "Youtube video thumbnail url: %s", thumbnailUrl);
                showThumbnailChooser(ImageChooser.url(thumbnailUrl));
            }

            return loading;
        }
    }

    @Override
    public void detach(ViewGroup parent) {
        parent.removeView(this);
    }

    @Override
    public void attach(ViewGroup parent) {
        // The view always fills the parent it is added to.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    /**
     * The whole view becomes a clickable content link only outside full screen, in
     * full-screen-only mode and with a video set; every other case removes the listener. While
     * inFullScreen is true, each call forces JavaScript full screen again.
     */
    public final void updateClickState() {
        if (!inFullScreen && fullScreenOnly && video != null) {
            setOnClickListener(new OnBelsatroContentClick().setData(video).setIsPlaying(true));
            setFocusable(true);
            setClickable(true);
        } else {
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);
        }
        if (inFullScreen) {
            enterJSFullScreen();
        }
    }

    public void enterJSFullScreen() {
        setForceJSFullscreen(true);
        // Hides the inline web view while full screen is forced.
        View webView = webEmbedView.getWebView();
        if (webView != null)
            webView.setVisibility(GONE);
    }

    public void exitJSFullScreen() {
        setForceJSFullscreen(false);
        View webView = webEmbedView.getWebView();
        if (webView != null)
            webView.setVisibility(VISIBLE);
    }

    @Override
    public long getPosition() {
        return 0;
    }

    public BelsatroWebEmbedView getWebEmbedView() {
        return webEmbedView;
    }

    @Override
    public boolean isPlaying() {
        return webEmbedView.isVideoPlaying();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In full-screen-only mode outside full screen, every touch is taken from the children, so
        // the web content never receives it and the click listener handles the tap.
        if (inFullScreen || !fullScreenOnly)
            return super.onInterceptTouchEvent(ev);
        else
            return true;
    }

    @Override
    public void pause() {
        QLog.d(TAG, "pause()");
        BelsatroWebView webView = webEmbedView.getWebView();
        if (webView != null) {
            BelsatroUtil.web().jsPauseVideo(webView);
        }
        // Clears autoplay on the web client as well as pausing through JavaScript.
        webEmbedView.getWebViewClient().setAutoPlay(false);
    }

    @Override
    public void play() {
        // Hiding the thumbnail calls loadVideoSource, so the first play also loads the page. The
        // JavaScript call acts on whatever web view exists now, and the autoplay flag is set on
        // the client too.
        if (thumbnailShown) {
            hideThumbnail();
        }

        QLog.d(TAG, "play()");
        BelsatroWebView webView = webEmbedView.getWebView();
        if (webView != null) {
            BelsatroUtil.web().jsPlayVideo(webView);
        }
        webEmbedView.getWebViewClient().setAutoPlay(true);
    }

    public void reset() {
        video = null;
        webEmbedView.reset();
    }

    @Override
    public void seekTo(long millis) {

    }

    public void setChromeClient(BelsatroWebChromeClient chromeClient) {
        this.webEmbedView.setWebChromeClient(chromeClient);
    }

    public void setForceJSFullscreen(boolean enabled) {
        // Page-driven full screen toggling is turned off while full screen is forced. When forcing
        // ends, the page is asked to leave document full screen.
        webEmbedView.getWebChromeClient().setFullScreenToggleEnabled(!enabled);
        webEmbedView.getWebViewClient().setForceFullscreen(enabled);
        BelsatroWebView webView = webEmbedView.getWebView();
        if (!enabled) {
            if (webView != null) {
                BelsatroUtil.web().evaluateJavascript(webView,
                        "document.exitFullscreen();");
            }
        }
    }

    @Override
    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
        updateClickState();
    }

    @Override
    public void setInFullScreen(boolean inFullScreen) {
        // Leaving full screen is handled only on a true-to-false change; entering it is handled
        // inside updateClickState.
        boolean wasInFullScreen = this.inFullScreen;
        this.inFullScreen = inFullScreen;
        updateClickState();
        if (wasInFullScreen && !inFullScreen) {
            exitJSFullScreen();
        }
    }

    @Override
    public void setThumbnail(BelsatroImageData image) {
        // A null image falls through to a null chooser, which sets a 1×1 poster.
        if (image != null) {
            ImageChooser imageChooser = image.getImageChooser();
            showThumbnailChooser(imageChooser);
        } else {
            showThumbnailChooser((ImageChooser)null);
        }
    }

    @Override
    public void setVideo(BelsatroVideoData video) {
        BelsatroImageService.clearTag(thumbnailImage);
        thumbnailLayout.setAlpha(1.0f);
        thumbnailLayout.setVisibility(VISIBLE);
        thumbnailShown = true;
        webEmbedView.reset();

        this.video = video;

        updateClickState();

        if (this.video != null) {
            String url = this.video.getUrl();
            BelsatroImageData thumbnailData = this.video.getImage();
            if (thumbnailData != null) {
                setThumbnail(thumbnailData);
            } else {
                // Only when no thumbnail can come from image data or the url is the source loaded
                // immediately, with a 1×1 poster. In the other cases it waits for hideThumbnail.
                if (!loadThumbnail(url)) {
                    setThumbnail((BelsatroImageData)null);
                    loadVideoSource();
                }
            }
        } else {
            reset();
        }
    }

    public void setYoutubeFullScreenEnabled(boolean enabled) {
        this.youtubeFullScreenEnabled = enabled;
    }

    public void showEmbed(String embed) {

        // The black background is applied after the web view is updated, and only if a web view
        // exists.
        webEmbedView.updateWithEmbed(embed);

        BelsatroWebView webView = webEmbedView.getWebView();
        if (webView != null) {
            webView.setBackground(null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundResource(R.color.belsatro_black);
        }


    }

    public void showUrl(String url) {

        // Only load HTTPS
        if (url != null && url.startsWith("http"))
            url = url.replace("http://", "https://");

        webEmbedView.updateWithUrl(url);

        BelsatroWebView webView = webEmbedView.getWebView();
        if (webView != null) {
            webView.setBackground(null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setBackgroundResource(R.color.belsatro_black);
        }

    }

    /**
     * Runs synchronously and is meant to be called from extractFrameInBackground. It takes the
     * sync frame closest to time zero. Any exception makes the listener receive a 1×1 bitmap
     * instead.
     */
    public final void extractFrame(String url, BelsatroResultListener<Bitmap> resultListener) {
        try {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                if (url.startsWith("http://"))
                    url = url.replace("http://", "https://");
                retriever.setDataSource(url);

                Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                resultListener.onResult(frame);

                retriever.release();
            }
        } catch (Exception e) {
            resultListener.onResult(Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG));
        }
    }

    public final void showThumbnailBitmap(Bitmap bitmap) {
        // A null frame leaves the thumbnail image unchanged and only sets a 1×1 custom poster on
        // the chrome client.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            webEmbedView.getWebChromeClient().setCustomPoster(bitmap);
        } else {
            thumbnailImage.startAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in));
            thumbnailImage.setImageBitmap(bitmap);

        }

    }

    public final void showThumbnailChooser(ImageChooser imageChooser) {

        if (imageChooser == null) {
            Bitmap similarBitmap = Bitmap.createBitmap(1, 1, BelsatroImageService.DEFAULT_BITMAP_CONFIG);
            webEmbedView.getWebChromeClient().setCustomPoster(similarBitmap);
        } else {
            // Each loaded thumbnail bitmap is also passed as the chrome client's custom poster
            // through BelsatroWorkService.execute, and the image fades in.
            imageChooser.setImageServiceListener((tag, bitmap, params) -> {
                BelsatroWorkService.execute(() -> webEmbedView.getWebChromeClient().setCustomPoster(bitmap));
            }).setEnterAnimation(AnimationUtils.loadAnimation(BelsatroSettings.getContext(), R.anim.fade_in)).to(thumbnailImage);
        }
    }

    public final void onThumbnailClick(View view) {

        if (video != null) {

            String videoUrl = video.getUrl();

            // Only MP4 videos in full-screen-only mode open the separate video target, with
            // autoplay and swipe-to-close. Everything else plays inline.
            if (fullScreenOnly && BelsatroUtil.link().isMP4(videoUrl)) {
                new OnBelsatroContentClick().setTarget("video")
                        .setVideoUrl(video.getUrl())
                        .setAutoPlay(true)
                        .setSwipeToClose(true)
                        .openContent();
            } else {
                play();
            }
        }
    }

    public final void extractFrameInBackground(String url, BelsatroResultListener<Bitmap> resultListener) {
        BelsatroWorkService.execute(() -> extractFrame(url, resultListener));
    }

    public final void hideThumbnail() {

        // The flag makes this run once per setVideo, which sets it back to true.
        if (!thumbnailShown)
            return;

        QLog.d(TAG, "hideThumbnail()");
        thumbnailShown = false;

        // Fades out over 300 ms and then sets the layout to GONE so it stops taking touches.
        thumbnailLayout.animate()
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0f)
                .withEndAction(() -> thumbnailLayout.setVisibility(View.GONE));


        // This is where loading of the video source happens when it was held back by a thumbnail.
        loadVideoSource();
    }

    @Override
    public void setStyle(BelsatroStyle videoStyle) {
        webEmbedView.applyStyle(videoStyle);
        // The maximum size is set again after the style is applied.
        webEmbedView.setWebViewToMaxSize();
    }

    public BelsatroVideoEmbedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public BelsatroVideoEmbedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }
}
