/*
 * Shows a feed of articles in a RecyclerView and keeps it in step with the SDK's feed data. A load
 * through BelsatroSDK.getFeed ends in setFeed, which rebuilds the adapter in this order: feed
 * header, optional navigation strip or SUP header, articles, footer and ad rows. Scrolling to the
 * end calls loadNextPage while nextPageKey is set, and addFeedPage appends each page and puts the
 * header, footer and ads back in place. Asynchronous callbacks compare the key they captured with
 * the current feedKey, so results for a feed that is no longer shown are dropped. applyStyle
 * combines the feed style with extraSidePadding, which is recomputed from the window width on
 * creation and on configuration change.
 */
package com.belsatro.sdk.activity.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.feed.BelsatroFeedAdapter;
import com.belsatro.sdk.activity.navigation.InnerNavigationFragment;
import com.belsatro.sdk.activity.sup.SUPFeedPostVH;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.FeedFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.OnNavigationDataListener;

import io.realm.RealmList;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BelsatroFeedFragment extends BelsatroContentFragment implements
        OnBackListener {

    /**
     * Not read anywhere in this class.
     */
    public static final int topIndex = 0;

    //Views
    public RecyclerView recycler;
    public SwipeRefreshLayout swipeRefresh;
    public BelsatroStickyHeaderFrame stickyHeader;
    public ProgressBar spinner;

    //Fragment data
    public BelsatroFeedAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Last data passed to setFeed; loadNextPage reads its Firebase update date to request the next
     * page.
     */
    public BelsatroFeedData feedData;
    /**
     * Detached copy of the SUP data for the current feed, kept so loadSupHeader can re-add the
     * header without reading the database again; cleared when navigation switches feeds.
     */
    public BelsatroSUPData supData;
    public String feedKey;
    /**
     * Key of the next page to request; null or empty stops paging, and loadNextPage sets it to
     * null while a request is in flight.
     */
    public String nextPageKey;
    public BelsatroArticleData header;
    public SUPFeedPostVH supPostHolder;
    public BelsatroArticleData footer;
    public AdData adData;
    public BelsatroStyle style;
    /**
     * Horizontal padding in pixels added on both sides of the recycler when the window is wider
     * than the configured maximum content width.
     */
    public int extraSidePadding = 0;

    /**
     * When true, the next getFeed call uses an update interval of 0 instead of one day;
     * onFeedError sets it and onFeedData clears it.
     */
    public boolean forceRefresh;

    /**
     * Created at most once per fragment instance; clear() keeps it among the adapter headers so
     * switching feeds does not drop it.
     */
    public BelsatroNavigationLayout navigationLayout;
    /**
     * Null means the intent argument decides whether inner navigation is enabled; set to false
     * before handing off to InnerNavigationFragment.
     */
    public Boolean innerNavigationOverride = null;

    /**
     * Held weakly, so this fragment does not keep the listener's owner alive; a collected listener
     * is simply skipped.
     */
    public WeakReference<BelsatroSdkHelper.OnErrorListener> errorListenerRef;

    public BelsatroFeedFragment() {
        super();
        QLog.d("C-FeedFragment", "Constructor");
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_feed_fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages with what 52 whose object equals this fragment's feed key scroll the list back
        // to the top; any other message goes to the superclass.
        if (52 == msg.what) {
            if (null != msg.obj && msg.obj.equals(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))) {
                recycler.smoothScrollToPosition(0);
                return true;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        // The Firebase connection calls updateContent when the feed changes, which reloads the
        // feed through the SDK.
        FeedFirebaseConnection.init(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
                .setOnUpdate(this::updateContent)
                .startConnection(this);
        stickyHeader = (BelsatroStickyHeaderFrame) findViewById(R.id.belsatro_feed_widget_sticky_frame);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.belsatro_feed_widget_swipe_refresh);
        recycler = (RecyclerView) findViewById(R.id.belsatro_feed_widget_recycler);

        // Built once here and reused as a loading row by showLoadSpinner, which adds and removes
        // it as an adapter header.
        spinner = new ProgressBar(getContext());
        int padding = BelsatroUtil.view().dpToPx(16f);
        spinner.setPadding(padding, padding, padding, padding);
        RecyclerView.LayoutParams llp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(100f));
        spinner.setLayoutParams(llp);

        swipeRefresh.setOnRefreshListener(this::refreshFeed);
        adapter = new BelsatroFeedAdapter();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setHasFixedSize(true);
        recycler.setItemViewCacheSize(4);
        recycler.setDrawingCacheEnabled(true);
        recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(scrollListener);
        // The side padding set below calls applyStyle, which resets the recycler padding from the
        // style and extraSidePadding.
        setRecyclerPadding(0, 0, 0, BelsatroUtil.view().dpToPx(16f));

        Context context = getContext();
        if (context != null) {
            int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
            int windowWidth = BelsatroUtil.view().getWindowWidth(context);
            // Centres content on wide windows, for example a 1200px window with an 800px maximum
            // gives (1200 - 800) / 2 = 200px per side, and the extra padding never falls below
            // 16dp once the window is wider than the maximum.
            if (windowWidth <= maxWidth) {
                setExtraSidePadding(0);
            } else {
                setExtraSidePadding(Math.max((windowWidth - maxWidth) / 2, BelsatroUtil.view().dpToPx(16f)));
            }
        }

        // Shows the loading state until setFeed later calls startContentPhase.
        startLoadingPhase();
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Paging starts only when more pages exist, at least one item is listed and the list
            // can no longer scroll forward.
            if (!TextUtils.isEmpty(nextPageKey) && 0 < adapter.getRealItemCount()) {
                if (!canScrollFurther()) {
                    loadNextPage();
                }
            }
        }

    };

    /**
     * Handles taps on the inner navigation strip built in setFeed.
     */
    public final OnNavigationDataListener navigationListener = new OnNavigationDataListener() {

        @Override
        public void onNavigationClick(String blockKey, BelsatroNavigationData navigationData) {
            QLog.d("C-FeedFragment", "onNavigationClick: %s", navigationData.getInternalUrl());

            LinkEngine link = BelsatroUtil.link(navigationData.getInternalUrl());
            String type = link.getType();
            // A feed link reloads this fragment in place and keeps the navigation strip; any other
            // link type opens a content fragment on top of this one.
            if ("feed".equals(type)) {
                clear();
                supData = null;
                supPostHolder = null;
                notifyDataSetChanged();
                scrollToPosition(0);

                BelsatroSDK.getFeed(link.getKey())
                        .setUpdateInterval(forceRefresh ? 0 : TimeUnit.DAYS.toMillis(1))
                        .onData(BelsatroFeedFragment.this::onFeedData)
                        .onError(BelsatroFeedFragment.this::onFeedError)
                        .load();
            } else {
                BelsatroContentFragment fragment = BelsatroContentFragmentAdapter.makeContentFragment(getContext(), type, link.getData());
                addOnTop(fragment, true, false);
            }
        }

        @Override
        public void onHideNavigation(String blockKey) {
        }
    };

    /**
     * Can run again at any time, because it resets margin, padding, background and elevation from
     * the current style and extraSidePadding.
     */
    public final void applyStyle() {
        ViewGroup.LayoutParams lp = swipeRefresh.getLayoutParams();
        if (null == lp) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        swipeRefresh.setLayoutParams(lp);

        if (null != style) {
            BelsatroUtil.view(swipeRefresh).applyMargin(style.getMargin());
        } else {
            BelsatroUtil.view(swipeRefresh).setMargin(0);
        }

        // Style padding is in dp and is converted to pixels before extraSidePadding is added to
        // the left and right sides only.
        BelsatroRectangle padding = null != style ? style.getPadding() : null;
        if (null != padding) {
            recycler.setPadding(BelsatroUtil.view().dpToPx(padding.getLeft()) + extraSidePadding, BelsatroUtil.view().dpToPx(padding.getTop()), BelsatroUtil.view().dpToPx(padding.getRight()) + extraSidePadding, BelsatroUtil.view().dpToPx(padding.getBottom()));
        } else {
            recycler.setPadding(extraSidePadding, 0, extraSidePadding, 0);
        }

        int color = Color.TRANSPARENT;
        String bgColor = null != style ? style.getBgColor() : null;
        if (!TextUtils.isEmpty(bgColor)) {
            color = BelsatroUtil.color().hexToColor(bgColor);
        }
        // A transparent background leaves the spinner colour unchanged; otherwise the spinner gets
        // a colour that contrasts with the background.
        if (color != Color.TRANSPARENT) {
            BelsatroUtil.color().setupSpinnerColor(spinner, BelsatroUtil.color().getContrastColor(color));
        }

        if (layout != null) {
            layout.setBackgroundColor(color);
        }

        adapter.setItemElevation(BelsatroUtil.view().dpToPx(null != style ? style.getElevation() : 0));
    }

    @Override
    public boolean onBackPressed() {
        return popBackStack();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.handleUpClick(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();
        if (context == null) return;
        int maxWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        int windowWidth = BelsatroUtil.view().getWindowWidth(context);
        if (windowWidth <= maxWidth) {
            setExtraSidePadding(0);
        } else {
            setExtraSidePadding(Math.max((windowWidth - maxWidth) / 2, BelsatroUtil.view().dpToPx(16f)));
        }
    }

    @Override
    public final void updateContent(final BelsatroScreenActivity mainActivity, final Bundle data) {
        setStickyHeaderBackgroundOverride(mainActivity.getToolbar().getBackgroundColor());
        BelsatroSDK.getFeed(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
                .setUpdateInterval(forceRefresh ? 0 : TimeUnit.DAYS.toMillis(1))
                .onData(this::onFeedData)
                .onError(this::onFeedError)
                .load();
    }

    public void setStickyHeaderBackgroundOverride(Integer color) {
        stickyHeader.setStickyHeaderBackgroundOverride(color);
    }

    public void setRecyclerPadding(int left, int top, int right, int bottom) {
        recycler.setPadding(left, top, right, bottom);
    }

    /**
     * Stores the padding and reapplies the style at once, so the new value takes effect
     * immediately.
     */
    public void setExtraSidePadding(int extraSidePadding) {
        this.extraSidePadding = extraSidePadding;
        applyStyle();
    }

    public void setOnErrorListener(BelsatroSdkHelper.OnErrorListener errorListener) {
        errorListenerRef = new WeakReference<>(errorListener);
    }

    /**
     * Loads a feed by key; the result is used only if feedKey still equals the requested key when
     * it arrives, otherwise only the refresh indicator is stopped.
     */
    public void setFeed(String feedKey) {
        this.feedKey = feedKey;

        BelsatroSDK.getFeed(feedKey)
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .onData(data -> {
                    if (CTextUtils.isSame(feedKey, BelsatroFeedFragment.this.feedKey)) {
                        setFeed(data);
                    } else {
                        swipeRefresh.setRefreshing(false);
                    }
                })
                .onError((errorCode, message) -> onFeedLoadError(feedKey, errorCode, message))
                .load();
    }

    /**
     * Rebuilds the whole list from the data, or resets every feed field when the data is null.
     */
    public void setFeed(BelsatroFeedData data) {
        feedData = data;
        clear();

        if (null != data) {
            adapter.setDividerHeight(BelsatroUtil.view().dpToPx(data.getDividerHeight()));
            feedKey = data.getKey();
            adData = data.getAd();

            BelsatroStyle style = data.getStyle();
            this.style = style;

            BelsatroArticleData header = data.getHeader();
            this.header = header;
            if (null != header) {
                // The header is added at index 0 with item type 1; addFeedPage moves it back to
                // the top after each page.
                adapter.add(0, header.getKey(), header, 1);
            }

            InnerNavigationData innerNavigationData = data.getInnerNavigation();
            boolean innerNavigationEnabled;
            if (null != innerNavigationOverride) {
                innerNavigationEnabled = innerNavigationOverride;
            } else {
                Bundle args = getArguments();
                innerNavigationEnabled = null != args && args.getBoolean("intent_inner_navigation_enabled", true);
            }

            Context context = getContext();
            if (innerNavigationEnabled && null == navigationLayout && null != innerNavigationData && null != context) {
                String location = innerNavigationData.getLocation();
                // Top or bottom navigation cannot be shown inside this list, so this fragment
                // replaces itself with InnerNavigationFragment, passing the navigation data as
                // JSON. The early return skips loadSupHeader and startContentPhase.
                if ("top".equals(location) || "bottom".equals(location)) {
                    // Disables inner navigation for any later setFeed call on this instance, so it
                    // does not hand off again.
                    innerNavigationOverride = false;
                    Bundle bundle = new Bundle(getArguments());
                    String json = BelsatroRealm.getGsonParser().toJson(innerNavigationData);
                    bundle.putString("intent_inner_navi_data", json);
                    bundle.putString("intent_belsatro_key", feedKey);
                    if (null != style && null != style.getBgColor()) {
                        bundle.putString("inner_bg_color", style.getBgColor());
                    }
                    Fragment fragment = new InnerNavigationFragment();
                    fragment.setArguments(bundle);
                    replaceSelf(fragment);
                    return;
                } else {
                    navigationLayout = new BelsatroNavigationLayout(context);
                    navigationLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    navigationLayout.setOrientation(LinearLayout.HORIZONTAL);
                    navigationLayout.setItemSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    // The highlight padding is twice the item padding taken from the margin_half
                    // dimension.
                    int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
                    navigationLayout.setItemPadding(padding, padding, padding, padding);
                    navigationLayout.setHighlightPadding(padding * 2);
                    navigationLayout.setNavigationBlock(innerNavigationData.getNavigationBlock());
                    navigationLayout.setOnNavigationDataListener(navigationListener);
                    navigationLayout.setSelectedNavigationByKey(feedKey);

                    adapter.setHasStickyHeaders(innerNavigationData.isSticky());
                    stickyHeader.setEnabled(innerNavigationData.isSticky());

                    if (null != navigationLayout && null == navigationLayout.getParent()) {
                        // Inserted after the feed header when one exists, otherwise at index 0;
                        // the parent check stops the same view from being attached twice.
                        adapter.addHeader(null == header ? 0 : 1, navigationLayout);
                    }
                }
            }

            applyStyle();

            BelsatroArticleData footer = data.getFooter();
            this.footer = footer;
            if (null != footer) {
                // The footer goes at the current end of the list with item type 2 and is moved
                // back to the end after each page.
                adapter.add(adapter.getRealItemCount(), footer.getKey(), footer, 2);
            }

            addFeedPage(data.getPage());
        } else {
            adapter.setDividerHeight(-1);
            feedKey = null;
            adData = null;
            nextPageKey = null;
            header = null;
            footer = null;
            style = null;

            applyStyle();
            notifyDataSetChanged();
        }

        // Runs for both loaded and null data, so a cached SUP header reappears after the list is
        // cleared.
        loadSupHeader();

        startContentPhase();
    }

    /**
     * Uses the cached supData if present; otherwise reads the SUP data for feedKey on a background
     * transaction, copies it out of Realm and adds the header once the transaction ends.
     */
    public final void loadSupHeader() {
        if (null != supData) {
            addSupHeader(false);
            return;
        }
        BelsatroRealmHelper.read((realm) -> {
            BelsatroSUPData supForFeed = BelsatroSUPData.getSupForFeed(realm, feedKey);
            if (null != supForFeed) {
                supData = realm.copyFromRealm(supForFeed);
            }
        }).onAfterTransaction(this::addSupHeader).runTransactionAsync();
    }

    /**
     * The view holder is created once and reused, so a header added again after a clear shows the
     * same view.
     */
    public final void addSupHeader(boolean addScrollToTop) {
        Context context = getContext();
        if (null != supData && null != context) {
            if (null == supPostHolder) {
                supPostHolder = SUPFeedPostVH.create(context, supData.getKey());
            }
            adapter.addHeader(supPostHolder.itemView);
        }
    }

    public void scrollToPosition(int position) {
        recycler.scrollToPosition(position);
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends one page of articles, then puts the header first, the footer last and the ad rows
     * back in place.
     */
    public void addFeedPage(BelsatroFeedPageData pageData) {
        if (null != pageData) {
            nextPageKey = pageData.getNextPageKey();
            RealmList<BelsatroArticleData> content = pageData.getContent();
            for (BelsatroArticleData contentData : content) {
                addArticle(contentData);
            }
        }

        // Move header back to the top
        if (null != header) {
            removeContent(header);
            adapter.add(0, header.getKey(), header, 1);
        }

        // Move footer back to the bottom
        if (null != footer) {
            removeContent(footer);
            adapter.add(adapter.getRealItemCount(), footer.getKey(), footer, 2);
        }

        //Remove all old ads
        AdData adData = this.adData;
        // Ad rows use item type 4; after a removal the index is decreased so the row that moved
        // into position i is checked as well.
        for (int i = 0; i < adapter.getRealItemCount(); i++) {
            if (4 == adapter.getItemViewType(i)) {
                adapter.removePosition(i);
                i--;
            }
        }
        if (null != adData) {
            adapter.setAdData(adData);
            int adReservedPosition = adapter.getRealItemCount();
            RealmList<Integer> positions = adData.getPositions();
            int offset = 0;
            // Custom positions are shifted by the number of ads already inserted. For example
            // positions [2, 5] over 8 rows put ads at 2 and then 6, and a position at or beyond
            // the current count is skipped without increasing the offset.
            if (null != positions && !positions.isEmpty()) {
                //Add to custom positions
                for (int k = 0; k < positions.size(); k++) {
                    Integer value = positions.get(k);
                    if (null != value && value + offset < adapter.getRealItemCount()) {
                        adapter.add(value + offset, String.valueOf(adData.hashCode() + k), null, 4);
                        offset++;
                    }
                }
            } else if (0 < adData.getFrequency()) {
                //Add with constant frequency
                for (int j = 0; j < adReservedPosition / adData.getFrequency(); j++) {
                    int position = (j + 1) * adData.getFrequency() + j;
                    QLog.d("C-FeedFragment", "add AD to position: %s", position);
                    adapter.add(position, String.valueOf(adData.hashCode() + j), null, 4);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Adds the article with item type 0, keyed by its article key, which removeContent also uses.
     */
    public void addArticle(BelsatroArticleData data) {
        adapter.add(data.getKey(), data, 0);
    }

    public void removeContent(BelsatroArticleData data) {
        removeContent(data.getKey());
    }

    public void removeContent(String key) {
        adapter.remove(key);
    }

    public void removeHeader(View view) {
        adapter.removeHeader(view);
    }

    public void addHeader(int index, View view) {
        adapter.addHeader(index, view);
    }

    /**
     * Clears the header reference, the sticky header, every adapter header except the navigation
     * strip and all adapter items.
     */
    public void clear() {
        header = null;
        stickyHeader.clear();

        if (null != navigationLayout) {
            // Copies the key set first, because removing headers while iterating the adapter's own
            // set would change it mid-loop.
            Set<String> keys = new HashSet<>(adapter.getHeaderKeySet());
            for (String keyString : keys) {
                View headerView = adapter.getHeader(keyString);
                if (!navigationLayout.equals(headerView)) {
                    adapter.removeHeader(headerView);
                }
            }
        } else {
            adapter.clearHeaders();
        }

        adapter.clear();
    }

    /**
     * A user pull-to-refresh: an update interval of 0 asks for fresh data, and the result is
     * applied only if the feed key has not changed since the request.
     */
    public final void refreshFeed() {
        final String key = feedKey;
        BelsatroSDK.getFeed(key)
                .setUpdateInterval(0)
                .onData(data -> {
                    if (CTextUtils.isSame(key, feedKey) && null != data) {
                        onFeedData(data);
                    } else {
                        swipeRefresh.setRefreshing(false);
                    }
                })
                .onError(this::notifyErrorListener)
                .load();
    }

    /**
     * Stops the refresh indicator and shows the error before passing it to the listener, if the
     * listener still exists.
     */
    public final void notifyErrorListener(int code, String message) {
        swipeRefresh.setRefreshing(false);
        showError(code);
        BelsatroSdkHelper.OnErrorListener errorListener = null == errorListenerRef ? null : errorListenerRef.get();
        if (null != errorListener) {
            errorListener.onError(code, message);
        }
    }

    /**
     * Clears the list, and the next reload bypasses the one-day update interval.
     */
    public final void onFeedError(int code, String message) {
        forceRefresh = true;
        setFeed((BelsatroFeedData) null);
        showError(code);
    }

    /**
     * Errors for a feed that is no longer current only stop the refresh indicator; errors for the
     * current feed clear the list and go to the listener.
     */
    public final void onFeedLoadError(String key, int code, String message) {
        if (CTextUtils.isSame(key, feedKey)) {
            setFeed((BelsatroFeedData) null);
            BelsatroSdkHelper.OnErrorListener errorListener = null == errorListenerRef ? null : errorListenerRef.get();
            if (null != errorListener) {
                errorListener.onError(code, message);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Applies new feed data, copies its UTM analytics if present and starts an open and close
     * analytics event tied to this fragment's lifecycle.
     */
    public final void onFeedData(BelsatroFeedData data) {
        logDebug("onData() feed: %s", null != data);
        swipeRefresh.setRefreshing(false);
        setFeed(data);
        forceRefresh = false;

        if (null != feedData) {
            BelsatroAnalyticsData analytics = feedData.getAnalytics();
            if (null != analytics) {
                setUTM(analytics.getUtm());
            }
        }
        BelsatroAnalytic.event("feed")
                .setAction("open", "close")
                .addData("key", getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
                .startObservingLifecycle(this);
    }

    /**
     * Takes nextPageKey and sets the field to null before requesting, so further scroll events do
     * not start a second request for the same page. addFeedPage stores the following key when the
     * page arrives.
     */
    public final void loadNextPage() {
        String nextPageKey = this.nextPageKey;
        if (null == nextPageKey) return;
        this.nextPageKey = null;

        Date updateDate = null;
        BelsatroFeedData feedData = this.feedData;
        if (null != feedData) {
            updateDate = feedData.getFirebaseDataUpdate();
        }

        final String feedKey = this.feedKey;
        BelsatroSDK.getFeedPage(feedKey, nextPageKey, updateDate)
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .onLoadingStarted(() -> {
                    showLoadSpinner(true);
                    notifyDataSetChanged();
                })
                .onData(data -> {
                    showLoadSpinner(false);
                    if (CTextUtils.isSame(feedKey, this.feedKey)) {
                        addFeedPage(data);
                    } else {
                        notifyDataSetChanged();
                    }
                })
                .onError((code, message) -> {
                    showLoadSpinner(false);
                    notifyDataSetChanged();
                })
                .load();
    }

    /**
     * Returns whether the feed can still scroll forward in its layout direction.
     */
    public final boolean canScrollFurther() {
        if (null != layoutManager && null != recycler) {
            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                return recycler.canScrollVertically(1);
            }
            if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                return recycler.canScrollHorizontally(1);
            }
        }
        // With no layout manager or recycler this reports that scrolling is still possible, so no
        // page load is triggered.
        return true;
    }

    /**
     * Shows loading spinner to bottom of feed
     *
     * @param show show/hide
     */
    public void showLoadSpinner(boolean show) {
        // Removing first means repeated calls never attach the spinner twice; when shown, it is
        // placed at the current real item count and scrolled into view.
        removeHeader(spinner);
        if (show) {
            int added = adapter.getRealItemCount();
            addHeader(added, spinner);
            spinner.setVisibility(View.VISIBLE);
            adapter.notifyItemInserted(added);
            recycler.smoothScrollToPosition(added);
        }
    }
}
