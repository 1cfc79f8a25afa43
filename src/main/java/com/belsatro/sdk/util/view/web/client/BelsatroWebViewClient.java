package com.belsatro.sdk.util.view.web.client;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.InitHelper;
import com.belsatro.sdk.util.engine.WebInterceptActionData;
import com.belsatro.sdk.util.engine.WebInterceptData;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;
import com.belsatro.sdk.util.view.web.BelsatroWebView;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Decides where the links of a page go, in this order:
 * <ol>
 * <li>the uri handler, when it takes the uri;</li>
 * <li>the first web intercept (InitHelper.getWebIntercepts) that matches the url (scheme and host
 * equal, ignoring case, when given; regex found in the url when given): a black-listed url is
 * not opened at all, else its internal url opens that content, else its redirect url loads in
 * this view, else with open-in-browser the url opens in the browser;</li>
 * <li>belsatro:// urls open their content in the app;</li>
 * <li>other schemes than http(s), about, data, javascript and file (tel:, mailto: …) go to the
 * app that handles them;</li>
 * <li>with open-links-in-browser on (the default) a link the user follows in the page opens in
 * the browser; off, or for redirects and frames, it loads here.</li>
 * </ol>
 * When a page has loaded: the page's videos are tracked, with autoplay they start, with forced
 * full screen the first video asks for full screen, and the page-loaded listener hears the url.
 * {@link #webHostError} holds the error code (or HTTP status) of the last failed page load.
 */
public class BelsatroWebViewClient extends WebViewClient {

    private static final String TAG = "BelsatroWebViewClient";

    private static final String JS_REQUEST_FULLSCREEN = "(function(){var v=document.querySelector('video');"
            + "if(v&&v.requestFullscreen){v.requestFullscreen();}})();";

    /**
     * Takes a uri the page navigates to before anything else.
     */
    public interface BelsatroUriHandler {
        /**
         * @return true when the uri was handled here (the page does not load it)
         */
        boolean handleUri(WebView view, Uri uri);
    }

    /**
     * Error code of the last failed page load (a WebViewClient ERROR_* code or an HTTP status of
     * 400 and above); 0 when none. Whoever reports it sets it back to 0.
     */
    protected int webHostError = 0;

    private boolean openLinksInBrowser = true;
    private boolean forceFullscreen = false;
    private boolean autoPlay = false;
    @Nullable
    private BelsatroUriHandler uriHandler;
    @Nullable
    private BelsatroResultListener<String> onPageLoaded;

    public BelsatroWebViewClient() {
        super();
    }

    public BelsatroWebViewClient setOpenLinksInBrowser(boolean openLinksInBrowser) {
        this.openLinksInBrowser = openLinksInBrowser;
        return this;
    }

    public BelsatroWebViewClient setUriHandler(@Nullable BelsatroUriHandler uriHandler) {
        this.uriHandler = uriHandler;
        return this;
    }

    public BelsatroWebViewClient setForceFullscreen(boolean forceFullscreen) {
        this.forceFullscreen = forceFullscreen;
        return this;
    }

    public BelsatroWebViewClient setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BelsatroWebViewClient setOnPageLoaded(@Nullable BelsatroResultListener<String> onPageLoaded) {
        this.onPageLoaded = onPageLoaded;
        return this;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl(), request.isForMainFrame(), request.isRedirect());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url != null && handleUrl(view, Uri.parse(url), true, false);
    }

    private boolean handleUrl(WebView view, @Nullable Uri uri, boolean mainFrame, boolean redirect) {
        if (uri == null) return false;
        String url = uri.toString();
        if (uriHandler != null && uriHandler.handleUri(view, uri)) return true;

        WebInterceptData intercept = findIntercept(uri);
        if (intercept != null) {
            WebInterceptActionData action = intercept.getAction();
            QLog.d(TAG, "Intercept[%s]: %s", intercept.getId(), url);
            if (action.isBlackList()) return true;
            if (!CTextUtils.isEmpty(action.getInternalUrl())) {
                new OnBelsatroContentClick().setInternalUrl(action.getInternalUrl()).openContent();
                return true;
            }
            if (!CTextUtils.isEmpty(action.getRedirect())) {
                view.loadUrl(action.getRedirect());
                return true;
            }
            if (action.isOpenInBrowser()) {
                BelsatroUtil.web().openInBrowser(url);
                return true;
            }
        }

        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        switch (scheme) {
            case "belsatro":
                new OnBelsatroContentClick().setInternalUrl(url).openContent();
                return true;
            case "http":
            case "https":
                break;
            case "about":
            case "data":
            case "javascript":
            case "file":
            case "":
                return false;
            default:
                BelsatroUtil.web().openInBrowser(url);
                return true;
        }

        if (openLinksInBrowser && mainFrame && !redirect) {
            BelsatroUtil.web().openInBrowser(url);
            return true;
        }
        return false;
    }

    @Nullable
    private static WebInterceptData findIntercept(Uri uri) {
        String url = uri.toString();
        for (WebInterceptData intercept : InitHelper.getWebIntercepts()) {
            if (intercept.getAction() == null) continue;
            if (!CTextUtils.isEmpty(intercept.getScheme()) && !intercept.getScheme().equalsIgnoreCase(uri.getScheme())) continue;
            if (!CTextUtils.isEmpty(intercept.getHost()) && !intercept.getHost().equalsIgnoreCase(uri.getHost())) continue;
            if (!CTextUtils.isEmpty(intercept.getRegex())) {
                try {
                    if (!Pattern.compile(intercept.getRegex()).matcher(url).find()) continue;
                } catch (PatternSyntaxException e) {
                    QLog.w(e, TAG, "Bad intercept regex[%s]", intercept.getRegex());
                    continue;
                }
            }
            return intercept;
        }
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof BelsatroWebView) ((BelsatroWebView) view).onPageLoaded();
        if (view.getParent() instanceof BelsatroWebEmbedView) ((BelsatroWebEmbedView) view.getParent()).onPageProgress(100);
        if (autoPlay) BelsatroUtil.web().jsPlayVideo(view);
        if (forceFullscreen) BelsatroUtil.web().evaluateJavascript(view, JS_REQUEST_FULLSCREEN);
        if (onPageLoaded != null) onPageLoaded.onResult(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) webHostError = error.getErrorCode();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) webHostError = errorResponse.getStatusCode();
    }
}
