/*
 * Holds the ranked rows of the share card. setData hands the contest and participants to
 * BelsatroWorkService, where updateParticipants reads the style and position labels from the
 * contest ordering, sorts the participants by the user's own vote totals and cuts the list to the
 * share count. Field writes and the row rebuild are posted to the UI thread, so the adapter's
 * state changes only there. onBindRowHolder then reads the shared style and positions fields to
 * colour each row, label it and hide the content of rows without votes.
 */
package com.belsatro.sdk.activity.contest.share;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.Collections;
import java.util.List;

/**
 * Custom participant list adapter
 */
public class ContestMultiShareAdapter extends AdvancedAbstractAdapter {

    /**
     * Row height in pixels: bound images are sized to this height and decoded with a sample size
     * of twice this value.
     */
    public final int rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height);
    /**
     * Written only inside runOnUiThread and read by onBindRowHolder, so binding sees one
     * consistent value.
     */
    public BelsatroStyle style;
    public RealmList<BelsatroContestOrderingPositionData> positions;

    public final void updateParticipants(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        if (contest != null) {
            BelsatroStyle newStyle = contest.getStyle();
            RealmList<BelsatroContestOrderingPositionData> newPositions = null;
            BelsatroContestOrderingData ordering = contest.getContestConfig().getOrdering();
            if (ordering != null) {
                // When an ordering exists, its position style replaces the contest style, even if
                // the position style is null.
                newStyle = ordering.getPositionStyle();
                newPositions = ordering.getPositions();
            }
            final BelsatroStyle finalStyle = newStyle;
            final RealmList<BelsatroContestOrderingPositionData> finalPositions = newPositions;
            BelsatroWorkService.runOnUiThread(() -> {
                style = finalStyle;
                // Without an ordering, positions keeps whatever list an earlier update set.
                if (ordering != null) {
                    positions = finalPositions;
                }
            });
        }
        // Row count: shareTopX, where a negative value means every participant, for example -1
        // with 7 participants gives 7. With no contest or config it stays 0.
        int resultCount = 0;
        BelsatroContestConfig config = contest != null ? contest.getContestConfig() : null;
        if (config != null) {
            resultCount = config.getShareTopX();
            if (resultCount < 0) {
                resultCount = participants != null ? participants.size() : 0;
            }
        }
        // With a count of 0 the current rows are left as they are.
        if (participants != null && resultCount > 0) {
            // Sorts the caller's list in place, by the user's own votes from highest to lowest,
            // with ties ordered by ascending position. For example, C with 8 votes, B with 5 votes
            // at position 1 and A with 5 votes at position 2 come out as C, B, A.
            Collections.sort(participants, (o1, o2) -> {
                VoteCountData voteData1 = o1.getVoteCountData();
                VoteCountData voteData2 = o2.getVoteCountData();
                int count2 = voteData2.getMyVotes().getTotalCount();
                int count1 = voteData1.getMyVotes().getTotalCount();
                int compare = Integer.compare(count2, count1);
                if (compare == 0) {
                    // secondary sort by position
                    compare = Integer.compare(voteData1.getPosition(), voteData2.getPosition());
                }
                return compare;
            });
            // subList is a view of the sorted list, and the UI-thread task below iterates over it.
            List<BelsatroParticipantData> subList = participants.subList(0, Math.min(resultCount, participants.size()));

            final int maxResults = resultCount;
            BelsatroWorkService.runOnUiThread(() -> {
                // Clearing first rebuilds the rows from scratch, so rows from an earlier update
                // are not kept.
                clear();

                // Load recycler item data
                for (BelsatroParticipantData participant : subList) {
                    // The row count never exceeds maxResults.
                    if (getItemCount() < maxResults) {
                        add(participant.getKey(), participant);
                    }
                }
                notifyDataSetChanged();
            });
        }
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int pos, Object object) {
        MultiShareVH vh = (MultiShareVH) holder;
        BelsatroParticipantData participant = (BelsatroParticipantData) object;
        if (participant == null) {
            return;
        }
        // The user's own vote total. It is shown as the row's number unless a position title
        // replaces it.
        int voteCount = participant.getVoteCountData().getMyVotes().getTotalCount();

        BelsatroImageData img = participant.getImage();
        if (img != null) {
            // The image width follows from its aspect ratio at the fixed row height.
            BelsatroUtil.image(vh.image).setupViewWidth(img.getRatio(), rowHeight, null);
        }
        participant.getImageChooser().sampleSize(rowHeight * 2).to(vh.image);

        // Get style and colors for row
        BelsatroStyle style = this.style;

        String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);

        // Set row colors
        int rowBgColor = Color.WHITE;
        int bottomRowBgColor = Color.BLACK;
        int textColor = Color.BLACK;
        String voteCountText = String.valueOf(voteCount);
        if (style != null) {
            // With positions, the first three rows use the primary colour as background and the
            // secondary colour for the divider, and later rows swap the two. Without positions,
            // only the style's background is applied and the divider stays black.
            if (positions != null) {
                // top 3 style divider
                if (pos < 3) {
                    rowBgColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
                    bottomRowBgColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), Color.WHITE);
                } else {
                    // rest have standard style colors
                    rowBgColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), Color.WHITE);
                    bottomRowBgColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
                }
            } else {
                rowBgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), Color.WHITE);
            }

            textColor = BelsatroUtil.color().hexToColor(style.getTextColor(), Color.BLACK);
            // A non-empty style font key replaces the app's bold font for both texts.
            if (!CTextUtils.isEmpty(style.getFontKey())) {
                boldFont = style.getFontKey();
            }
        }

        // Position number
        if (this.positions != null && this.positions.size() > pos) {
            BelsatroContestOrderingPositionData position = this.positions.get(pos);
            String labelText = position.getTitle();
            if (!CTextUtils.isEmpty(labelText)) {
                voteCountText = labelText;
            }
        }

        vh.itemView.setBackgroundColor(rowBgColor);
        vh.bottomDivider.setBackgroundColor(bottomRowBgColor);

        BelsatroUtil.text(vh.titleText).setFont(boldFont).setTextColor(textColor).html(participant.getTitle());
        BelsatroUtil.text(vh.voteCountText).setFont(boldFont).setTextColor(textColor).html(voteCountText);

        // Rows with zero or negative votes keep their background and divider, but their image and
        // texts are hidden.
        boolean hideText = voteCount <= 0;

        // Hide image and texts when there are no votes
        vh.image.setVisibility(hideText ? View.GONE : View.VISIBLE);
        vh.titleText.setVisibility(hideText ? View.GONE : View.VISIBLE);
        vh.voteCountText.setVisibility(hideText ? View.GONE : View.VISIBLE);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached, because RecyclerView attaches it itself.
        return new MultiShareVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_contest_share_multi_participant_row, parent, false));
    }

    /**
     * Entry point from the fragment. All sorting and trimming runs on the worker, not on the
     * calling thread.
     */
    public void setData(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        BelsatroWorkService.execute(() -> updateParticipants(contest, participants));
    }

    /**
     * Row item view holder class
     */
    public static class MultiShareVH extends RecyclerView.ViewHolder {

        ImageView image;
        TextView titleText;
        TextView voteCountText;
        View bottomDivider;

        /**
         * Looks up the four child views once for each holder, so binding does not search the view
         * tree again.
         */
        public MultiShareVH(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.contest_share_multi_row_image);
            titleText = itemView.findViewById(R.id.contest_share_multi_row_title);
            voteCountText = itemView.findViewById(R.id.contest_share_multi_row_vote_count);
            bottomDivider = itemView.findViewById(R.id.contest_share_multi_row_bottom_divider);
        }
    }
}
