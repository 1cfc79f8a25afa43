/*
 * Lists small thumbnails of a participant's images as a selectable strip, with a background colour
 * marking the selected one. A tap goes through onItemClick, which replaces the selection and
 * redraws the whole list.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class ParticipantAltImageListAdapter extends AdvancedAbstractAdapter<BelsatroImageData, ParticipantAltImageListAdapter.AltImageViewHolder> {

    public ParticipantAltImageListAdapter() {

    }

    @Override
    public AltImageViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.participant_alt_image_row, parent, false);
        // Every row is forced to the same square size from the participant_alt_image_size
        // dimension, whatever the row layout says.
        int size = context.getResources().getDimensionPixelSize(R.dimen.participant_alt_image_size);
        BelsatroUtil.view(view).setViewSize(size, size);
        return new AltImageViewHolder(view);
    }

    @Override
    public void onBindRowHolder(@NonNull AltImageViewHolder holder, int position, BelsatroImageData item) {
        if (item == null) return;
        // Remembers which image this recycled holder currently shows.
        holder.imageKey = item.getImageKey();
        // Uses the SMALL image size, with the holder's preloaded fade-in played as the thumbnail
        // appears.
        ImageChooser chooser = item.getImageChooser(BelsatroImageSize.SMALL);
        chooser.setEnterAnimation(holder.enterAnimation);
        chooser.to(holder.image);

        int primaryColor = ContextCompat.getColor(holder.itemView
                .getContext(), R.color.belsatro_primary);

        // Selected rows go from transparent to the primary colour and unselected rows the reverse;
        // the two colour arguments are swapped between the branches.
        if (isSelected(item.getImageKey())) {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, primaryColor, Color.TRANSPARENT);
        } else {
            BelsatroUtil.view(holder.itemView).changeViewBackgroundColor(true, Color.TRANSPARENT, primaryColor);
        }
        // The position is captured at bind time and the item is fetched again on tap; a null
        // result just ends in onItemClick.
        holder.imageButton.setOnClickListener(v -> onItemClick(getItem(position)));
    }

    public void onItemClick(@Nullable BelsatroImageData item) {
        if (item == null) {
            return;
        }
        // The old selection is emptied first, and the tapped image is then tested and toggled
        // against that emptied state rather than against what was shown.
        selected.clear();
        boolean selected = isSelected(item.getImageKey());
        onItemSelected(!selected, getLongId(item.getImageKey()));
        // Redraws every row so the previous highlight is removed as well.
        notifyDataSetChanged();
    }

    public static class AltImageViewHolder extends RecyclerView.ViewHolder {
        public final BelsatroModifiableImageView image;
        public final View imageButton;
        public final Animation enterAnimation;
        public String imageKey;

        public AltImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.participant_alt_image_row_image);
            imageButton = itemView.findViewById(R.id.participant_alt_image_row_button);
            // Each holder loads its own fade-in once and reuses it on every bind.
            enterAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
        }
    }
}
