/*
 * Fills one marker row with a title, an optional image, an optional description, a favourite icon
 * and spoken accessibility text. update writes every view from a BelsatroMapMarkerData and keeps
 * the item for getItem. setOnClickListener puts the adapter's tap handler on clickView rather than
 * on the whole row.
 */
package com.belsatro.sdk.activity.content.map.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class MapListItemVH extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final TextView descriptionView;
    public final BelsatroFavouriteView favouriteView;
    public final ImageView imageView;
    public final View clickView;

    /**
     * Item from the last non-null update; stays null until the first such bind.
     */
    public BelsatroMapMarkerData marker;

    public MapListItemVH(View itemView) {
        super(itemView);
        marker = null;

        titleView = itemView.findViewById(R.id.content_map_title);
        descriptionView = itemView.findViewById(R.id.content_map_description);
        favouriteView = itemView.findViewById(R.id.content_map_fev_icon);
        imageView = itemView.findViewById(R.id.content_map_image);
        clickView = itemView.findViewById(R.id.marker_item_click_view);
    }

    public void update(BelsatroMapMarkerData item) {
        // A null item changes nothing, so the views keep showing the previous bind.
        if (item != null) {
            this.marker = item;
            titleView.setText(item.getTitle());
            // Visibility is set on both branches because a recycled holder keeps the state of the
            // row it showed before.
            if (item.getImage() != null) {
                item.getImageChooser().to(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            if (CTextUtils.isEmpty(item.getDescription())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(item.getDescription());
                descriptionView.setVisibility(View.VISIBLE);
            }

            // The favourite view is refreshed for this item before the status listener below is
            // attached.
            favouriteView.update(item);
            // A null status is ignored. Otherwise the status picks between yellow and
            // belsatro_gray for the icon.
            favouriteView.setOnStatusChangedListener(status -> {
                if (status == null) return;
                favouriteView.updateFavouriteIconColor(status, R.color.yellow, R.color.belsatro_gray);
            });

            // Accessibility text is set only when the item has a style. Without a style, clickView's
            // content description is cleared.
            if(item.getStyle() != null){
                BelsatroAccessibilityData accessData = item.getStyle().getAccessibility();
                if(accessData != null){
                    // Accessibility data from the style wins over the title and description text
                    // built in the other branch.
                    BelsatroUtil.accessibility(clickView).setAccessibilityData(accessData);
                }else{
                    // Title and description are joined with "." into one spoken string, e.g.
                    // "Harbour.Open daily". Without a description, only the title is spoken.
                    String description = CTextUtils.isEmpty(item.getDescription())
                            ? item.getTitle()
                            : item.getTitle() + "." + item.getDescription();
                    BelsatroUtil.accessibility(clickView).setContentDescription(description);
                }
            } else {
                // Clearing the description stops a recycled row from speaking its previous item.
                // This branch sets clickView directly instead of going through
                // BelsatroUtil.accessibility.
                clickView.setContentDescription(null);
            }
        }
    }

    public boolean isFavourite() {
        return favouriteView.isFavourite();
    }

    /**
     * Returns the item from the last non-null update, or null if there has been none.
     */
    public BelsatroMapMarkerData getItem() {
        return marker;
    }

    /**
     * Only clickView gets the listener, and passing null removes it, as View.setOnClickListener
     * allows.
     */
    public void setOnClickListener(@Nullable View.OnClickListener onClickListener){
        clickView.setOnClickListener(onClickListener);
    }
}
