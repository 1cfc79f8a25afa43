package com.belsatro.sdk.util.engine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

/**
 * Web helpers: runs JavaScript in a WebView (including play and pause of the page's video) and
 * opens urls in the device browser.
 */
public class WebUtilEngine {

    private static final String TAG = "WebUtilEngine";

    /**
     * Pauses every HTML5 video of the page and asks embedded YouTube and Vimeo players (iframes)
     * to pause.
     */
    private static final String JS_PAUSE_VIDEO = "(function(){"
            + "var v=document.getElementsByTagName('video');"
            + "for(var i=0;i<v.length;i++){v[i].pause();}"
            + "var f=document.getElementsByTagName('iframe');"
            + "for(var j=0;j<f.length;j++){try{"
            + "f[j].contentWindow.postMessage('{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}','*');"
            + "f[j].contentWindow.postMessage('{\"method\":\"pause\"}','*');"
            + "}catch(e){}}"
            + "})();";

    /**
     * Starts every HTML5 video of the page and asks embedded YouTube and Vimeo players to play. A
     * refused play() (autoplay policy) is ignored.
     */
    private static final String JS_PLAY_VIDEO = "(function(){"
            + "var v=document.getElementsByTagName('video');"
            + "for(var i=0;i<v.length;i++){var p=v[i].play();if(p&&p.catch){p.catch(function(){});}}"
            + "var f=document.getElementsByTagName('iframe');"
            + "for(var j=0;j<f.length;j++){try{"
            + "f[j].contentWindow.postMessage('{\"event\":\"command\",\"func\":\"playVideo\",\"args\":\"\"}','*');"
            + "f[j].contentWindow.postMessage('{\"method\":\"play\"}','*');"
            + "}catch(e){}}"
            + "})();";

    public WebUtilEngine() {
    }

    /**
     * Runs the script in the page on the UI thread; called from another thread it is posted to
     * the WebView. The result is not read.
     */
    public void evaluateJavascript(@NonNull WebView webView, @NonNull String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.post(() -> webView.evaluateJavascript(script, null));
        }
    }

    public void jsPauseVideo(@NonNull WebView webView) {
        evaluateJavascript(webView, JS_PAUSE_VIDEO);
    }

    public void jsPlayVideo(@NonNull WebView webView) {
        evaluateJavascript(webView, JS_PLAY_VIDEO);
    }

    /**
     * Opens the url with ACTION_VIEW in a new task. An empty url, or no app able to open it, only
     * logs a warning.
     */
    public void openInBrowser(String url) {
        if (CTextUtils.isEmpty(url)) {
            QLog.w(TAG, "openInBrowser: empty url");
            return;
        }
        Context context = BelsatroSettings.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            QLog.w(e, TAG, "No app to open url[%s]", url);
        }
    }
}
