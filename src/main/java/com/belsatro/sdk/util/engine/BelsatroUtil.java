package com.belsatro.sdk.util.engine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.accessibility.BelsatroAccessibilityDelegate;

/**
 * Entry point to the SDK's helper engines. The no-argument accessors return one shared instance
 * each (their engines keep no per-caller state); the accessors that take a view, a style or a link
 * return a new engine bound to it.
 */
public class BelsatroUtil {

    private static final TimeUtilEngine time = new TimeUtilEngine();

    // The other shared engines are made on first use, so loading this class (the data layer does,
    // for time()) builds none of them.
    private static ApiUtilEngine api;
    private static ColorUtilEngine color;
    private static FileUtilEngine file;
    private static ImageUtilEngine image;
    private static SimpleLinkEngine link;
    private static ShareUtilEngine share;
    private static TextUtilEngine text;
    private static ViewUtilEngine<View> view;
    private static WebUtilEngine web;

    private BelsatroUtil() {
    }

    /**
     * Time display, parsing and elapsed-time checks; one shared, stateless instance.
     */
    public static TimeUtilEngine time() {
        return time;
    }

    /**
     * A new accessibility (TalkBack) set-up bound to the given view.
     */
    public static BelsatroAccessibilityDelegate accessibility(View view) {
        return new BelsatroAccessibilityDelegate(view);
    }

    /**
     * Server, PSF and geo API urls, query parameters, connectivity and retry checks.
     */
    public static synchronized ApiUtilEngine api() {
        if (api == null) {
            api = new ApiUtilEngine();
        }
        return api;
    }

    public static synchronized ColorUtilEngine color() {
        if (color == null) {
            color = new ColorUtilEngine();
        }
        return color;
    }

    public static synchronized FileUtilEngine file() {
        if (file == null) {
            file = new FileUtilEngine();
        }
        return file;
    }

    public static synchronized ImageUtilEngine image() {
        if (image == null) {
            image = new ImageUtilEngine();
        }
        return image;
    }

    /**
     * A new engine bound to the given image view.
     */
    public static ImageUtilEngine image(ImageView imageView) {
        return new ImageUtilEngine(imageView);
    }

    /**
     * Link checks that need no parsed link (video, mp4, valid url, undefined navigation).
     */
    public static synchronized SimpleLinkEngine link() {
        if (link == null) {
            link = new SimpleLinkEngine();
        }
        return link;
    }

    /**
     * Parses the url into a type, a key and intent extras.
     */
    public static LinkEngine link(String url) {
        return new LinkEngine(url);
    }

    /**
     * Reads type, key and extras from intent data; the Bundle is kept, not copied.
     */
    public static LinkEngine link(Bundle data) {
        return new LinkEngine(data);
    }

    public static synchronized ShareUtilEngine share() {
        if (share == null) {
            share = new ShareUtilEngine();
        }
        return share;
    }

    /**
     * A new style engine each call, because callers keep it and set a style on it.
     */
    public static StyleUtilEngine style() {
        return new StyleUtilEngine();
    }

    /**
     * A new style engine holding the given style (null allowed).
     */
    public static StyleUtilEngine style(BelsatroStyle style) {
        return new StyleUtilEngine(style);
    }

    public static synchronized TextUtilEngine text() {
        if (text == null) {
            text = new TextUtilEngine();
        }
        return text;
    }

    /**
     * A new engine bound to the given text view.
     */
    public static TextUtilEngine text(TextView textView) {
        return new TextUtilEngine(textView);
    }

    public static synchronized ViewUtilEngine<View> view() {
        if (view == null) {
            view = new ViewUtilEngine<>();
        }
        return view;
    }

    /**
     * A new engine bound to the given view.
     */
    public static <V extends View> ViewUtilEngine<V> view(V view) {
        return new ViewUtilEngine<>(view);
    }

    public static synchronized WebUtilEngine web() {
        if (web == null) {
            web = new WebUtilEngine();
        }
        return web;
    }
}
