/*
 * Records start, end and cancel analytics events for one video playback at a time. logPlayStart
 * logs a "video"/"start" event and prepares a matching end event, stamped with the current start
 * time, held in endEvent. logVideoEnd or logVideoCancel later logs that held event. The started
 * flag and endEvent are shared across the methods. The setters switch the current video and cancel
 * any pending end event when the source changes.
 */
package com.belsatro.sdk.activity.video;

import android.text.TextUtils;

import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;

public class BelsatroVideoAnalytics {
    public String playedVideoUrl;
    public String playedEmbedCode;
    public boolean started;
    public CABuilder endEvent;

    /**
     * Relabels the pending end event as "cancel" before logging it. Both fields are cleared even
     * when nothing was started, so the method can be called at any time.
     */
    public void logVideoCancel() {
        if (started) {
            if (endEvent != null) {
                endEvent.setAction("cancel");
                endEvent.log();
                endEvent = null;
            }
        }
        endEvent = null;
        started = false;
    }

    public void logVideoEnd() {
        if (started) {
            if (endEvent != null)
                endEvent.log();
        }
        endEvent = null;
        started = false;
    }

    /**
     * Does nothing while a playback is already started, so repeated calls log one start event. A
     * url takes precedence over an embed code, and whichever is chosen is attached to both the
     * start and the end event.
     */
    public void logPlayStart() {
        if (!started) {
            CABuilder builder = BelsatroAnalytic.event("video")
                    .setAction("start");
            endEvent = BelsatroAnalytic.event("video").setAction("end")
                    .setStartTimeNow();
            // Log url/embed info if available
            if (!TextUtils.isEmpty(playedVideoUrl)) {
                builder.addData("url", playedVideoUrl);
                if (endEvent != null) {
                    endEvent.addData("url", playedVideoUrl);
                }
            } else if (!TextUtils.isEmpty(playedEmbedCode)) {
                builder.addData("embed_code", playedEmbedCode);
                if (endEvent != null) {
                    endEvent.addData("embed_code", playedEmbedCode);
                }
            }
            builder.log();
            started = true;
        }
    }

    public void setPlayedEmbedCode(String embedCode) {
        // Treated as the same video only when no url is set and the codes match, where
        // TextUtils.equals counts two nulls as equal. Going from url "a" to embed "x", for
        // example, cancels the pending end event.
        if (TextUtils.isEmpty(playedVideoUrl) && TextUtils.equals(playedEmbedCode, embedCode)) {
            // Same embed code, keep the state
        } else {
            // Different video -> clear state
            logVideoCancel();
        }
        playedVideoUrl = null;
        playedEmbedCode = embedCode;
    }

    public void setPlayedVideoUrl(String url) {
        if (TextUtils.isEmpty(playedEmbedCode) && TextUtils.equals(playedVideoUrl, url)) {
            // Same url, keep the state
        } else {
            // Different video -> clear state
            logVideoCancel();
        }
        playedEmbedCode = null;
        playedVideoUrl = url;
    }
}
