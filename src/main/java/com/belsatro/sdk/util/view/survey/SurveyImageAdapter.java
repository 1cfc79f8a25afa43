package com.belsatro.sdk.util.view.survey;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;

/**
 * The images chosen for a survey image field, in one row: square tiles of imageSize pixels with
 * imageMargin pixels around each.
 */
class SurveyImageAdapter extends ImageRecyclerAdapter {

    private final int imageSize;
    private final int imageMargin;

    SurveyImageAdapter(int imageSize, int imageMargin) {
        super(null, null);
        this.imageSize = imageSize;
        this.imageMargin = imageMargin;
        setColumnCount(1);
    }

    @Override
    public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageViewHolder holder = super.onCreateHolder(parent, viewType);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(imageSize, imageSize);
        params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        holder.itemView.setLayoutParams(params);
        return holder;
    }
}
