/*
 * Shows one article either as a compact thumbnail, built by a StackVH into an inflated linear
 * layout, or as full content in a vertical RecyclerView; both modes share one adapter.
 * update(String) stores the key and loads through BelsatroSDK, and every result or error comes
 * back through update(BelsatroArticleData), which sets click handling, applies the style, picks
 * the field list and redraws. In content mode, an article without content triggers a forced fetch,
 * and a Firebase connection reloads the article when it changes remotely. The fields articleKey,
 * isLoadingStarted and isContentFetchDone tie these asynchronous callbacks together.
 */
package com.belsatro.sdk.util.view.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.BelsatroSdkHelper;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.activity.content.article.BelsatroArticleLayoutManager;
import com.belsatro.sdk.activity.content.article.StackVH;
import com.belsatro.sdk.activity.content.popup.ObjectDefaults;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.BelsatroLinearLayout;

import io.realm.RealmList;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class BelsatroArticleView extends BelsatroLifecycleFrameLayout {

    /**
     * Eight hours, which is 28,800,000 ms, passed as the SDK update interval for ordinary loads
     * and Firebase-triggered reloads; fetchArticle passes 0 instead.
     */
    private final long UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(8);
    private BelsatroSdkHelper.OnDataListener<BelsatroArticleData> onDataListener;
    private BelsatroSdkHelper.OnErrorListener onErrorListener;
    /**
     * Reset at the start of every load and set only when the SDK reports that loading actually
     * began, so onData can tell a real fetch from a plain delivery.
     */
    private boolean isLoadingStarted;
    private BelsatroSdkHelper.OnLoadingStarted onLoadStartListener;

    private String articleKey;
    private RecyclerView recyclerView;
    private View background;
    /**
     * Null until init runs; isThumbnails treats null as true, and the null state makes the first
     * setThumbnails call always inflate a layout.
     */
    private Boolean thumbnails = null;
    /**
     * Remembered so setAltBackground can reapply the last style colour to a newly attached
     * background view.
     */
    private Integer backgroundColor = null;
    private BelsatroArticleAdapter adapter;
    private BelsatroLinearLayout thumbnailLinearLayout;
    private ArticleFirebaseConnection firebaseConnection = null;
    @Nullable
    private BelsatroResultListener<BelsatroArticleData> listener;
    /**
     * Cleared whenever the article key changes; once a real fetch has delivered, an article with
     * empty content is accepted as loaded instead of triggering another fetch.
     */
    private boolean isContentFetchDone = false;
    /**
     * Built lazily by updateThumbnail and dropped when switching to content mode.
     */
    private StackVH rootStackViewHolder;

    private void init() {
        // Because thumbnails is still null here, this call counts as a change and inflates the
        // thumbnail layout.
        setThumbnails(true);
        setClipToPadding(false);
        setClipChildren(false);
        setFocusable(true);
        setClickable(true);
        // Lets the frame's own drawing run even though it is a ViewGroup.
        setWillNotDraw(false);
    }

    /**
     * A null style still runs: padding is applied as null, gravity comes from getGravity(null),
     * elevation becomes 0, and the background colour and image are left unchanged.
     */
    private void applyStyle(BelsatroStyle style) {

        BelsatroRectangle padding = style != null ? style.getPadding() : null;
        String hexColor = style != null ? style.getBgColor() : null;

        if (hexColor != null) {
            // Stored before use, then routed through the overridden setBackgroundColor so it can
            // land on an alternate background view.
            backgroundColor = HexColors.parseHexColor(hexColor);
            setBackgroundColor(backgroundColor);
        }

        if (style != null && style.getBgGradient() != null) {
            setGradientBackground(style);
        }

        // Elevation is given in dp and converted to pixels; only the RecyclerView receives it.
        int elevation = BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0);

        if (thumbnailLinearLayout != null) {
            BelsatroUtil.view(thumbnailLinearLayout).applyPadding(padding);

            // hasOnClickListeners is overridden to check the thumbnail layout, and update calls
            // setupClick before applyStyle, so the ripple follows the listener just set.
            if (hasOnClickListeners()) {
                thumbnailLinearLayout.setClickable(true);
                BelsatroUtil.view(thumbnailLinearLayout).setupRippleForeground(style);
            } else {
                thumbnailLinearLayout.setClickable(false);
            }

            // The cast holds because the layout was inflated with this FrameLayout as its parent.
            FrameLayout.LayoutParams llParams = (FrameLayout.LayoutParams) thumbnailLinearLayout.getLayoutParams();
            llParams.gravity = BelsatroUtil.view().getGravity(style);
            thumbnailLinearLayout.setLayoutParams(llParams);
        }

        if (recyclerView != null) {
            FrameLayout.LayoutParams rvParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
            rvParams.gravity = BelsatroUtil.view().getGravity(style);
            recyclerView.setLayoutParams(rvParams);

            ViewCompat.setElevation(recyclerView, elevation);
        }

        if (style != null && style.getAccessibility() != null) {
            BelsatroAccessibilityData accessibilityData = style.getAccessibility();
            BelsatroUtil.view(this).applyAccessibility(accessibilityData, null);
        }

        // A background image is only loaded in thumbnail mode.
        if (isThumbnails() && thumbnailLinearLayout != null) {
            setBackgroundImage(style != null ? style.getBgImage() : null);
        }
    }

    private void setGradientBackground(BelsatroStyle style) {
        if (background != null) {
            BelsatroUtil.view(background).setBackgroundGradient(style);
        }
    }

    public BelsatroArticleView(Context context) {
        super(context);
        // In the layout editor preview no adapter is created and nothing is inflated.
        if (isInEditMode())
            return;
        adapter = new BelsatroArticleAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        adapter = new BelsatroArticleAdapter();
        init();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode())
            return;
        adapter = new BelsatroArticleAdapter();
        init();
    }

    public boolean isThumbnails() {
        return thumbnails == null || thumbnails;
    }

    public void setThumbnails(boolean val) {
        // Example: with thumbnails already true, setThumbnails(true) gives changed false and
        // leaves the views alone; setThumbnails(false) rebuilds them.
        boolean changed = thumbnails == null || val != thumbnails;
        thumbnails = val;

        if (changed) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The previous mode's layout is discarded before the new one is inflated.
            removeAllViews();
            if (thumbnails) {
                if (recyclerView != null) {
                    // Detaches the old RecyclerView from the shared adapter and layout manager
                    // before dropping it.
                    recyclerView.setAdapter(null);
                    recyclerView.setLayoutManager(null);
                    recyclerView = null;
                }
                // Inflated with attachToRoot true, so the returned view is this frame and the
                // lookup finds the child inside it.
                View c = inflater.inflate(R.layout.belsatro_article_thumbnail, this, true);
                thumbnailLinearLayout = c.findViewById(R.id.article_thumbnail_layout);
            } else {
                if (thumbnailLinearLayout != null) thumbnailLinearLayout = null;
                if (rootStackViewHolder != null) rootStackViewHolder = null;

                View c = inflater.inflate(R.layout.belsatro_article_content_layout, this, true);
                recyclerView = c.findViewById(R.id.belsatro_article_content_recycler);
                recyclerView.setHasFixedSize(true);

                recyclerView.setLayoutManager(new BelsatroArticleLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                // Turning off change animations keeps notifyDataSetChanged refreshes from
                // cross-fading items.
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }

                // The same adapter instance is reused across mode switches, so it still holds
                // whatever fields were last loaded.
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public BelsatroArticleView setOnDataListener(BelsatroSdkHelper.OnDataListener<BelsatroArticleData> listener) {
        onDataListener = listener;
        return this;
    }

    public BelsatroArticleView setOnErrorListener(BelsatroSdkHelper.OnErrorListener listener) {
        onErrorListener = listener;
        return this;
    }

    public BelsatroArticleView setOnLoadingStart(BelsatroSdkHelper.OnLoadingStarted listener) {
        onLoadStartListener = listener;
        return this;
    }

    /**
     * A new or different key resets the fetch flag; an empty key clears the view through the null
     * branch of update.
     */
    public void update(String articleKey) {
        if (this.articleKey == null || !this.articleKey.equals(articleKey)) {
            isContentFetchDone = false;
        }
        this.articleKey = articleKey;

        if (!CTextUtils.isEmpty(articleKey)) {
            updateArticleData(UPDATE_INTERVAL);
        } else {
            update((BelsatroArticleData) null);
        }
    }

    public void update(@Nullable BelsatroArticleData article) {
        // A null article clears the click listener, applies default style values and empties the
        // adapter.
        if (article == null) {
            setOnClickListener(null);
            applyStyle(null);
            adapter.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        if (articleKey == null || !articleKey.equals(article.getKey())) {
            isContentFetchDone = false;
        }

        articleKey = article.getKey();

        // Content mode with no content forces a fetch with interval 0; its onData callback calls
        // back into this method with the fetched article.
        if (!isThumbnails() && !isArticleContentLoaded(article)) {
            fetchArticle();
            return;
        }

        // Does nothing after the first call, or in thumbnail mode.
        startArticleListener();
        setupClick(article);
        // thumbnails is non-null here after init, so this matches isThumbnails and picks the
        // thumbnail style in thumbnail mode.
        applyStyle(thumbnails != null && thumbnails ? article.getThumbnailStyle() : article.getStyle());

        boolean isThumbnails = isThumbnails();
        RealmList<ArticleFieldData> thumbnails = article.getThumbnail();
        RealmList<ArticleFieldData> content = article.getContent();
        // Thumbnail fields are preferred in thumbnail mode; otherwise content, falling back to thumbnail fields
        RealmList<ArticleFieldData> fields;
        if (isThumbnails && thumbnails != null && !thumbnails.isEmpty()) {
            fields = thumbnails;
        } else if (content != null && !content.isEmpty()) {
            fields = content;
        } else {
            // If both lists are null or empty, the thumbnail list is passed on as it is, possibly
            // null.
            fields = thumbnails;
        }

        adapter.updateContent(fields, isThumbnails);

        // Thumbnail mode renders through the StackVH tree instead of a RecyclerView, so the
        // adapter is only notified in content mode.
        if (isThumbnails()) {
            updateThumbnail();
        } else {
            adapter.notifyDataSetChanged();
        }

        // The change listener is told only after the view has been updated.
        if (listener != null) {
            listener.onResult(article);
        }
    }

    private boolean isArticleContentLoaded(BelsatroArticleData article) {
        // Thumbnail mode never needs full content, and a completed fetch is accepted even when its
        // content list is empty.
        if (isThumbnails() || isContentFetchDone) {
            return true;
        }

        RealmList<ArticleFieldData> content = article.getContent();

        return content != null && !content.isEmpty();
    }

    private void setBackgroundImage(@Nullable BelsatroImageData image) {
        if (image == null) return;
        // The image is loaded and decoded on a worker thread; fail and progress callbacks do
        // nothing, so a failed load leaves the background unchanged.
        BelsatroWorkService.execute(() -> {
            BelsatroImageService.getInstance().loadImageSync(image.getImageChooser(), new ImageLoadListener() {
                @Override
                public void onFail(int errorCode) {

                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onSuccess(File imageFile) {
                    Bitmap bitmap = BelsatroImageService.getInstance().getBitmap(imageFile);
                    if (bitmap != null && thumbnailLinearLayout != null) {
                        BelsatroWorkService.runOnUiThread(() -> {
                            // Checked again on the UI thread because setThumbnails(false) may have
                            // cleared the layout while the image was loading.
                            if (thumbnailLinearLayout != null) {
                                thumbnailLinearLayout.setBackgroundImage(bitmap);
                            }
                        });
                    }
                }
            });
        });
    }

    private void updateArticleData(long updateInterval) {
        isLoadingStarted = false;
        // Uses the current articleKey field, so the key must be set before calling.
        BelsatroSDK.getArticle(articleKey)
                .setUpdateInterval(updateInterval)
                .onLoadingStarted(() -> {
                    isLoadingStarted = true;
                    if (onLoadStartListener != null) {
                        onLoadStartListener.onLoadingStarted();
                    }
                })
                .onData((article) -> {
                    // Content is marked as fetched only when this delivery followed a real loading
                    // start.
                    if (isLoadingStarted) {
                        isContentFetchDone = true;
                    }
                    // The data listener only sees articles that count as loaded; update still runs
                    // and may start a forced fetch.
                    if (onDataListener != null && article != null && isArticleContentLoaded(article)) {
                        onDataListener.onData(article);
                    }
                    update(article);
                })
                .onError((code, msg) -> {
                    // On error the view is cleared before the error listener is told.
                    update((BelsatroArticleData) null);
                    if (onErrorListener != null) {
                        onErrorListener.onError(code, msg);
                    }
                }).load();
    }

    private void updateThumbnail() {
        if (thumbnailLinearLayout == null) return;

        if (rootStackViewHolder == null) {
            // The id is set before the root holder wraps the layout.
            thumbnailLinearLayout.setId(R.id.stack_content);
            rootStackViewHolder = new StackVH(adapter, thumbnailLinearLayout);
        }

        // Holders are updated by index, so reloading the same fields reuses existing sub-views;
        // null items are skipped but keep their index.
        for (int i = 0; i < adapter.getRealItemCount(); i++) {
            ArticleFieldData field = (ArticleFieldData) adapter.getItem(i);
            if (field == null) continue;
            rootStackViewHolder.updateSubHolder(field, i);
        }

        // Given the current item count, for example 3 after a reload that had 5 fields before.
        rootStackViewHolder.removeExtraHolders(adapter.getRealItemCount());

        thumbnailLinearLayout.requestLayout();
        thumbnailLinearLayout.postInvalidate();
        thumbnailLinearLayout.forceLayout();
    }

    private void setupClick(BelsatroArticleData article) {
        if (article == null) {
            setClickable(false);
            setOnClickListener(null);
            return;
        }

        // Clicks are enabled only in thumbnail mode: a navigation with a defined internal URL
        // opens that navigation, no navigation at all opens the article, and a navigation with an
        // empty URL leaves the view not clickable.
        boolean enableClick = false;
        View.OnClickListener onClickListener = null;
        BelsatroNavigationData navigation = article.getNavigation();

        if (navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            if (isThumbnails() && !BelsatroUtil.link().isNavigationUndefined(navigation.getInternalUrl())) {
                enableClick = true;
                onClickListener = new OnBelsatroContentClick().setData(navigation);
            }
        } else if (navigation == null && isThumbnails()) {
            enableClick = true;
            onClickListener = new OnBelsatroContentClick().setData(article);
        }

        setClickable(enableClick);
        setOnClickListener(onClickListener);
    }

    public void fetchArticle() {
        // Interval 0 is passed in place of the eight-hour interval that update(String) uses.
        updateArticleData(0);
    }

    private void startArticleListener() {
        // One connection per view; thumbnail mode never listens for remote changes.
        if (firebaseConnection != null || isThumbnails()) return;

        firebaseConnection = ArticleFirebaseConnection.init(articleKey);
        firebaseConnection.setOnUpdate(() -> updateArticleData(UPDATE_INTERVAL));
        // Tied to this view's lifecycle owner.
        firebaseConnection.startConnection(getLifecycleOwner());
    }

    public ArticleFieldData getAdapterItem(int index) {
        // The cast assumes the adapter item at this index is an ArticleFieldData.
        return (ArticleFieldData) adapter.getItem(index);
    }

    @Override
    public boolean hasOnClickListeners() {
        if (thumbnailLinearLayout != null) {
            // Both a listener and clickability are required; setupClick always sets the two
            // together.
            return thumbnailLinearLayout.hasOnClickListeners() && thumbnailLinearLayout.isClickable();
        }

        return super.hasOnClickListeners();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // In thumbnail mode clicks belong to the inner layout so the ripple and click area match
        // the thumbnail.
        if (thumbnailLinearLayout != null) {
            thumbnailLinearLayout.setOnClickListener(l);
        } else {
            super.setOnClickListener(l);
        }
    }

    @Override
    public void setOnDestroy(Runnable onDestroy) {
        super.setOnDestroy(onDestroy);
    }

    public void setOnDataChangeListener(@Nullable BelsatroResultListener<BelsatroArticleData> l) {
        listener = l;
    }

    public void setRecyclerNestedScrollingEnabled(boolean scrollingEnabled) {
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(scrollingEnabled);
        }
    }

    public void setRecyclerPadding(int left, int top, int right, int bottom) {
        if (recyclerView != null) {
            recyclerView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * The wrapper removes itself after the first global layout, so the given listener runs at most
     * once; it does nothing in thumbnail mode.
     */
    public void onRecycleGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        if (recyclerView != null && onGlobalLayoutListener != null) {

            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onGlobalLayoutListener.onGlobalLayout();
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Nullable
    public RecyclerView getRecyclerView() {
        // Null in thumbnail mode, where no RecyclerView exists.
        if (recyclerView != null) {
            return recyclerView;
        }
        return null;
    }

    public void setAltBackground(View view) {
        background = view;
        // Reapplies the last style colour, or transparent if none was set, so the new view picks
        // it up.
        setBackgroundColor((Integer) ObjectDefaults.orDefault(backgroundColor, Color.TRANSPARENT));
    }

    @Override
    public void setBackgroundColor(int color) {
        // With an alternate background the frame itself turns transparent and the colour goes to
        // that view, using the card colour for a CardView.
        if (background != null) {
            super.setBackgroundColor(Color.TRANSPARENT);

            if (background instanceof CardView) {
                ((CardView) background).setCardBackgroundColor(color);
            } else if (background != null) {
                background.setBackgroundColor(color);
            }
            return;
        }

        // Without an alternate view, the colour is set on the RecyclerView, if one exists, and on
        // the frame.
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(color);
        }

        super.setBackgroundColor(color);
    }
}
