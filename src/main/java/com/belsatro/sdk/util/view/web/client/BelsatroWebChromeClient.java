/*
 * Connects the WebView's chrome events to the embed view and to the activity that hosts it.
 * Progress goes to the embed view. A full-screen view is added on top of the activity's decor view
 * and kept in customView and customViewCallback until onHideCustomView removes it and tells
 * WebView. File chooser, location and media requests go to the BelsatroScreenActivity found by
 * unwrapping the context, and are refused when none is found.
 */
package com.belsatro.sdk.util.view.web.client;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

/**
 * Chrome client of a {@link BelsatroWebEmbedView}:
 * <ul>
 * <li>loading progress goes to the embed view (its spinner);</li>
 * <li>a video's full screen (onShowCustomView) covers the whole window until the page leaves it,
 * while the full-screen toggle is enabled (the default); disabled, the request is turned down;</li>
 * <li>the custom poster, when set, is shown before a video plays;</li>
 * <li>file choosers, location and camera/microphone requests go to the BelsatroScreenActivity
 * the view is in; elsewhere they are refused.</li>
 * </ul>
 */
public class BelsatroWebChromeClient extends WebChromeClient {

    private final BelsatroWebEmbedView embedView;
    /**
     * Read only in onShowCustomView, so a change applies to the next full-screen request, not to
     * one already showing.
     */
    private boolean fullScreenToggleEnabled = true;
    @Nullable
    private volatile Bitmap customPoster;
    @Nullable
    private View customView;
    @Nullable
    private CustomViewCallback customViewCallback;

    public BelsatroWebChromeClient(BelsatroWebEmbedView embedView) {
        this.embedView = embedView;
    }

    public void setFullScreenToggleEnabled(boolean enabled) {
        fullScreenToggleEnabled = enabled;
    }

    /**
     * The image shown in a video before it plays; may be set from any thread.
     */
    public void setCustomPoster(@Nullable Bitmap poster) {
        customPoster = poster;
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // Read once into a local, so a set to null between the check and the return cannot hand
        // back null.
        Bitmap poster = customPoster;
        return poster != null ? poster : super.getDefaultVideoPoster();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The constructor accepts a null embed view, so every use of it is guarded.
        if (embedView != null) embedView.onPageProgress(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Without an embed view, the activity is looked up from the full-screen view's own
        // context.
        Activity activity = findActivity(embedView != null ? embedView.getContext() : view.getContext());
        if (!fullScreenToggleEnabled || activity == null || customView != null) {
            // Calling onCustomViewHidden tells WebView the request was declined, so the page
            // leaves full screen.
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // Black fills the parts of the screen that the video itself does not cover.
        view.setBackgroundColor(Color.BLACK);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added to the decor view with MATCH_PARENT, so it covers the whole window above the
        // activity's content.
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // The fields are cleared before the callback runs, so a show request made from the
        // callback is not rejected as a duplicate.
        View view = customView;
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        // The parent check makes a repeated hide, or a hide with nothing shown, skip the removal.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (callback != null) callback.onCustomViewHidden();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        BelsatroScreenActivity activity = findScreenActivity(webView.getContext());
        // Returning false means no chooser was opened and the callback is not used, so the page
        // gets no files.
        if (activity == null) return false;
        return activity.handleWebFileChooser(webView.getUrl(), filePathCallback, fileChooserParams);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // This looks up the embed view's context, while the file chooser uses the WebView's own
        // context.
        BelsatroScreenActivity activity = findScreenActivity(embedView != null ? embedView.getContext() : null);
        if (activity != null) {
            activity.handleWebGpsPermission(origin, callback);
        } else {
            // Refuses without retaining the answer, so the page can ask again later.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        BelsatroScreenActivity activity = findScreenActivity(embedView != null ? embedView.getContext() : null);
        if (activity != null) {
            // String.valueOf turns a null origin into the text "null" instead of throwing.
            activity.handleWebPermissionRequest(String.valueOf(request.getOrigin()), request);
        } else {
            request.deny();
        }
    }

    @Nullable
    private static BelsatroScreenActivity findScreenActivity(@Nullable Context context) {
        Activity activity = findActivity(context);
        // Null both when no activity is found and when the activity is of another type.
        return activity instanceof BelsatroScreenActivity ? (BelsatroScreenActivity) activity : null;
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        // Walks the ContextWrapper chain until it reaches an Activity, or a context that is not a
        // wrapper, which ends the search.
        while (context != null) {
            if (context instanceof Activity) return (Activity) context;
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
