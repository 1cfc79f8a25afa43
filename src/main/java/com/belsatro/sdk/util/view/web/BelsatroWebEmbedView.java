package com.belsatro.sdk.util.view.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.client.BelsatroWebChromeClient;
import com.belsatro.sdk.util.view.web.client.BelsatroWebViewClient;

/**
 * Shows web content (a url, or an embed code such as an iframe) in a {@link BelsatroWebView}
 * with a {@link BelsatroWebViewClient} (links and web intercepts) and a
 * {@link BelsatroWebChromeClient}, and a loading spinner over it until the page has loaded.
 * <p>
 * The web view is as high as its page by default (content in a list); setWebViewToMaxSize makes
 * it fill this view. Each update loads its content (again, when it is shown already). An embed is
 * wrapped in a page of its own (no margins, media no wider than the view) unless it is a whole
 * HTML document, and loaded with the base url, which gives it its origin. When the system
 * WebView cannot be made, getWebView is null and nothing is shown.
 */
public class BelsatroWebEmbedView extends FrameLayout {

    private static final String TAG = "BelsatroWebEmbedView";

    private static final String EMBED_PAGE_START = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>html,body{margin:0;padding:0;background:transparent;}"
            + "iframe,video,img{max-width:100%;}</style></head><body>";
    private static final String EMBED_PAGE_END = "</body></html>";

    @Nullable
    private BelsatroWebView webView;
    private ProgressBar spinner;
    private BelsatroWebViewClient webViewClient;
    private BelsatroWebChromeClient webChromeClient;
    private boolean spinnerDisabled = false;
    @Nullable
    private String baseUrl;

    public BelsatroWebEmbedView(Context context) {
        super(context);
        init();
    }

    public BelsatroWebEmbedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroWebEmbedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        webViewClient = new BelsatroWebViewClient();
        webChromeClient = new BelsatroWebChromeClient(this);
        try {
            webView = new BelsatroWebView(getContext());
        } catch (RuntimeException e) {
            // No system WebView (missing or being updated): the view stays empty.
            QLog.w(e, TAG, "Unable to create the WebView");
        }
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Nullable
    public BelsatroWebView getWebView() {
        return webView;
    }

    public BelsatroWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public BelsatroWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebChromeClient(BelsatroWebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        if (webView != null) webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Shows the content's url, or its embed when it has no url; null content empties the view.
     */
    public void update(@Nullable BelsatroWebContent content) {
        if (content == null) {
            reset();
        } else if (!CTextUtils.isEmpty(content.getUrl())) {
            updateWithUrl(content.getUrl());
        } else {
            updateWithEmbed(content.getEmbed());
        }
    }

    public void updateWithUrl(@Nullable String url) {
        if (webView == null) return;
        if (CTextUtils.isEmpty(url)) {
            reset();
            return;
        }
        showSpinner();
        webView.loadUrl(url);
    }

    public void updateWithEmbed(@Nullable String embed) {
        if (webView == null) return;
        if (CTextUtils.isEmpty(embed)) {
            reset();
            return;
        }
        showSpinner();
        String page = embed.toLowerCase(java.util.Locale.ROOT).contains("<html") ? embed : EMBED_PAGE_START + embed + EMBED_PAGE_END;
        webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null);
    }

    /**
     * Origin given to embeds loaded after this (e.g. "https://www.youtube.com"); null for none.
     */
    public void setBaseUrl(@Nullable String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Adds the CSS rules to the page shown now.
     */
    public void injectCSS(@Nullable String css) {
        if (webView == null || CTextUtils.isEmpty(css)) return;
        String quoted = css.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        BelsatroUtil.web().evaluateJavascript(webView, "(function(){var s=document.createElement('style');"
                + "s.innerHTML='" + quoted + "';(document.head||document.documentElement).appendChild(s);})();");
    }

    /**
     * True never shows the loading spinner.
     */
    public void disableLoadingSpinner(boolean disable) {
        spinnerDisabled = disable;
        if (disable) spinner.setVisibility(GONE);
    }

    /**
     * The page's loading progress (0 to 100); the spinner goes at 100.
     */
    public void onPageProgress(int progress) {
        if (progress >= 100) spinner.setVisibility(GONE);
    }

    private void showSpinner() {
        if (!spinnerDisabled) spinner.setVisibility(VISIBLE);
    }

    /**
     * The web view fills this view instead of taking its page's height.
     */
    public void setWebViewToMaxSize() {
        if (webView == null) return;
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollingEnabled(boolean enabled) {
        if (webView != null) webView.setScrollingEnabled(enabled);
    }

    public boolean isVideoPlaying() {
        return webView != null && webView.isVideoPlaying();
    }

    /**
     * Empties the view: loading stops and a blank page is shown.
     */
    public void reset() {
        spinner.setVisibility(GONE);
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Applies the style: background colour (transparent when none), padding, margin, and a
     * width / height ratio (scale) that sets the height from the width.
     */
    public void applyStyle(@Nullable BelsatroStyle style) {
        setBackgroundColor(BelsatroUtil.style(style).getBackgroundColor(Color.TRANSPARENT));
        if (style == null) return;
        BelsatroUtil.view(this).applyPadding(style.getPadding()).applyMargin(style.getMargin());
        if (style.getScale() > 0) BelsatroUtil.view(this).setupViewHeight(style.getScale());
    }
}
