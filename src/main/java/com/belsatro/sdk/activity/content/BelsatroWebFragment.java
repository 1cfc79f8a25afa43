/*
 * Hosts a web page or a raw embed with an optional controls bar (back, forward, refresh, open in
 * browser) and a horizontal progress bar. onLayoutCreated binds the views and installs the
 * fragment's WebViewClient and WebChromeClient. updateContent then applies the controls JSON and
 * loads either a URL or an embed. The view client logs an analytics event and refreshes the back
 * and forward buttons on every page start and finish, and the chrome client feeds load progress
 * into the animated bar. The back key walks the web history while the fragment is on top, and
 * onDestroyView blanks and destroys the WebView.
 */
package com.belsatro.sdk.activity.content;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebControls;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;
import com.belsatro.sdk.util.view.web.client.BelsatroWebChromeClient;
import com.belsatro.sdk.util.view.web.client.BelsatroWebViewClient;
import com.google.gson.Gson;

public class BelsatroWebFragment extends BelsatroContentFragment implements OnBackListener {

    public final String TAG = "BelsatroWebFragment";

    /**
     * A WebView reports progress from 0 to 100; reaching this value schedules the bar to hide.
     */
    private static final int MAX_PROGRESS = 100;

    protected BelsatroWebEmbedView webEmbedView;
    private WebView webView;
    private ProgressBar progressBar;
    private ViewGroup controlsBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private Button openInBrowserButton;

    /**
     * Kept so each progress update can cancel the animation still running from the previous one.
     */
    private ObjectAnimator progressBarAnimator;

    /**
     * Lets the inner client reach the private log method.
     */
    static void logNavigation(BelsatroWebFragment fragment, String url) {
        fragment.log(url);
    }

    /**
     * Returns null here and is overridable; the result is passed to every WebViewFragmentClient
     * when it is constructed.
     */
    public BelsatroWebViewClient.BelsatroUriHandler getUriHandler() {
        return null;
    }

    /**
     * Keeps links inside this WebView and turns off forced fullscreen and autoplay. It is built by
     * getWebViewClient during onLayoutCreated, after the fragment's views exist.
     */
    public class WebViewFragmentClient extends BelsatroWebViewClient {

        public WebViewFragmentClient() {
            super();

            setOpenLinksInBrowser(false);
            setUriHandler(BelsatroWebFragment.this.getUriHandler());
            setForceFullscreen(false);
            setAutoPlay(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            BelsatroWebFragment.this.d("onPageStarted: %s", url);

            logNavigation(BelsatroWebFragment.this, url);

            checkNavigationState();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            BelsatroWebFragment.this.i("onPageFinished: %s", url);

            // A nonzero webHostError is logged once and reset to 0, so the next page load does not
            // report it again.
            if (webHostError != 0) {
                BelsatroWebFragment.this.w("Error onPageFinished url[%s] errorCode[%s]", url, webHostError);
                webHostError = 0;
            }

            checkNavigationState();
        }
    }

    /**
     * A null webView counts as having no history. Enabled buttons turn black and become clickable,
     * and disabled ones turn light gray. The buttons must already be bound, so this works only
     * after onLayoutCreated.
     */
    public void checkNavigationState() {
        if (webView != null && webView.canGoBack()) {
            backButton.setColorFilter(Color.BLACK);
            backButton.setClickable(true);
        } else {
            backButton.setClickable(false);
            backButton.setColorFilter(Color.LTGRAY);
        }

        if (webView != null && webView.canGoForward()) {
            forwardButton.setColorFilter(Color.BLACK);
            forwardButton.setClickable(true);
        } else {
            forwardButton.setClickable(false);
            forwardButton.setColorFilter(Color.LTGRAY);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_web_fragment;
    }

    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        progressBar = findViewById(R.id.web_fragment_horizontal_progress_bar);

        webEmbedView = findViewById(R.id.web_fragment_web_embed_view);
        // Loading is shown by the horizontal progress bar driven from updateProgress, not by the
        // embed view's spinner.
        webEmbedView.disableLoadingSpinner(true);

        webView = webEmbedView.getWebView();

        controlsBar = findViewById(R.id.web_fragment_controls_bar);
        backButton = findViewById(R.id.web_fragment_back_button);
        forwardButton = findViewById(R.id.web_fragment_forward_button);
        refreshButton = findViewById(R.id.web_fragment_refresh_button);
        openInBrowserButton = findViewById(R.id.web_fragment_open_in_browser_button);

        webEmbedView.setWebViewToMaxSize();
        webEmbedView.setScrollingEnabled(true);

        backButton.setOnClickListener(v -> goBack());
        forwardButton.setOnClickListener(v -> goForward());
        refreshButton.setOnClickListener(v -> refreshPage());
        openInBrowserButton.setOnClickListener(v -> {
            if (webView != null) {
                openInBrowser(webView.getUrl());
            }
        });

        // The clients are installed only when the embed view supplies a WebView, and every other
        // use of webView checks for null too.
        if (webView != null) {
            webView.setWebViewClient(getWebViewClient());
            webView.setWebChromeClient(getWebChromeClient());
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }

        openAnalytics();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (isFragmentOnTop) {
            // Message 52 is handled only while this fragment is on top. Going back by the current
            // index lands on the first entry: at index 3 the call is goBackOrForward(-3), which
            // reaches index 0.
            switch (message.what) {
                // navigation selected again: go back to the first page
                case 52: {
                    i("Web fragment navigation selected reset");
                    if (webView != null && webView.canGoBack()) {
                        webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
                    } else {
                        updateContent();
                    }
                    return true;
                }
            }
        }
        return super.handleMessage(message);
    }

    public void reloadPage() {
        d("reload web view");

        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle args) {
        String url = args.getString("intent_url");
        if(TextUtils.isEmpty(url)){
            String internalUrl = args.getString("intent_internal_url");
            if(!TextUtils.isEmpty(internalUrl)){
                url = Uri.parse(internalUrl).getQueryParameter("url");
            }
        }

        String webEmbed = args.getString("intent_web_embed");
        String webControls = args.getString("intent_web_controls");
        // The controls are applied before loading starts, from the same arguments.
        setControl(webControls);
        openWeb(url, webEmbed);
    }

    public void openWeb(final String url, final String embed) {
        // A non-empty URL takes precedence, and the embed string is used only when the URL is null
        // or empty.
        if (!TextUtils.isEmpty(url)) {
            d("openWeb: %s", url);
            webEmbedView.updateWithUrl(url);
        } else {
            d("openWeb embed: %s", embed);
            webEmbedView.updateWithEmbed(embed);
        }
    }

    private void openInBrowser(String url) {
        BelsatroUtil.web().openInBrowser(url);
    }

    private void setControl(String json) {
        // Null JSON leaves the bar as it already is. A parse failure is logged, and the bar is
        // also left unchanged.
        if (json == null) {
            return;
        }

        // Only fields marked with @Expose are read from the JSON.
        Gson gson = BelsatroRealm.getGsonParserBuilder().excludeFieldsWithoutExposeAnnotation().create();
        try {
            updateControlsBar(gson.fromJson(json, BelsatroWebControls.class));

        } catch (Exception e) {
            QLog.w(e, TAG, "Unable to parse Web Controls Data: %s", json);
        }
    }

    public void updateControlsBar(BelsatroWebControls controls) {
        // A null controls object, or one with every flag off, hides the whole bar. Otherwise each
        // button's visibility follows its own flag.
        if (controls == null || isAllControlsAreDeactivated(controls)) {
            controlsBar.setVisibility(View.GONE);
            return;
        }

        controlsBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(controls.isRefresh() ? View.VISIBLE : View.GONE);
        backButton.setVisibility(controls.isBack() ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(controls.isForward() ? View.VISIBLE : View.GONE);
        openInBrowserButton.setVisibility(controls.isOpenInBrowser() ? View.VISIBLE : View.GONE);
    }

    private boolean isAllControlsAreDeactivated(BelsatroWebControls c) {
        // True only when all four flags are false.
        return c != null && !c.isRefresh() && !c.isBack() && !c.isForward() && !c.isOpenInBrowser();
    }

    public WebViewClient getWebViewClient() {
        return new WebViewFragmentClient();
    }

    public WebChromeClient getWebChromeClient() {
        return new BelsatroWebChromeClient(webEmbedView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                BelsatroWebFragment.this.d("progress [%s]: %d", view.getUrl(), newProgress);
                BelsatroWebFragment.this.updateProgress(newProgress);
            }
        };
    }

    /**
     * The bar only animates forward: at 40 with a new value of 70 it runs 40→70 over 300 ms, while
     * a smaller value just cancels any running animation. At 100 any pending hide is removed
     * before a new one is posted, so only one hide runs, 300 ms later.
     */
    public void updateProgress(int newProgress) {
        progressBar.setVisibility(View.VISIBLE);

        if (progressBarAnimator != null) {
            progressBarAnimator.cancel();
        }

        final int progress = progressBar.getProgress();
        if (progress < newProgress) {
            progressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, newProgress);
            progressBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressBarAnimator.setDuration(300);
            progressBarAnimator.start();
        }

        if (newProgress == MAX_PROGRESS) {
            progressBar.removeCallbacks(hideProgressBar);
            progressBar.postDelayed(hideProgressBar, 300);
        }
    }

    /**
     * Resetting the bar to 0 lets the next load animate from the start.
     */
    private final Runnable hideProgressBar = () -> {
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    };

    /**
     * Returns whether a history step was taken; onBackPressed passes this result on.
     */
    private boolean goBack() {
        d("Trying to go back!");
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            checkNavigationState();
            return true;
        }

        return false;
    }

    private void goForward() {
        d("Trying to go forward!");
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            checkNavigationState();
        }
    }

    private void refreshPage() {
        d("Refreshing page!");
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public boolean onBackPressed() {
        // When another fragment is on top, the back key is left unconsumed here.
        if (!isFragmentOnTop) {
            return false;
        }

        return goBack();
    }

    @Override
    public void onDestroyView() {
        // Loads a blank page before destroy, and does both before the superclass tears down the
        // view.
        if(webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onUpClick() {
        // The up action closes the whole activity rather than stepping back in the web history.
        closeActivity();
        return true;
    }

    /*
        Web Analytics .
     */

    private void log(String url) {
        // Called from each page start, so every navigation, redirects included, logs its own "web"
        // open event carrying the URL.
        BelsatroAnalytic.event("web")
                .setAction("open")
                .addData("url", url)
                .log();
    }

    private void openAnalytics() {
        // Ties a "web" event with open and close actions to this fragment's lifecycle.
        BelsatroAnalytic.event("web").setAction("open", "close").startObservingLifecycle(this);
    }

    /**
     * Null until onLayoutCreated runs, or when the embed view supplies no WebView.
     */
    public WebView getWebView() {
        return webView;
    }
}
