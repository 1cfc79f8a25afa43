/*
 * Shows the markers of one map as a vertical list. The markers are loaded from Realm in the
 * background and kept in markers, and the adapter is rebuilt from that list. The adapter is filled
 * with either every marker or only the favourites. Each time the content is updated, the whole
 * layout is pushed down by topLayoutHeight so that it sits below a separate top layout. To force a
 * fresh read from the database, call update, which clears markers and runs updateContent again.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.map.list.MapListAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.util.BelsatroResultListener;

import io.realm.RealmResults;

import java.util.List;

/**
 * Lists the markers whose mapKey equals the "intent_belsatro_key" argument. A null markers means
 * "not loaded yet", and updateContent starts a load in that case.
 */
public class BelsatroMapListFragment extends BelsatroContentFragment {

    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    public MapListAdapter adapter;
    public int topLayoutHeight = 0;
    public List<BelsatroMapMarkerData> markers = null;
    public boolean showFavouritesOnly = false;
    public final void loadMarkers(){
        Bundle args = getArguments();
        String mapKey = args == null ? null : args.getString("intent_belsatro_key");
        // copyFromRealm turns the managed results into plain objects, so the list can still be
        // used after the transaction closes.
        BelsatroRealmHelper.read(transaction -> {
            RealmResults<BelsatroMapMarkerData> markersResults = transaction.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", mapKey)
                    .findAll();
            if (markersResults != null) {
                return transaction.copyFromRealm(markersResults);
            } else
                return null;
        }).onResult(data -> {
            // If the read gives null, markers stays null, and the next updateContent tries the
            // load again.
            if (data != null) {
                markers = data;
                updateContent();
            }
        }).runTransactionAsync();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_list_layout;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        RecyclerView recyclerView = findViewById(R.id.content_map_list_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        adapter = new MapListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener(markerClickListener);
    }

    public void setOnMarkerItemClickListener(BelsatroResultListener<BelsatroMapMarkerData> listener){
        this.markerClickListener = listener;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (markers == null){
            loadMarkers();
            return;
        }
        // The flag is applied again on every update, so a reload keeps the current favourites
        // filter.
        showOnlyFavouritesMarkerList(showFavouritesOnly);
        if(layout != null){
            // The cast needs the parent layout to use margin layout params; the top margin keeps
            // the list clear of the top layout.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            p.topMargin = topLayoutHeight;
            layout.setLayoutParams(p);
        }
    }

    public void setTopLayoutHeight(int topLayoutHeight) {
        this.topLayoutHeight = topLayoutHeight;
        // Calling updateContent again applies the new height as the margin straight away, as long
        // as markers is already loaded.
        updateContent();
    }

    public final void addMarkersToAdapter(){
        if (adapter == null || markers == null) return;
        for (BelsatroMapMarkerData data : markers) {
            // Each marker is added under its own key, and the adapter is notified after every
            // single add.
            adapter.add(data.getKey(),data);
            adapter.notifyDataSetChanged();
        }
    }

    public void clearList(){
        if (adapter == null || markers == null) return;
        // The held list is emptied in place, so a list that was earlier passed to updateMarkerList
        // is emptied as well.
        markers.clear();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void showOnlyFavouritesMarkerList(boolean showFavouritesOnly) {
        // The flag is stored even when markers is still null, so a later updateContent applies it.
        this.showFavouritesOnly = showFavouritesOnly;
        if (markers != null) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            if (!showFavouritesOnly){
                addMarkersToAdapter();
            } else {
                for (BelsatroMapMarkerData data : markers) {
                    // This runs one Realm read for each marker. A marker is listed only when a
                    // favourite record exists for its key.
                    BelsatroFavouriteData favouriteData = findFavourite(data);
                    if (favouriteData != null){
                        adapter.add(data.getKey(),data);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public static BelsatroFavouriteData findFavourite(BelsatroMapMarkerData data){
        // The favourite is copied out of the Realm, so the returned object is detached. The result
        // is null when the marker is not a favourite.
        BelsatroRealmHelper.BelsatroTransaction<BelsatroFavouriteData> transactionCallback = realm -> {
            BelsatroFavouriteData specificData = BelsatroMapMarkerData.isFavourite(data.getKey(), realm);
            if (specificData != null)
                return realm.copyFromRealm(specificData);
            else
                return null;
        };
        // This read is not started with runTransactionAsync; its result is taken directly through
        // getData.
        return BelsatroRealmHelper.read(transactionCallback).getData();
    }

    public void updateMarkerList(List<BelsatroMapMarkerData> markers) {
        // clearList does nothing when the adapter or the old list is missing, but the new list
        // below still replaces the old one.
        clearList();
        if (markers != null) {
            this.markers = markers;
            // This adds every marker, whatever showFavouritesOnly is set to.
            addMarkersToAdapter();
        }
    }

    public void update(){
        // Setting markers to null makes updateContent reload from the database instead of reusing
        // the current list.
        markers = null;
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        updateContent();
    }
}
