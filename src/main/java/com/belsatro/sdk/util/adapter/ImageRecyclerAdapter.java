package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.view.View;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues;

/**
 * Plain image grid: each tile shows its image (small size, faded in) and, while edit is on, its
 * delete control.
 */
public class ImageRecyclerAdapter extends AbstractImageRecyclerAdapter {

    /**
     * @param imageDeleteListener told the key of an image whose delete control was tapped (may be
     *                            null and set later)
     */
    public ImageRecyclerAdapter(Activity activity, BelsatroResultListener<String> imageDeleteListener) {
        super(activity);
        setOnImageDeleteListener(imageDeleteListener);
    }

    @Override
    public void bindImageView(int position, ImageViewHolder viewHolder, BelsatroImageData image) {
        if (image == null) return;
        viewHolder.imageKey = image.getImageKey();
        viewHolder.deleteLayout.setVisibility(edit ? View.VISIBLE : View.GONE);
        viewHolder.imageText.setVisibility(View.GONE);
        image.getImageChooser()
                .sampleSize(BelsatroValues.IMAGE_SIZE_SMALL)
                .setEnterAnimation(viewHolder.enterAnimation)
                .to(viewHolder.image);
    }
}
