/*
 * Adapter for the row of chosen images: every tile's delete action removes that image and redraws
 * the list, and every tile gets a fixed width from a dimension resource while its height fills the
 * row.
 */
package com.belsatro.sdk.activity.sup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;

class SUPImageAdapter extends ImageRecyclerAdapter {

    public SUPImageAdapter(Activity activity) {
        super(activity, null);

        // Delete actions on tiles route to removeImage.
        setOnImageDeleteListener(this::removeImage);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void removeImage(final String image) {
        remove(image);
        // The whole list is redrawn because only the image value is known here, not its position.
        notifyDataSetChanged();
    }

    @Override
    public final AbstractImageRecyclerAdapter.ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        AbstractImageRecyclerAdapter.ImageViewHolder holder = super.onCreateHolder(parent, viewType);

        // Changes the params the parent adapter's holder already has, so its other settings stay
        // in place.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Each tile's width comes from the belsatro_sup_image_layout_height dimension, and its
        // height fills the parent row.
        params.width = holder.itemView.getResources().getDimensionPixelSize(R.dimen.belsatro_sup_image_layout_height);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.itemView.setLayoutParams(params);

        return holder;
    }
}
