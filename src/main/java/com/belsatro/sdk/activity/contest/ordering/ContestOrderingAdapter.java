/*
 * Lets the user rank contest participants by dragging rows, then turns the ranking into votes.
 * update sorts the participants, builds a header view once and inserts it at the first participant
 * with no votes of its own. Rows above that header take the matching ordering slot from ordering,
 * with its icon or title, vote count and style. Drags move rows through the base adapter;
 * onItemMove then finds the header again and restyles the two swapped holders. The field
 * headerPosition is shared by binding, drag checks and saving, and onItemMove relies on the header
 * views that update creates. saveOrder runs persistOrder off the UI thread; it gives each ranked
 * participant its slot's votes, sends changed votes to the vote service and writes the result to
 * Realm.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.accessibility.BelsatroContestAccessibility;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedDragAndDropAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContestOrderingAdapter extends AdvancedDragAndDropAdapter<BelsatroParticipantData, ContestOrderingAdapter.ParticipantOrderingVH> {

    /**
     * Holds the views of one participant row. The title and result number get the bold app font
     * and the description gets the normal one.
     */
    public static class ParticipantOrderingVH extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView playIcon;
        TextView title;
        TextView description;
        CardView resultCard;
        TextView resultText;
        ImageView resultIcon;
        ImageView dragHandle;
        View touchView;
        View bottomDivider;

        public ParticipantOrderingVH(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.belsatro_ordering_participant_row_image);
            playIcon = itemView.findViewById(R.id.belsatro_ordering_participant_row_play_icon);
            title = itemView.findViewById(R.id.belsatro_ordering_participant_row_title);
            description = itemView.findViewById(R.id.belsatro_ordering_participant_row_description);
            resultCard = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_layout);
            resultText = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_number);
            resultIcon = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_image);
            dragHandle = itemView.findViewById(R.id.belsatro_ordering_participant_row_drag_handle);
            touchView = itemView.findViewById(R.id.belsatro_ordering_participant_row_touch_view);
            bottomDivider = itemView.findViewById(R.id.belsatro_ordering_participant_row_bottom_divider);

            String fontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
            String normalFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
            BelsatroUtil.text(title).setFont(fontKey);
            BelsatroUtil.text(description).setFont(normalFontKey);
            BelsatroUtil.text(resultText).setFont(fontKey);
        }

        /**
         * Restyles a row for the place it holds. A row is placed when its position is above
         * headerPosition and an ordering slot exists for it. A placed row shows the result card
         * with the slot's icon or its title, and its drag handle is forced INVISIBLE. Null
         * divisibleOverride and dragHandleVisibility let the default rules apply. When
         * dragHandleVisibility is null, the handle keeps its current visibility.
         */
        public void updateOrderData(int position, int itemCount, int headerPosition, BelsatroContestOrderingData ordering, boolean animate, Boolean divisibleOverride, Integer dragHandleVisibility) {

            // Keeps the current background color so the color change below can animate from it.
            // The value stays null when the background is not a plain ColorDrawable.
            Drawable drawable = itemView.getBackground();
            Integer lastColor = null;
            if (drawable instanceof ColorDrawable) {
                lastColor = ((ColorDrawable) drawable).getColor();
            }

            BelsatroStyle positionStyle = null;
            // Text color override taken from the position style's text color. It is separate from
            // iconTint, which comes from a slot's own style.
            Integer icontTint = null;

            // Zero means the color is not set. A zero backgroundColor makes the position style
            // fallback below apply.
            int primaryColor = 0;
            int secondaryColor = 0;
            Integer iconTint = null;
            int backgroundColor = 0;

            // Card color for a slot that has no icon. It is left null when the slot style gives no
            // background color.
            Integer bgColor = null;

            boolean isValidPosition = false;

            if (ordering != null) {
                positionStyle = ordering.getPositionStyle();
                // The ordering-wide icon is the default, and a slot's own icon replaces it.
                ImageIdentifierInterface icon = ordering.getPositionIcon();

                RealmList<BelsatroContestOrderingPositionData> positions = ordering.getPositions();
                // Example: with headerPosition 2 and 5 slots, rows 0 and 1 are placed. With
                // headerPosition 4 and 3 slots, rows 0 to 2 are placed, and row 3 is not because
                // it has no slot.
                isValidPosition = position < headerPosition && position < positions.size();

                if (isValidPosition) {

                    BelsatroContestOrderingPositionData positionData = positions.get(position);
                    if (positionData != null) {
                        if (positionData.getIcon() != null) {
                            icon = positionData.getIcon();
                        }

                        BelsatroStyle style = positionData.getStyle();
                        if (style != null) {

                            String styleBgColor = style.getBgColor();
                            if (!CTextUtils.isEmpty(styleBgColor)) {
                                bgColor = HexColors.parseHexColor(styleBgColor);
                            }

                            String styledHexPrimaryColor = style.getPrimaryColor();
                            if (!CTextUtils.isEmpty(styledHexPrimaryColor)) {
                                // A slot's primary color becomes the row background and takes
                                // precedence over the position style colors.
                                backgroundColor = BelsatroUtil.color().hexToColor(styledHexPrimaryColor);
                            }

                            String iconTintColor = style.getIconTint();
                            if (!CTextUtils.isEmpty(iconTintColor)) {
                                iconTint = HexColors.parseHexColor(iconTintColor);
                            }
                        }

                        // An icon replaces the card look: the card becomes flat and transparent.
                        // Without an icon, the card is raised and uses the slot's background color
                        // when one is set.
                        if (icon != null) {
                            resultIcon.setVisibility(View.VISIBLE);
                            icon.getImageChooser().to(resultIcon);
                            if (iconTint != null) {
                                BelsatroUtil.image(resultIcon).changeIconTint(iconTint);
                            }
                            resultCard.setCardElevation(0);
                            resultCard.setCardBackgroundColor(Color.TRANSPARENT);
                        } else {
                            resultIcon.setVisibility(View.GONE);

                            if (bgColor != null) {
                                resultCard.setCardBackgroundColor(bgColor);
                            }

                            resultCard.setCardElevation(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
                        }

                        // With no title, the slot's vote count is shown instead, so a slot worth 5
                        // votes shows "5".
                        String resultTitle = positionData.getTitle();
                        if (CTextUtils.isEmpty(resultTitle)) {
                            resultTitle = String.valueOf(positionData.getVotes());
                        }

                        resultText.setText(resultTitle);
                    }
                }
            }

            // The position style applies to every row, placed or not.
            if (positionStyle != null) {
                String iconTintColor = positionStyle.getTextColor();
                if (!CTextUtils.isEmpty(iconTintColor)) {
                    icontTint = HexColors.parseHexColor(iconTintColor);
                }

                String styledHexPrimaryColor = positionStyle.getPrimaryColor();
                if (!CTextUtils.isEmpty(styledHexPrimaryColor)) {
                    primaryColor = BelsatroUtil.color().hexToColor(styledHexPrimaryColor);
                }

                String styledHexSecondaryColor = positionStyle.getSecondaryColor();
                if (!CTextUtils.isEmpty(styledHexSecondaryColor)) {
                    secondaryColor = BelsatroUtil.color().hexToColor(styledHexSecondaryColor);
                }
            }

            // Placed rows fall back to the primary color and unplaced rows to the secondary color,
            // so the two groups differ when no slot color is set.
            if (backgroundColor == 0 && positionStyle != null) {
                backgroundColor = isValidPosition ? primaryColor : secondaryColor;
            }

            // Swaps in the secondary color for placed rows. This value only feeds the divider
            // color set at the end.
            if (isValidPosition) {
                primaryColor = secondaryColor;
            }

            // Text follows the contrast of the background unless the position style sets a text
            // color.
            int contrastColor = BelsatroUtil.color().getContrastColor(backgroundColor);
            int textColor = contrastColor;
            if (icontTint != null) {
                textColor = icontTint;
            }

            title.setTextColor(textColor);
            description.setTextColor(textColor);
            BelsatroUtil.image(dragHandle).changeIconTint(textColor);

            resultCard.setVisibility(isValidPosition ? View.VISIBLE : View.GONE);
            resultText.setTextColor(textColor);

            // The ripple uses the contrast color even when the text color is overridden.
            BelsatroUtil.view(touchView).setupRippleBackground(0, contrastColor);

            // Animates from the color captured at the start, which matters during drag swaps where
            // animate is true.
            BelsatroUtil.view(itemView).changeViewBackgroundColor(animate, backgroundColor, lastColor);

            bottomDivider.setBackgroundColor(BelsatroUtil.color().getContrastColor(backgroundColor));

            // By default the divider is hidden under the row just above the header and under the
            // last row. For example, with headerPosition 2 the row at 1 has none, and with 6 items
            // the row at 5 has none.
            if (divisibleOverride != null) {
                bottomDivider.setVisibility(divisibleOverride ? View.VISIBLE : View.GONE);
            } else {
                int showDivisible = position + 1;
                if (showDivisible != headerPosition && showDivisible < itemCount) {
                    bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    bottomDivider.setVisibility(View.GONE);
                }
            }

            if (isValidPosition) {
                dragHandleVisibility = View.INVISIBLE;
            }

            if (dragHandleVisibility != null) {
                dragHandle.setVisibility(dragHandleVisibility);
            }

            // Sets the final divider color and replaces the contrast color set earlier. Placed
            // rows get the secondary color and other rows the primary color; both are 0 when there
            // is no position style.
            bottomDivider.setBackgroundColor(primaryColor);
        }
    }

    /**
     * Adapter index of the header row. Rows at smaller indexes are ranked and take ordering slots.
     */
    public int headerPosition = 0;
    /**
     * Fixed row height used to size each participant image's width from its aspect ratio.
     */
    public final int rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_ordering_participant_row_height);
    /**
     * Ordering configuration of the current contest, set by update. It may be null, and every use
     * checks for that.
     */
    public BelsatroContestOrderingData ordering;

    /**
     * Header views created once by update and reused on later updates and by onItemMove.
     */
    public TextView headerText;
    public ImageView headerDivider;
    public View headerView;
    /**
     * Contest key reported in the analytics event when votes change.
     */
    public String contestKey;

    /**
     * positionStyleEngine gives the header its background color from the position style.
     * headerStyleEngine gives the divider its tint from the contest style.
     */
    public final StyleUtilEngine positionStyleEngine = BelsatroUtil.style();
    public final StyleUtilEngine headerStyleEngine = BelsatroUtil.style();

    public ContestOrderingAdapter(Activity activity) {
        super(activity);
        // Participants are added under their keys, so stable ids keep rows tied to participants
        // while they move.
        setHasStableIds(true);
    }

    /**
     * Runs when a drag ends and rebinds every row, so placement, colors and dividers match the
     * final order.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        notifyDataSetChangedWithBackOff(recyclerView);
    }

    public void notifyDataSetChangedWithBackOff(RecyclerView recyclerView) {
        // The rebind runs only when the callback sees isComputingLayout() as false. The callback returns false
        // while it skipped the rebind and true once the rebind has run; 100 is the back-off passed
        // to the work service.
        long backOff = 100;
        BelsatroWorkService.runOnUiThreadWithBackOff(() -> {
            if (recyclerView.isComputingLayout()) {
                return false;
            } else {
                notifyDataSetChanged();
                return true;
            }
        }, backOff);
    }

    /**
     * Dragging is allowed for every row while there are more slots than rows above the header.
     * Once the slots are full, only rows at or above the header may move. For example, with 3
     * slots and the header at 1 every row can move; with the header at 3, only rows 0 to 3 can.
     */
    @Override
    public final boolean isDragAllowed(RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ParticipantOrderingVH)) {
            return false;
        }

        if (ordering == null) {
            return false;
        }

        RealmList<BelsatroContestOrderingPositionData> positions = ordering.getPositions();
        boolean dragAllowed = (positions != null ? positions.size() : 0) > headerPosition;

        if (!dragAllowed) {
            dragAllowed = viewHolder.getAbsoluteAdapterPosition() <= headerPosition;
        }

        // Hides the dragged row's divider so it does not show while the row floats.
        if (dragAllowed) {
            ((ParticipantOrderingVH) viewHolder).bottomDivider.setVisibility(View.GONE);
        }
        return dragAllowed;
    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder, int fromPosition, int toPosition) {
        super.onItemMove(fromViewHolder, toViewHolder, fromPosition, toPosition);
        // The old index is kept to decide below whether the header text needs refreshing.
        int oldPosition = headerPosition;
        // Falls back to 0 when no header item is found.
        headerPosition = 0;

        // The header row is the first item with one of the header type ids
        for (int i = 0; i < getItemCount(); i++) {
            AdapterItem item = getAdapterItem(i);
            if (item != null && (item.getTypeID() == AdapterItem.TYPE_HEADER ||
                    item.getTypeID() == AdapterItem.TYPE_SMALL_HEADER)) {
                headerPosition = i;
                break;
            }
        }

        int itemCount = getItemCount();
        QLog.d("ContestOrderingAdapter", "headerPosition[%s] fromPosition[%s] toPosition[%s]", headerPosition, fromPosition, toPosition);

        // After the swap, the dragged holder sits at toPosition, so it is styled for that index
        // with animation and no divider. The other holder takes fromPosition and keeps the default
        // divider rule.
        if (fromViewHolder instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) fromViewHolder).updateOrderData(toPosition, itemCount, headerPosition, ordering, true, false, null);
        }
        if (toViewHolder instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) toViewHolder).updateOrderData(fromPosition, itemCount, headerPosition, ordering, true, null, null);
        }


        // Because && binds tighter than ||, this runs when the header has just moved to index 0,
        // or when it was at 0 before. The text shows only when no row is ranked above the header.
        if (oldPosition != headerPosition && headerPosition == 0 || oldPosition == 0) {
            headerText.setVisibility(headerPosition != 0 ? View.GONE : View.VISIBLE);
            Integer iconTint = headerStyleEngine.getIconTint();
            BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
        }

    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Hides the divider as soon as a drag starts, before any move happens.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof ParticipantOrderingVH) {
            ((ParticipantOrderingVH) viewHolder).bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Saves on the work service's thread. The listener gets the Realm transaction's success flag,
     * or nothing if it is null.
     */
    public void saveOrder(BelsatroResultListener<Boolean> listener) {
        BelsatroWorkService.execute(() -> persistOrder(listener));
    }

    /**
     * Sorts the participants, then adds them and the header. Every participant must have vote
     * count data with a my-votes record, because the comparator and the loop below read them
     * without null checks.
     */
    public void update(BelsatroContestData contestData, List<BelsatroParticipantData> items) {
        // Sort order: when either participant has votes of its own, the higher count comes first.
        // Otherwise, when either has a stored position, the lower position comes first. Otherwise
        // the higher running number comes first. For example, 3 votes vs 0 puts the first
        // participant ahead, and positions 2 and 5 with no votes put 2 ahead.
        Collections.sort(items, (o1, o2) -> {

            VoteCountData c1Vote = o1.getVoteCountData();
            VoteCountData c2Vote = o2.getVoteCountData();

            int c1Count = c1Vote.getMyVotes().getTotalCount();
            int c2Count = c2Vote.getMyVotes().getTotalCount();

            int v1Position = c1Vote.getPosition();
            int v2Position = c2Vote.getPosition();

            if (Math.max(c2Count, c1Count) > 0) {
                return Integer.compare(c2Count, c1Count);
            }

            if (Math.max(v2Position, v1Position) > 0) {
                return Integer.compare(v1Position, v2Position);
            }

            return Integer.compare(o2.getRunningNumber(), o1.getRunningNumber());
        });

        this.contestKey = contestData.getKey();

        headerStyleEngine.setStyle(contestData.getStyle());

        // The contest config is read without a null check. Only the ordering it holds may be null.
        this.ordering = contestData.getContestConfig().getOrdering();

        // The header is inflated only on the first update, so its position count text keeps the
        // first contest's value.
        if (headerView == null) {
            Activity activity = weakActivity.get();
            // Falls back to the settings context when the activity reference has been cleared.
            Context context = activity == null ? BelsatroSettings.getContext() : activity;

            headerView = LayoutInflater.from(context).inflate(R.layout.belsatro_contest_ordering_header, null, false);

            headerText = headerView.findViewById(R.id.belsatro_ordering_header_text);

            int positionCount = 0;
            if (ordering != null) {
                positionCount = ordering.getPositions().size();
            }

            headerText.setText(BelsatroSettings.getString(R.string.belsatro_ordering_contest_header_text, positionCount));
            headerDivider = headerView.findViewById(R.id.belsatro_ordering_header_divider);
            headerText.setVisibility(headerPosition != 0 ? View.GONE : View.VISIBLE);
            Integer iconTint = headerStyleEngine.getIconTint();
            BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
        }

        // Index of the first participant with no votes, where the header goes. Votes of [3, 2, 0,
        // 0] give index 2. When every participant has votes, it stays null and becomes 0.
        Integer firstNewContentIndex = null;

        int index = 0;
        for (BelsatroParticipantData item : items) {
            VoteCountData voteCount = item.getVoteCountData();
            int count = voteCount.getMyVotes().getTotalCount();
            if (firstNewContentIndex == null && count == 0) {
                firstNewContentIndex = index;
            }
            // Participants are keyed by their key, which is also the basis of the stable ids.
            add(item.getKey(), item);
            index++;
        }

        if (firstNewContentIndex == null) {
            firstNewContentIndex = 0;
        }

        // A header position above 0 from an earlier update is kept. Only a 0 is replaced by the
        // new index, even though the header itself is inserted at the new index.
        headerPosition = headerPosition > 0 ? headerPosition : firstNewContentIndex;

        addHeader(firstNewContentIndex, headerView);

        String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        // -1 is opaque white as an ARGB int. It is the header background when there is no
        // ordering.
        int headerBackgroundColor = -1;
        int headerTextColor;
        if (ordering != null) {
            BelsatroStyle positionBelsatroStyle = ordering.getPositionStyle();
            positionStyleEngine.setStyle(positionBelsatroStyle);
            headerBackgroundColor = positionStyleEngine.getBackgroundColor();
        }

        // The header text contrasts with the header background, so it stays readable on any
        // position style color.
        headerTextColor = BelsatroUtil.color().getContrastColor(headerBackgroundColor);
        BelsatroUtil.text(headerText).setFont(boldFont);
        headerText.setTextColor(headerTextColor);
        headerView.setBackgroundColor(headerBackgroundColor);
        // The header text shows only when the header is at the top, meaning no participant is
        // ranked yet.
        headerText.setVisibility(headerPosition == 0 ? View.VISIBLE : View.GONE);

        Integer iconTint = headerStyleEngine.getIconTint();
        BelsatroUtil.image(headerDivider).changeIconTint(iconTint);
    }

    @Override
    public final void onBindRowHolder(ParticipantOrderingVH holder, int position, BelsatroParticipantData data) {
        // A null item leaves a blank, transparent row and skips all listeners and styling.
        if (data == null) {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.title.setText("");
            return;
        }

        BelsatroUtil.text(holder.title).html(data.getTitle());
        String description = data.getDescription();
        BelsatroUtil.text(holder.description)
                .html(description)
                .setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Pressing the drag handle or the result card starts dragging right away
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDrag(holder);
            }
        // Returning false lets the touch continue to the views, so the press is not consumed here.
        return false;
        });
        holder.resultCard.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDrag(holder);
            }
            return false;
        });

        BelsatroImageData image = data.getImage();
        if (image != null) {
            // The image width is set from its aspect ratio and the fixed row height before the
            // image loads. Without image data the width is left unchanged.
            BelsatroUtil.image(holder.image).setupViewWidth(image.getRatio(), rowHeight, null);
        }
        data.getImageChooser().to(holder.image);

        // The play icon marks participants that have a video.
        holder.playIcon.setVisibility(data.getVideo() == null ? View.GONE : View.VISIBLE);

        // A row with an article key opens that article. Otherwise it opens the participant itself,
        // unless the settings require an article, in which case the row does nothing on tap.
        String articleKey = data.getArticleKey();
        if (!CTextUtils.isEmpty(articleKey)) {
            holder.touchView.setOnClickListener(new OnBelsatroContentClick()
                    .setTarget("article")
                    .setArticleKey(articleKey));
        } else if (!BelsatroSettings.getBoolean(R.bool.belsatro_ordering_article_required)) {
            holder.touchView.setOnClickListener(new OnBelsatroContentClick()
                    .setData(data));
        } else {
            holder.touchView.setOnClickListener(null);
        }

        // Rows at or below the header lose their drag handle (GONE) once the header is at or past
        // the slot count, meaning all slots are filled. This matches isDragAllowed. For example,
        // with 3 slots and the header at 3, row 5 has no handle; with the header at 1 it keeps
        // one.
        boolean touchable = true;

        if (position >= headerPosition) {
            int positionCount = 0;
            if (ordering != null) {
                RealmList<BelsatroContestOrderingPositionData> positions = ordering.getPositions();
                if (positions != null) {
                    positionCount = positions.size();
                }
            }

            if (headerPosition >= positionCount) {
                touchable = false;
            }
        }

        BelsatroStyle participantStyle = data.getStyle();
        BelsatroAccessibilityData overrideAccessibility = (participantStyle != null) ? participantStyle.getAccessibility() : null;

        // position is zero-based and counts the header row, so one is added above the header only
        // and the first participant is announced as "Position 1".
        String accessibilityHiddenText = "Position " + (position < headerPosition ? position + 1 : position) + " ." + data.getTitle();
        // Gives screen readers the row's position text, marked as an ordering contest participant,
        // with any accessibility data from the participant's style replacing the defaults.
        BelsatroContestAccessibility accessibility = new BelsatroContestAccessibility(holder.touchView);
        accessibility.setContestType("ordering");
        accessibility.setContentForParticipant(true);
        accessibility.setParticipantContent(accessibilityHiddenText);
        accessibility.setAccessibilityData(overrideAccessibility);

        // Binding never animates the color and uses the default divider rule. Placed rows still
        // end up with an invisible handle.
        holder.updateOrderData(
                position,
                getItemCount(),
                headerPosition,
                ordering,
                false,
                null,
                touchable ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public ParticipantOrderingVH onCreateHolder(ViewGroup parent, int viewType) {
        return new ParticipantOrderingVH(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_contest_ordering_participant_row, parent, false)
        );
    }

    /**
     * Turns the current row order into votes. An item index below headerPosition that has a slot
     * gets that slot's votes, and every other item gets 0. For example, with slot votes [10, 5, 3]
     * and the header at 2, items 0 and 1 get 10 and 5 and the rest get 0.
     */
    public final void persistOrder(BelsatroResultListener listener) {

        List<BelsatroParticipantData> participantsToSave = new ArrayList<>();
        // Without an ordering, the empty list makes every participant's votes 0.
        RealmList<BelsatroContestOrderingPositionData> positions = (ordering != null ? ordering.getPositions() : new RealmList<>());

        int countNewVotes = 0;
        int topVotes = 0;
        int newVotes = 0;
        for (int i = 0; i < getRealItemCount(); i++) {
            BelsatroParticipantData participant = this.getItem(i);

            if (participant == null) {
                continue;
            }

            VoteCountData voteCount = participant.getVoteCountData();
            BelsatroMyVotes myVotes = voteCount.getMyVotes();

            // The index is sent to the vote service and stored as the participant's position, so
            // the next sort in update can restore this order.
            int position = i;

            // Reset for each participant so an unranked one gets 0 and not the previous
            // participant's votes.
            newVotes = 0;
            BelsatroContestOrderingPositionData positionData = null;
            if (headerPosition > position && positions.size() > position) {
                positionData = positions.get(position);

                if (positionData != null) {
                    // Counts the participants that got a slot; the count is reported as top_count.
                    topVotes++;
                    newVotes = positionData.getVotes();
                }
            }

            // The vote service is called only when the stored total differs from the new value,
            // and only those calls count as changes.
            if (myVotes.getTotalCount() != newVotes) {
                QLog.d("ContestOrderingAdapter", "Save p[%s] v[%s / %s]", participant.getTitle(), myVotes.getTotalCount(), newVotes);
                countNewVotes++;
                BelsatroVoteService.getInstance().setMultiVote("voteonly",
                        participant.getContestKey(),
                        participant.getKey(),
                        newVotes,
                        null,
                        null,
                        null,
                        true,
                        position);
            }

            // The free and total counts are both set to the slot's votes, whether or not they
            // changed.
            myVotes.setFreeCount(newVotes);
            myVotes.setTotalCount(newVotes);
            voteCount.setMyVotes(myVotes);
            voteCount.setPosition(position);
            participant.setVoteCountData(voteCount);
            participantsToSave.add(participant);
        }

        // An analytics event is logged only when at least one participant's votes changed.
        if (countNewVotes > 0) {
            BelsatroAnalytic
                    .event("ordering")
                    .addData("key", contestKey)
                    .addData("change_count", countNewVotes)
                    .addData("top_count", topVotes)
                    .log();
        }

        // Runs asynchronously. Vote data that Realm does not yet manage is copied in, and each
        // my-votes record is copied as a new managed object before the vote data is saved again.
        BelsatroRealmHelper.transaction(realm -> {
            for (BelsatroParticipantData participant: participantsToSave) {
                VoteCountData voteCount = participant.getVoteCountData();
                voteCount = voteCount.isManaged() ? voteCount : realm.copyToRealmOrUpdate(voteCount);
                BelsatroMyVotes myVotes = voteCount.getMyVotes();
                myVotes = realm.copyToRealm(myVotes);
                voteCount.setMyVotes(myVotes);
                realm.copyToRealmOrUpdate(voteCount);
            }
        }).onAfterTransaction((success) -> {
            if (listener != null) {
                listener.onResult(success);
            }
        }).runTransactionAsync();
    }
}
