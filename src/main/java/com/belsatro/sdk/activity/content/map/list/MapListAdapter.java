/*
 * Shows map markers as rows in a RecyclerView list and reports row taps. onCreateHolder inflates
 * map_list_row into a MapListItemVH, onBindRowHolder hands each item to bindRow, and bindRow fills
 * the row and attaches a tap handler. That handler passes the item to the listener set through
 * itemClickListener.
 */
package com.belsatro.sdk.activity.content.map.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

public class MapListAdapter extends AdvancedAbstractAdapter<BelsatroMapMarkerData, RecyclerView.ViewHolder> {

    public BelsatroResultListener<BelsatroMapMarkerData> clickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_list_row, parent, false);
        return new MapListItemVH(root);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroMapMarkerData item) {
        // The cast holds because onCreateHolder only ever creates MapListItemVH.
        bindRow((MapListItemVH) holder, item);
    }

    public void itemClickListener(BelsatroResultListener<BelsatroMapMarkerData> clickListener){
        this.clickListener = clickListener;
    }

    public final void bindRow(MapListItemVH holder, BelsatroMapMarkerData item) {
        if (holder != null) {
            holder.update(item);
            // The lambda reads clickListener when the row is tapped, not when it is bound, so a
            // listener set after binding still gets taps on rows already shown.
            holder.setOnClickListener(v -> {
                clickListener.onResult(item);
            });
        }
    }
}
