/*
 * Builds one participant page: a pager of full images and a strip of thumbnails that lists the
 * same images in the same order, kept in step in both directions. Picking a thumbnail jumps the
 * pager to the matching index, and a settled pager selects the thumbnail at its index.
 * updateContent fills both adapters from a participant, main image first and then each alt that
 * has an image.
 */
package com.belsatro.sdk.activity.contest.vote.participant;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.vote.image.ParticipantImageAdapter;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubParticipant;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.adapter.ViewPagerOrientationPageChangeCallback;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public class SingleParticipantVH extends RecyclerView.ViewHolder {

    public final ViewPager2 imagePager;
    public final RecyclerView altImageRecycler;
    public final ParticipantImageAdapter imageAdapter;
    public final ParticipantAltImageListAdapter altImageAdapter;

    public SingleParticipantVH(@NonNull View itemView) {
        super(itemView);
        imagePager = itemView.findViewById(R.id.single_vote_fragment_participant_image_view_pager);
        imageAdapter = new ParticipantImageAdapter();
        ViewPagerOrientationPageChangeCallback.attach(imagePager);
        // These callbacks read altImageAdapter, which is assigned later in the constructor; this
        // works only because they run after pages start changing.
        ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                int currPos = imagePager.getCurrentItem();
                // Acts only once scrolling has settled and the index exists in the strip; for
                // example, pager index 2 with three thumbnails passes, since 3 - 1 >= 2.
                if (currPos >= 0 && altImageAdapter.getRealItemCount() - 1 >= currPos && state == ViewPager2.SCROLL_STATE_IDLE) {
                    altImageAdapter.onItemClick(altImageAdapter.getItem(currPos));
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Covers a selection reported while the pager is already idle; during a drag the
                // state callback above handles it once the pager settles.
                if (position >= 0 && altImageAdapter.getRealItemCount() - 1 >= position && imagePager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                    altImageAdapter.onItemClick(altImageAdapter.getItem(position));
                }
            }
        };

        imagePager.unregisterOnPageChangeCallback(onPageChangeCallback);
        imagePager.registerOnPageChangeCallback(onPageChangeCallback);
        imagePager.setAdapter(imageAdapter);
        // Keeps up to three pages on each side of the current one laid out.
        imagePager.setOffscreenPageLimit(3);

        altImageAdapter = new ParticipantAltImageListAdapter();
        altImageAdapter.setSelectListener((selected, id) -> {
            // Maps the selected id back to its item and that item's position, then jumps the pager
            // there without smooth scrolling.
            imagePager.setCurrentItem(altImageAdapter.getItemPosition(altImageAdapter.getAdapterItemForID(id)), false);
            return true;
        });
        altImageRecycler = itemView.findViewById(R.id.single_vote_fragment_alt_image_recycler);
        altImageRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        altImageRecycler.setAdapter(altImageAdapter);
    }

    public void updateContent(BelsatroParticipantData participantData) {
        if (participantData == null) {
            return;
        }

        // Handle participant video
        imageAdapter.clear();
        imageAdapter.setVideoData(participantData.getVideo());

        // Clear alt image adapter
        altImageAdapter.clear();

        // Add participant main image to both adapters
        BelsatroImageData participantImage = participantData.getImage();
        if (participantImage != null) {
            // Both adapters receive items in the same order under the same image key, which is
            // what lets a pager index double as a thumbnail index.
            imageAdapter.add(participantImage.getImageKey(), participantImage);
            altImageAdapter.add(participantImage.getImageKey(), participantImage);
        }

        // Add participant alt images to both adapters
        if (!participantData.getAlts().isEmpty()) {
            altImageRecycler.setVisibility(View.VISIBLE);
            for (BelsatroSubParticipant subParticipant : participantData.getAlts()) {
                BelsatroImageData subParticipantImage = subParticipant.getImage();
                if (subParticipantImage != null) {
                    imageAdapter.add(subParticipantImage.getImageKey(), subParticipantImage);
                    altImageAdapter.add(subParticipantImage.getImageKey(), subParticipantImage);
                }
            }
            // With alts present, the first thumbnail starts selected; that is the main image when
            // the participant has one.
            altImageAdapter.onItemSelected(true, altImageAdapter.getItemId(0));
            altImageAdapter.notifyDataSetChanged();
        } else {
            altImageRecycler.setVisibility(View.GONE);
            // Without alts the strip is hidden and emptied again, so the main image stays only in
            // the pager.
            altImageAdapter.clear();
        }

        altImageAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
        StyleUtilEngine style = BelsatroUtil.style(participantData.getStyle());
        // The pager's accessibility data comes from the participant's style.
        BelsatroUtil.accessibility(imagePager).setAccessibilityData(style.getAccessibility());
    }
}
