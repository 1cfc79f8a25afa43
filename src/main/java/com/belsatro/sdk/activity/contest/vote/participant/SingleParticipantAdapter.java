/*
 * Binds each participant to a page holding an image pager and an alt-image strip, and lets a tap
 * on a picture toggle that strip. The visibility flag is one field shared by all pages: the
 * outside listener decides the new value on each tap, and the adapter keeps that value for later
 * binds.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;

public class SingleParticipantAdapter extends AdvancedAbstractAdapter<BelsatroParticipantData, SingleParticipantVH> {

    public ToggleControlsListener controlsListener;

    public boolean controlsVisible;

    @Override
    public SingleParticipantVH onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.single_vote_fragment, parent, false);
        return new SingleParticipantVH(view);
    }

    @Override
    public void onBindRowHolder(@NonNull SingleParticipantVH holder, int position, BelsatroParticipantData item) {
        bindParticipant(holder, item);
    }

    public final void bindParticipant(SingleParticipantVH holder, BelsatroParticipantData participant) {
        // This visibility is only provisional: updateContent, called below, shows or hides the
        // strip again depending on whether the participant has alt images.
        holder.altImageRecycler.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        // The listener is replaced on each bind so it refers to the holder being bound now; the
        // image adapter applies it only to pages it creates afterwards.
        holder.imageAdapter.setOnImageClickListener(v -> {
            ToggleControlsListener listener = controlsListener;
            if (listener != null) {
                controlsVisible = listener.onImageTouch();
                holder.altImageRecycler.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
            }
        });
        
        holder.updateContent(participant);
    }

    public interface ToggleControlsListener {
        boolean onImageTouch();
    }

    public void setOnClickListener(ToggleControlsListener listener) {
        controlsListener = listener;
    }

    public void setControls(boolean visible) {
        controlsVisible = visible;
    }
}
