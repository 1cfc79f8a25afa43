package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Grid of images keyed by image key (3 columns unless set otherwise). Each tile (image_grid_row)
 * has the image, a caption, a delete control that reports the tile's image key to the delete
 * listener, and a check box that selects the tile when multi-select is allowed. Subclasses bind the
 * image (bindImageView) and may react to taps (onItemClick; by default a tap toggles the check box
 * in multi-select mode).
 */
public abstract class AbstractImageRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroImageData, AbstractImageRecyclerAdapter.ImageViewHolder> {

    /** Whether tiles show their delete control (subclasses apply it when binding). */
    protected boolean edit;
    protected boolean isSelectMultipleAllowed;
    private BelsatroResultListener<String> imageDeleteListener;

    public AbstractImageRecyclerAdapter(Activity activity) {
        super(activity);
        setColumnCount(3);
    }

    /**
     * Appends the image under its image key (or replaces the tile with that key).
     */
    public boolean add(BelsatroImageData image) {
        return add(image.getImageKey(), image);
    }

    /**
     * Inserts the image so that it becomes the image with the given index.
     */
    public void add(int index, BelsatroImageData image) {
        add(index, image.getImageKey(), image, 0);
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setSelectMultipleAllowed(boolean selectMultipleAllowed) {
        this.isSelectMultipleAllowed = selectMultipleAllowed;
    }

    /**
     * Told the image key of a tile whose delete control was tapped.
     */
    public void setOnImageDeleteListener(BelsatroResultListener<String> imageDeleteListener) {
        this.imageDeleteListener = imageDeleteListener;
    }

    @Override
    public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false);
        return new ImageViewHolder(view, this, key -> {
            if (imageDeleteListener != null) imageDeleteListener.onResult(key);
        });
    }

    @Override
    public void onBindRowHolder(ImageViewHolder holder, int position, BelsatroImageData item) {
        holder.imageButton.setOnClickListener(v -> onItemClick(holder, item));
        holder.showSelection(isSelectMultipleAllowed, item != null && isSelected(item.getImageKey()));
        bindImageView(position, holder, item);
    }

    public abstract void bindImageView(int position, ImageViewHolder viewHolder, BelsatroImageData image);

    public void onItemClick(ImageViewHolder viewHolder, BelsatroImageData data) {
        if (isSelectMultipleAllowed) viewHolder.multiSelectCheckBox.toggle();
    }

    /**
     * One image tile.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final View imageButton;
        public final TextView imageText;
        public final View deleteLayout;
        public final CheckBox multiSelectCheckBox;
        public final Animation enterAnimation;
        public String imageKey;
        public String participantKey;

        private boolean binding;

        /**
         * @param multiSelectListener asked when the check box changes; a refusal unchecks it again
         * @param removeListener      told the tile's imageKey when delete is tapped (may be null)
         */
        public ImageViewHolder(@NonNull View itemView, MultiSelectListener multiSelectListener, BelsatroResultListener<String> removeListener) {
            super(itemView);
            image = itemView.findViewById(R.id.image_grid_row_image);
            imageButton = itemView.findViewById(R.id.image_grid_row_button);
            imageText = itemView.findViewById(R.id.image_grid_row_text);
            deleteLayout = itemView.findViewById(R.id.image_grid_row_delete_layout);
            multiSelectCheckBox = itemView.findViewById(R.id.image_grid_row_check_box);
            enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);

            deleteLayout.setOnClickListener(v -> {
                if (removeListener != null) removeListener.onResult(imageKey);
            });
            multiSelectCheckBox.setOnCheckedChangeListener((button, checked) -> {
                if (binding || multiSelectListener == null) return;
                if (!multiSelectListener.onItemSelected(checked, getItemId())) {
                    showSelection(true, !checked);
                }
            });
        }

        private void showSelection(boolean visible, boolean checked) {
            binding = true;
            multiSelectCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
            multiSelectCheckBox.setChecked(checked);
            binding = false;
        }
    }
}
