package com.belsatro.sdk.util.engine;

import android.net.Uri;

import com.belsatro.sdk.util.CTextUtils;

import java.util.Locale;

/**
 * Checks on a single link that need no parsed state: whether it leads anywhere, whether it is a
 * web url, a video url or an MP4 file. LinkEngine extends it with the parsed link.
 */
public class SimpleLinkEngine {

    private static final String BELSATRO_SCHEME = "belsatro";

    public SimpleLinkEngine() {
    }

    /**
     * True when the link names no content: empty, without a scheme, or a belsatro:// link without
     * a type. LinkEngine writes a missing type as the text "null" (belsatro://null/...), and
     * "undefined" is read the same way. Web links count as defined.
     */
    public boolean isNavigationUndefined(String url) {
        if (CTextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (CTextUtils.isEmpty(scheme)) {
            return true;
        }
        if (!BELSATRO_SCHEME.equals(scheme)) {
            return false;
        }
        String type = uri.getAuthority();
        return CTextUtils.isEmpty(type) || "null".equals(type) || "undefined".equals(type);
    }

    /**
     * True for an http or https url with a host, e.g. "https://example.com/a".
     */
    public boolean isValidUrl(String url) {
        if (CTextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        return ("http".equals(scheme) || "https".equals(scheme)) && !CTextUtils.isEmpty(uri.getHost());
    }

    /**
     * True when the url's path ends in ".mp4" (any case); the query and fragment are ignored.
     */
    public boolean isMP4(String url) {
        if (CTextUtils.isEmpty(url)) {
            return false;
        }
        String path = Uri.parse(url.trim()).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    /**
     * Local check before a network check: a valid web url that the video embed view can play, i.e.
     * a YouTube (youtube.*, youtu.be) or Vimeo link, or an MP4 file.
     */
    public boolean isVideoUrl(String url) {
        if (!isValidUrl(url)) {
            return false;
        }
        if (isMP4(url)) {
            return true;
        }
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.matches("(.+[.])?youtube[.].+")
                || host.matches("(.+[.])?youtu[.]be")
                || host.matches("(.+[.])?vimeo[.].+");
    }
}
