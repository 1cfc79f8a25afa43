/*
 * Shows one article in a fragment with pull-to-refresh. onLayoutCreated resolves the article id
 * from the arguments and saved state, wires the view's loading, data and error callbacks, and
 * starts the fetch. Those callbacks and the refresh listener share the loading flag, which keeps
 * refreshes from overlapping. Side padding centres the content on wide windows, and it is
 * recomputed on configuration change and in updateContent.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroArticleFragment extends BelsatroContentFragment {

    /**
     * Taken from the arguments, then replaced by a non-empty saved-state value.
     */
    public String articleId;

    /**
     * Set when loading starts or a refresh fetches, and cleared by both the data and the error
     * callback.
     */
    public boolean loading;

    public SwipeRefreshLayout swipeRefresh;
    public BelsatroArticleView articleView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_custom_content_fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Guards calls that arrive before onLayoutCreated has found the article view.
        if (articleView == null)
            return;

        Context context = articleView.getContext();
        // Pad the content when the window is wider than the optimal content width
        int contentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);

        if (windowWidth <= contentWidth) {
            articleView.setRecyclerPadding(0, 0, 0, 0);
        } else {
            // With a window 1200 wide and a content width of 800, the padding is (1200 - 800) / 2
            // = 200 per side. With 820 and 800 it would be 10, so the 16dp minimum is used
            // instead.
            int padding = Math.max((windowWidth - contentWidth) / 2, BelsatroUtil.view().dpToPx(16));
            articleView.setRecyclerPadding(padding, 0, padding, 0);
        }

    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.articleId = bundle.getString("intent_article_key");
        }

        // A restored non-empty id wins over the one from the arguments.
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString("intent_article_key");
            if(!TextUtils.isEmpty(id))
                this.articleId = id;
        }

        // Tracks the article as an "open"/"close" event keyed by article id, tied to this
        // fragment's lifecycle.
        BelsatroAnalytic.event("article")
                .setAction("open", "close")
                .addData("key", articleId)
                .startObservingLifecycle(this);

        View fragmentRoot = findViewById(R.id.belsatro_custom_content_fragment_root);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.content_swipe_refresh);
        articleView = (BelsatroArticleView) findViewById(R.id.article_fragment_article_view);
        articleView.setThumbnails(false);
        articleView.setAltBackground(fragmentRoot);

        BelsatroUtil.color().setupSwipeColors(swipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        ViewCompat.setNestedScrollingEnabled(articleView, false);

        // The loading phase starts before update, and all listeners are registered before update
        // so the first result reaches them.
        startLoadingPhase();
        articleView.setOnLoadingStart(() -> loading = true)
                .setOnErrorListener(errorListener)
                .setOnDataListener(dataListener)
                .update(articleId);

    }

    /**
     * Switches to content, stops the refresh spinner and clears loading. It then sets up sharing
     * only when an activity is attached and data is non-null.
     */
    public final BelsatroSdkHelper.OnDataListener dataListener = (BelsatroSdkHelper.OnDataListener<BelsatroArticleData>) data -> {
        startContentPhase();
        updateContent();
        loading = false;
        swipeRefresh.setRefreshing(false);
        BelsatroBaseActivity activity = getBaseActivity();
        if(activity != null && data != null) {
            BelsatroUtil.share().getShare(data, shareData -> setupShareForBaseActivity(activity, shareData));
        }
    };

    public final BelsatroSdkHelper.OnErrorListener errorListener = (error, report) -> {
        loading = false;
        // Clears the article view before the error is shown.
        articleView.update((BelsatroArticleData) null);
        swipeRefresh.setRefreshing(false);
        showError(error);
        startContentPhase();
    };

    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        if (!loading) { // Only allow swipe down if not already loading
            loading = true;
            // loading is set before the fetch, so a second swipe during this fetch only resets the
            // spinner.
            articleView.fetchArticle();
        } else {
            // We must reset swipe down if currently loading
            swipeRefresh.setRefreshing(false);
        }
    };

    @Override
    public final void setupShare(BelsatroBaseActivity activity, BelsatroNavigationData navi) {
        // A resource flag turns sharing off, in which case only a debug line is logged.
        if (!BelsatroSettings.getBoolean(R.bool.belsatro_article_share_enabled)) {
            logDebug("Article share disabled");
        } else {
            super.setupShare(activity, navi);
        }
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {

        // Applies the same window-width padding as onConfigurationChanged.
        if (articleView == null)
            return;

        Context context = articleView.getContext();
        // Pad the content when the window is wider than the optimal content width
        int contentWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);

        if (windowWidth <= contentWidth) {
            articleView.setRecyclerPadding(0, 0, 0, 0);
        } else {
            int padding = Math.max((windowWidth - contentWidth) / 2, BelsatroUtil.view().dpToPx(16));
            articleView.setRecyclerPadding(padding, 0, padding, 0);
        }

    }

}
