package com.belsatro.sdk.util.view.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

/**
 * The SDK's WebView: JavaScript and DOM storage on, media may play without a tap (for autoplay),
 * a transparent background, and a JS bridge "BelsatroVideo" through which the page reports when
 * its videos play or stop ({@link #isVideoPlaying()}). With scrolling off the view never scrolls
 * its page (it is then sized to its content by its parent).
 */
public class BelsatroWebView extends WebView {

    /**
     * Name of the JavaScript interface the video script calls.
     */
    private static final String VIDEO_BRIDGE = "BelsatroVideo";

    /**
     * Reports play/pause/end of any video in the page to the bridge; set up once per page.
     */
    private static final String JS_TRACK_VIDEO = "(function(){"
            + "if(window.__belsatroVideo)return;window.__belsatroVideo=true;"
            + "['play','playing'].forEach(function(e){document.addEventListener(e,function(){" + VIDEO_BRIDGE + ".onVideoState(true);},true);});"
            + "['pause','ended'].forEach(function(e){document.addEventListener(e,function(){" + VIDEO_BRIDGE + ".onVideoState(false);},true);});"
            + "})();";

    private volatile boolean videoPlaying = false;
    private boolean scrollingEnabled = true;

    public BelsatroWebView(Context context) {
        super(context);
        init();
    }

    public BelsatroWebView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroWebView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(Color.TRANSPARENT);
        addJavascriptInterface(new VideoBridge(), VIDEO_BRIDGE);
    }

    /**
     * True while a video in the page plays (as last reported by the page).
     */
    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    /**
     * Called when a page has loaded: the page's video state starts over and is tracked again.
     */
    public void onPageLoaded() {
        videoPlaying = false;
        evaluateJavascript(JS_TRACK_VIDEO, null);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
        setVerticalScrollBarEnabled(scrollingEnabled);
        setHorizontalScrollBarEnabled(scrollingEnabled);
        if (!scrollingEnabled) super.scrollTo(0, 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollingEnabled) super.scrollTo(x, y);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (!scrollingEnabled) return false;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    private final class VideoBridge {
        @JavascriptInterface
        public void onVideoState(boolean playing) {
            videoPlaying = playing;
        }
    }
}
