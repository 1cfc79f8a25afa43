/*
 * Turns a list of article data into RecyclerView rows, each either a thumbnail card or an ad view.
 * onCreateHolder inflates the thumbnail row for the header, footer, normal and any unrecognized
 * view type, and the ad layout for the ad type. onBindRowHolder checks getItemViewType(pos) again
 * to fill the holder. Thumbnail cards take their margin, padding and background from the article's
 * thumbnail style through applyThumbnailStyle, with dividerHeight added as spacing. The settable
 * fields are read when holders are created or bound, so a change reaches only rows built or bound
 * afterwards.
 */
package com.belsatro.sdk.activity.content.feed;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.material.card.MaterialCardView;

/**
 * Belsatro feed adapter.
 */
public class BelsatroFeedAdapter extends AdvancedAbstractAdapter<BelsatroArticleData, RecyclerView.ViewHolder> {

    /**
     * View type codes compared with getItemViewType(pos). Header, footer and normal rows share one
     * layout and holder and bind the same steps, differing only in the order they run.
     */
    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_FOOTER = 2;
    public static final int VIEW_TYPE_AD     = 4;

    /**
     * Shared by every ad row: it is passed to create when an ad holder is built and to update on
     * each bind. Ad rows created before setAdData get null at creation.
     */
    public AdData adData;
    /**
     * Added unconverted to pixel margins, so it is in pixels. Each card gets it as extra bottom
     * margin, the card at position 0 also as top margin, and header holders as their bottom
     * margin.
     */
    public int dividerHeight = -1;
    /**
     * Read once per adapter instance, so the BelsatroSettings context must be available before
     * construction.
     */
    public int itemElevation = BelsatroSettings.getContext().getResources()
            .getDimensionPixelSize(R.dimen.belsatro_feed_default_elevation);

    public BelsatroFeedAdapter(BelsatroBaseActivity activity) {
        super(activity);
    }

    public BelsatroFeedAdapter() {
        super();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
            case VIEW_TYPE_FOOTER:
                return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
            case VIEW_TYPE_AD:
                FeedAdVH adVH = new FeedAdVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_ad_content, parent, false));
                adVH.adView.create(adData);
                return adVH;
            default:
                return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
        }
    }

    @Override
    public final void onBindHeaderVH(EmptyHeaderViewHolder holder, int pos, View header) {
        super.onBindHeaderVH(holder, pos, header);
        BelsatroUtil.view(holder.itemView).setMargin(0, 0, 0, dividerHeight);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int pos, BelsatroArticleData item) {
        BelsatroArticleData article = item;
        // The type is read again here rather than taken from the holder, so a holder whose class
        // does not match it fails the instanceof checks below and is left unchanged.
        int viewType = getItemViewType(pos);

        switch (viewType) {
            case VIEW_TYPE_AD:
                QLog.d("BelsatroFeedAdapter", "Binding ad... at position %d", pos);
                if(holder instanceof FeedAdVH) {
                    FeedAdVH adVH = (FeedAdVH) holder;
                    adVH.adView.update(adData, pos);
                    return;
                }
                return;
            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_FOOTER:
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH vh = (ContentThumbnailVH) holder;
                    // A null article leaves the recycled holder with no style or content update.
                    if(article != null) {
                        BelsatroStyle style = article.getThumbnailStyle();
                        applyThumbnailStyle(vh, style, pos);
                        vh.cardView.setCardElevation(itemElevation);
                        vh.articleView.update(article);
                        return;
                    }
                }
                return;
            case VIEW_TYPE_NORMAL:
                if (holder instanceof ContentThumbnailVH) {
                    ContentThumbnailVH vh = (ContentThumbnailVH) holder;
                    if(article != null) {
                        vh.cardView.setCardElevation(itemElevation);
                        BelsatroStyle style = article.getThumbnailStyle();
                        applyThumbnailStyle(vh, style, pos);
                        vh.articleView.update(article);
                    }
                    return;
                }
        }
    }

    /**
     * Margins and padding go on the card, not the row root. Example with dividerHeight 8 and a
     * style margin of top 4 and bottom 2 dp: at position 0 the top margin is 8 + dpToPx(4) and the
     * bottom is dpToPx(2) + 8; elsewhere the top is dpToPx(4) alone. With no style or margin the
     * sides are 0, the top is 8 only at position 0, and the bottom is 8.
     */
    public final void applyThumbnailStyle(ContentThumbnailVH holder, BelsatroStyle style, int position) {
        BelsatroRectangle margin = null;
        BelsatroRectangle padding = null;
        String bgColor = null;
        if(style != null) {
            margin = style.getMargin();
            padding = style.getPadding();
            bgColor = style.getBgColor();
        }

        // Apply margin, padding, and background color
        ViewUtilEngine viewEngine = BelsatroUtil.view(holder.cardView);
        if(margin != null) {
            int topMargin = position == 0 ? dividerHeight : 0;
            viewEngine.setMargin(
                    BelsatroUtil.view().dpToPx(margin.getLeft()),
                    topMargin + BelsatroUtil.view().dpToPx(margin.getTop()),
                    BelsatroUtil.view().dpToPx(margin.getRight()),
                    BelsatroUtil.view().dpToPx(margin.getBottom())+dividerHeight
            );
        } else {
            viewEngine.setMargin(0, position == 0 ? dividerHeight : 0, 0, dividerHeight);
        }

        // A missing padding resets all four sides to 0, so a recycled card keeps none from its
        // previous article.
        if(padding != null) {
            int l = BelsatroUtil.view().dpToPx(padding.getLeft());
            int t = BelsatroUtil.view().dpToPx(padding.getTop());
            int r = BelsatroUtil.view().dpToPx(padding.getRight());
            int b = BelsatroUtil.view().dpToPx(padding.getBottom());
            viewEngine.setPadding(l, t, r, b);
        } else {
            viewEngine.setPadding(0);
        }

        // A null or empty color gives a flat card with no radius or elevation. Otherwise style is
        // non-null, since bgColor is only filled from it.
        if(bgColor == null || bgColor.isEmpty()) {
            holder.cardView.setRadius(0f);
            holder.cardView.setElevation(0f);
        } else {
            viewEngine.applyRadiusBackground(style);
        }
    }

    /**
     * Set divider height.
     *
     * @param dividerHeight Height
     */
    public void setDividerHeight(int dividerHeight) {
        // Existing rows keep their margins until they are rebound.
        this.dividerHeight = dividerHeight;
    }

    /**
     * Set normal item elevation.
     *
     * @param itemElevation Elevation
     */
    public void setItemElevation(int itemElevation) {
        this.itemElevation = itemElevation;
    }

    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    /**
     * The card background is cleared to transparent when the holder is built, before any style
     * applies, and setThumbnails(true) runs once per holder rather than on each bind.
     */
    public static class ContentThumbnailVH extends RecyclerView.ViewHolder {

        final MaterialCardView cardView;
        final BelsatroArticleView articleView;

        public ContentThumbnailVH(View view) {
            super(view);
            cardView = view.findViewById(R.id.article_thumbnail_row_card);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            articleView = view.findViewById(R.id.article_thumbnail_row_content_view);
            articleView.setThumbnails(true);
        }
    }

    public static class FeedAdVH extends RecyclerView.ViewHolder {
        final BelsatroAdView adView;

        public FeedAdVH(View view) {
            super(view);
            // The root of belsatro_ad_content must itself be a BelsatroAdView, or this cast throws
            // ClassCastException.
            adView = (BelsatroAdView) view;
        }
    }

}
