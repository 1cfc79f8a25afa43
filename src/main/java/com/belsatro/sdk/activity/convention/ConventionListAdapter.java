/*
 * Binds convention time slots (BelsatroTimeSlotData) into TimeSlotVH rows, inflating the same
 * time-slot layout for every view type. Callers load venues through updateVenues. Each bind then
 * looks up the slot's venue by id and passes it, with the shared parent style, search flag and
 * sort key, into the holder. Venues, style, sort key and search flag are shared by all rows, so
 * changing them only shows up on rows bound afterwards.
 */
package com.belsatro.sdk.activity.convention;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Each row binds a BelsatroTimeSlotData. Venues are kept both as a list and as a map keyed by id,
 * so binding a row can find its venue without a linear search.
 */
public class ConventionListAdapter extends AdvancedAbstractAdapter {
    public final ArrayList<BelsatroVenueData> venues = new ArrayList<>();
    public final HashMap<String, BelsatroVenueData> venuesById = new HashMap<>();
    public BelsatroStyle parentStyle;
    public String sortKey;
    public boolean search = false;

    /**
     * Rebuilds both venue collections from the same input so the list and the map stay in step.
     * When two venues share an id, the map keeps the later one while the list keeps both.
     */
    public void updateVenues(Collection<BelsatroVenueData> venuesList) {
        this.venues.clear();
        this.venues.addAll(venuesList);
        this.venuesById.clear();
        for (BelsatroVenueData venue : venuesList) {
            this.venuesById.put(venue.getId(), venue);
        }
    }

    /**
     * Returns null when no venue with that id was loaded by updateVenues.
     */
    public BelsatroVenueData getVenue(String venueId) {
        return this.venuesById.get(venueId);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself. viewType
        // is ignored, so every row is a time slot.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_time_slot_list_layout, parent, false);
        return new TimeSlotVH(rowView);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object object) {
        TimeSlotVH vh = (TimeSlotVH) holder;
        BelsatroTimeSlotData slot = (BelsatroTimeSlotData) object;
        // The search flag is set before the null check, so even an empty row matches the current
        // mode. A null slot leaves the rest of the holder's previous content in place.
        vh.setSearch(this.search);
        if (slot != null) {
            vh.setParentStyle(this.parentStyle);
            // The venue may be null when the slot's venue id was not among the loaded venues.
            vh.updateInList(slot, getVenue(slot.getVenueID()), this.sortKey);
        }
    }

    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }
}
