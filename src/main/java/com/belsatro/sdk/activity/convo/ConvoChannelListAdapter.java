/*
 * Binds conversation channels to list rows, showing each channel's title as HTML, and turns a row
 * tap into a selection carrying the holder's item id, which the list fragment maps back to its
 * channel.
 */
package com.belsatro.sdk.activity.convo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class ConvoChannelListAdapter extends AdvancedAbstractAdapter {

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder abstractVH, int i, Object element) {
        // Casts the holder and element to the channel types; the binding work is done in
        // bindChannelRow.
        bindChannelRow((ConvoChannelListVH) abstractVH, (ConvoChannelData) element);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ConvoChannelListVH(inflater.inflate(R.layout.belsatro_convo_channel_list_fragment_row, parent, false));
    }

    public final void bindChannelRow(ConvoChannelListVH converter, ConvoChannelData data) {
        // A null channel leaves the row unbound, including its click listener.
        if (data == null) return;
        BelsatroUtil.text(converter.title).html(data.getTitle());
        // Set again on every bind, so a recycled row reports its current item id; true is passed
        // as the first argument and the id is used to look the channel up.
        converter.itemView.setOnClickListener(listener -> this.onItemSelected(true, converter.getItemId()));
    }

    public static class ConvoChannelListVH extends RecyclerView.ViewHolder {

        TextView title;
        TextView latestMessage;

        public ConvoChannelListVH(View row) {
            super(row);
            title = row.findViewById(R.id.convo_channel_list_row_title);
            latestMessage = row.findViewById(R.id.convo_channel_list_row_latest_message);
        }
    }
}
