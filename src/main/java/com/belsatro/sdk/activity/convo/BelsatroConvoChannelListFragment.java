/*
 * Lists the stored conversation channels and reports the one the user taps. onCreate starts a
 * fetch of the user's channels for the convo key in the arguments, and when that request ends the
 * list is rebuilt from Realm. A tap goes from the adapter's select listener to onItemSelected,
 * which looks the channel up by item id and passes it to the listener the parent set.
 */
package com.belsatro.sdk.activity.convo;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.web.request.convo.FetchMyConvoChannels;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.RealmResults;

public class BelsatroConvoChannelListFragment extends BelsatroContentFragment {

    public RecyclerView channelRecycler;
    public final ConvoChannelListAdapter adapter = new ConvoChannelListAdapter();
    public BelsatroResultListener<ConvoChannelData> channelSelectedListener;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_channel_list_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts in onCreate, before the layout exists; its after-request callback only
        // reads Realm through updateContent.
        new FetchMyConvoChannels(this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null)
                .setOnAfterRequestListener(success -> updateContent(null, getArguments()))
                .runRequest();
    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        RecyclerView channelRecycler = findViewById(R.id.convo_channel_list_recycler_view);
        channelRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        channelRecycler.setAdapter(this.adapter);
        // Routes row taps from the adapter back to this fragment's onItemSelected.
        this.adapter.setSelectListener(this::onItemSelected);
        this.channelRecycler = channelRecycler;
    }

    public void setOnChannelSelectedListener(BelsatroResultListener<ConvoChannelData> listener) {
        this.channelSelectedListener = listener;
    }

    /**
     * Does nothing when no listener is set, and always returns false whatever the click type.
     */
    public final boolean onItemSelected(boolean isLongClick, long id) {
        if (this.channelSelectedListener != null) {
            this.channelSelectedListener.onResult((ConvoChannelData) adapter.getItemForID(id));
        }
        return false;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // Reads every ConvoChannelData row with no convo-key filter, sorted by "updated" in
        // Realm's default ascending order, and copies the results out of Realm.
        BelsatroRealmHelper
                .transaction(realm -> {
                    RealmResults<ConvoChannelData> data = realm.where(ConvoChannelData.class)
                            .sort("updated")
                            .findAll();
                    return realm.copyFromRealm(data);
                })
                .onResult(data -> {
                    // Clears the list before re-adding, so each call rebuilds it from scratch
                    // instead of appending.
                    this.adapter.clear();
                    if (data != null) {
                        for (ConvoChannelData element: data) {
                            this.adapter.add(element.getKey(), element);
                        }
                    }
                    this.adapter.setLoading(false);
                    this.adapter.notifyDataSetChanged();
                }).runTransactionAsync();
    }
}
