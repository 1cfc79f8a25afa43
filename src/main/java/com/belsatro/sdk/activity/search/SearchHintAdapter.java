/*
 * Backs the search view's hint list: it creates a holder for each row from the hint layout, then
 * binds each BelsatroSearchHelp's term and, if present, its image. A row tap reports the term the
 * row is currently showing through hintClickListener.
 */
package com.belsatro.sdk.activity.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Rows are bound from BelsatroSearchHelp objects; a click reports the row's displayed term.
 */
class SearchHintAdapter extends AdvancedAbstractAdapter {

    /**
     * Each holder takes this listener when it is created, so it must be set before rows are built;
     * BelsatroSearchView sets it in its constructor before attaching the adapter.
     */
    public BelsatroResultListener<String> hintClickListener;

    public SearchHintAdapter() {
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new SearchVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_search_hint_layout, parent, false), hintClickListener);
    }

    public void setOnSearchHintClick(BelsatroResultListener<String> listener) {
        this.hintClickListener = listener;
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object object) {
        SearchVH vh = (SearchVH) holder;
        BelsatroSearchHelp hint = (BelsatroSearchHelp) object;
        // A null row object is skipped without touching the holder's views.
        if (hint == null) return;
        vh.text.setText(hint.getTerm());
        // Both branches set the card's visibility because holders are recycled; a row that once
        // showed an image must hide the card when its new hint has none.
        if (hint.getImage() != null) {
            hint.getImage().getImageChooser().to(vh.image);
            vh.imageCard.setVisibility(View.VISIBLE);
        } else {
            vh.imageCard.setVisibility(View.GONE);
        }
    }

    public static class SearchVH extends RecyclerView.ViewHolder {

        private final TextView text;
        private final ImageView image;
        private final CardView imageCard;
        private final BelsatroResultListener<String> onSearchHintClick;

        public SearchVH(View itemView, BelsatroResultListener<String> hintClickResult) {
            super(itemView);
            onSearchHintClick = hintClickResult;
            text = itemView.findViewById(R.id.search_hint_text);
            image = itemView.findViewById(R.id.search_hint_image);
            imageCard = itemView.findViewById(R.id.search_hint_image_card);
            itemView.setOnClickListener(this::onClick);
        }

        private void onClick(View view) {
            // Reports the text shown on screen, which is the getTerm value from the last bind,
            // rather than keeping a reference to the hint object.
            if (onSearchHintClick != null) onSearchHintClick.onResult(text.getText().toString());
        }
    }

}
