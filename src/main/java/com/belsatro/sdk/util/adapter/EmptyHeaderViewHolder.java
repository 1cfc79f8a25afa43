package com.belsatro.sdk.util.adapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a header row: an empty frame (also its itemView) into which the header view is put
 * when the row is bound.
 */
public class EmptyHeaderViewHolder extends RecyclerView.ViewHolder {

    public final FrameLayout layout;

    public EmptyHeaderViewHolder(FrameLayout layout) {
        super(layout);
        this.layout = layout;
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
