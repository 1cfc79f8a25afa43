/*
 * Shows search help terms as coloured cards in a RecyclerView. onCreateHolder inflates
 * map_search_helper_item_row into a MapHelperVH. bindHelper then fills the card, colours it from
 * the settings and wires its tap.
 */
package com.belsatro.sdk.activity.content.map.search_helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

/**
 * Adapter for search helper cards. Tapping a card reports its BelsatroSearchHelp to clickListener.
 */
public class BelsatroHelperAdapter extends AdvancedAbstractAdapter<BelsatroSearchHelp, RecyclerView.ViewHolder> {

    public BelsatroResultListener<BelsatroSearchHelp> clickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_search_helper_item_row, parent, false);
        return new MapHelperVH(root);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroSearchHelp item) {
        // The cast holds because onCreateHolder only ever creates MapHelperVH.
        bindHelper((MapHelperVH) holder, item);
    }

    public final void bindHelper(MapHelperVH holder, BelsatroSearchHelp item) {
        holder.update(item);
        // Colours are applied on every bind, after the content, so each card follows whatever
        // primary colour the settings hold at that moment.
        holder.bindColor();
        holder.setOnClickListener(v -> {
            // clickListener is read at tap time, so a listener set after binding still receives
            // taps.
            clickListener.onResult(item);
        });
    }

    public void itemClickListener(BelsatroResultListener<BelsatroSearchHelp> clickListener){
        this.clickListener = clickListener;
    }
}
