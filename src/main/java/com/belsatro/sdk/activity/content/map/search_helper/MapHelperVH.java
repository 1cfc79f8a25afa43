/*
 * Holds one search helper card with an optional round image, the term text and a card background.
 * update writes the content, and bindColor paints the card in the primary colour with text that
 * stays readable on it. setOnClickListener makes the whole card the tap target.
 */
package com.belsatro.sdk.activity.content.map.search_helper;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.service.image.BelsatroRoundImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class MapHelperVH extends RecyclerView.ViewHolder {

    public final CardView cardView;
    public final TextView contentView;
    public final BelsatroRoundImageView imageView;

    public MapHelperVH(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.helper_card);
        contentView = itemView.findViewById(R.id.helper_content);
        imageView = itemView.findViewById(R.id.helper_image);
    }

    public void update(BelsatroSearchHelp item){
        // A null item leaves the card as it was last bound.
        if(item == null) {
            return;
        }
        // Visibility is set on both branches, so a recycled card that hid its image shows it again
        // for an item that has one.
        if(item.getImage() == null){
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            item.getImage().getImageChooser()
                    .to(imageView);
        }
        contentView.setText(item.getTerm());
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        cardView.setOnClickListener(onClickListener);
    }

    public void bindColor(){
        int primaryColor = BelsatroSettings.getColor(R.color.belsatro_primary);
        // The text colour is derived from the background colour, so the term stays readable
        // whatever primary colour is configured.
        int contrast = BelsatroUtil.color().getContrastColor(primaryColor);

        // A single-colour state list, so the card has the same background in every view state.
        ColorStateList color = ColorStateList.valueOf(primaryColor);
        cardView.setCardBackgroundColor(color);
        contentView.setTextColor(contrast);
    }
}
