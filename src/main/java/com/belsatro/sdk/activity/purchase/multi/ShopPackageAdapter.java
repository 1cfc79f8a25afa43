/*
 * Shows a vote shop in a RecyclerView, with paid vote packages as selectable rows and an optional
 * out-of-free-votes row that shows either a ticking cooldown or a renewal schedule. Packages enter
 * through add(BelsatroShopPackage), which keeps the highest per-vote price seen as the reference
 * for each row's savings percentage. The shop, contest and participant fields are read only when
 * rows bind, so setting them after binding leaves rows stale until rebound. onCreateHolder wraps
 * every row layout in a FrameLayout held to a 3:4 ratio, and onBindRowHolder sends each row by
 * view type to its holder's update.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopPackage;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.ShopWildCardFormatter;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shop contest package recycler adapter.
 */
@SuppressWarnings("unused")
public class ShopPackageAdapter extends AdvancedAbstractAdapter<BelsatroShopPackage, RecyclerView.ViewHolder> {

    /**
     * View type for paid package rows; unknown view types are also built and bound as this type.
     */
    public static final int TYPE_SHOP_PACKAGE = 0;
    /**
     * View type of the out-of-free-votes row, also used by addOutOfFreeVoteVH as that row's id.
     */
    public static final int TYPE_OUT_OF_FREE_VOTES = 1;

    /**
     * When true, onBindRowHolder stops applying selection state, so each paid row keeps the gold
     * frame it last showed.
     */
    public boolean selectionLocked = false;

    /**
     * Price and vote count of the package with the highest per-vote price so far, kept by
     * add(BelsatroShopPackage) and used to compute each row's savings percentage.
     */
    public long bestVoteCount = 0;
    public long bestPrice = 0;

    public BelsatroShopData shop;
    public BelsatroContestData contestData;
    public BelsatroParticipantData participant;

    /**
     * Row shown when free votes are used up. In cooldown mode it counts down once per second and
     * becomes clickable at zero; otherwise it shows when free votes renew.
     */
    public static class OutOfFreeVotesVH extends RecyclerView.ViewHolder {

        private static final long TIME_UPDATE_INTERVAL = 1000;
        /**
         * Reposts itself every second only while cooldown mode is on and the time view is
         * attached, so the tick stops on its own once the row leaves the window.
         */
        private final Runnable timeUpdateRunnable = new Runnable() {

            @Override
            public void run() {

                updateTime();

                if(!cooldownMode || !timeView.isAttachedToWindow()) return;

                timeView.postDelayed(this, TIME_UPDATE_INTERVAL);
            }
        };

        boolean cooldownMode;
        private long cooldownEndTime;
        private final TextView titleTextView;
        final TextView timeView;

        public OutOfFreeVotesVH(View itemView) {
            super(itemView);

            this.titleTextView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_title_text);
            this.timeView = itemView.findViewById(R.id.belsatro_shop_out_of_free_votes_cooldown_time_view);
            // Restarts the tick when the row is reattached, because the runnable stops reposting
            // while detached.
            this.timeView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if(!cooldownMode) return;
                    timeView.postDelayed(timeUpdateRunnable, TIME_UPDATE_INTERVAL);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {}
            });
        }

        private void updateTime() {
            if(!cooldownMode) return;

            // Clamped at zero so a past end time shows 00:00:00 instead of a negative count.
            long timeDifference = cooldownEndTime - System.currentTimeMillis();
            timeDifference = Math.max(timeDifference, 0);

            // Reads the remaining milliseconds as a UTC time of day to split them into fields:
            // 3,725,000 ms gives 01:02:05.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timeDifference);
            timeView.setText(String.format("%02d:%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY) , calendar.get(Calendar.MINUTE) , calendar.get(Calendar.SECOND)));

            // Check if cooldown has ended
            if(timeDifference <= 0 || (timeDifference <= 1000 && calendar.get(Calendar.SECOND) == 0)) {
                // The second test catches under one second left, such as 400 ms, which already
                // displays 00:00:00; the row is then clickable and titled as a vote.
                itemView.setClickable(true);
                titleTextView.setText(BelsatroSettings.getString(R.string.belsatro_vote));
                return;
            }
            // While time remains the row ignores taps and keeps the out-of-free-votes title.
            itemView.setClickable(false);
            titleTextView.setText(BelsatroSettings.getString(R.string.belsatro_out_of_free_votes));
        }

        /**
         * A renewal config with a cooldown above zero picks timer mode; a missing config or a zero
         * cooldown picks day mode.
         */
        public void update(BelsatroContestData contestData, BelsatroParticipantData participant) {
            Resources res = timeView.getResources();

            // Timer mode
            cooldownMode = (contestData.getContestConfig().getRenewFreeVote() != null && contestData.getContestConfig().getRenewFreeVote().getCooldown() > 0);

            if(cooldownMode) {
                String contestKey = contestData.getKey();
                String participantKey = (participant != null ? participant.getKey() : null);
                // The end time comes from the vote service through a Realm read keyed by contest
                // and participant; the participant key may be null. A missing value becomes -1, so
                // the row at once shows 00:00:00 and becomes clickable.
                Long dbValue = (Long) BelsatroRealmHelper.read(realm -> BelsatroVoteService.getCooldownEndTime(realm, contestKey, participantKey)).getData();

                this.cooldownEndTime = (dbValue != null ? dbValue : -1);
                updateTime();
                timeView.postDelayed(timeUpdateRunnable, TIME_UPDATE_INTERVAL);
            }
            else { // Day mode
                BelsatroRenewFreeVote renewFreeVoteConfig = contestData.getContestConfig().getRenewFreeVote();

                if(renewFreeVoteConfig != null) {
                    // Day mode needs a renewal time; without one no text is set and the view keeps
                    // what it showed before. A count of 1 passes only the time text, while other
                    // counts pass the day count and then the time.
                    int days = renewFreeVoteConfig.getDaysBetween();
                    Date time = renewFreeVoteConfig.getTime();

                    if(time != null) {
                        String text = BelsatroUtil.time().timeFormatShort(time);
                        if (days == 1)
                            timeView.setText(BelsatroSettings.getQuantityString(R.string.belsatro_daily_renew, R.string.belsatro_daily_renews, days, text));
                        else
                            timeView.setText(BelsatroSettings.getQuantityString(R.string.belsatro_daily_renew, R.string.belsatro_daily_renews, days, String.valueOf(days), text));
                    }
                }
            }
        }
    }
    /**
     * Inner rather than static because binding reads the adapter's reference price, shop, contest
     * and participant.
     */
    public class ShopPackageVH extends RecyclerView.ViewHolder {

        private final View goldFrame;
        private final View innerFrame;
        private final TextView titleText;
        private final TextView descriptionText;
        private TextView goldFrameUnitCostText;
        private final TextView unitCostText;
        private final TextView bottomText;
        private final ImageView icon;

        public ShopPackageVH(View view) {
            super(view);
            // Toggles this row's key through the base class selection, then redraws every row so
            // the row selected before loses its gold frame.
            view.findViewById(R.id.belsatro_purchase_row_click_layout).setOnClickListener(v -> {
                long id = getItemId();
                String key = getStringId(id);
                onItemSelected(!isSelected(key), id);
                goldFrameUnitCostText.setSelected(true);
                ShopPackageAdapter.this.notifyDataSetChanged();

            });

            goldFrame = view.findViewById(R.id.belsatro_purchase_row_gold_frame);
            innerFrame = view.findViewById(R.id.belsatro_purchase_row_inner_frame);
            icon = view.findViewById(R.id.belsatro_purchase_row_icon);
            goldFrameUnitCostText = view.findViewById(R.id.belsatro_purchase_row_top_gold_unit_cost_text);
            unitCostText = view.findViewById(R.id.belsatro_purchase_row_unit_cost_text);
            titleText = view.findViewById(R.id.belsatro_purchase_row_title_text);
            descriptionText = view.findViewById(R.id.belsatro_purchase_row_description_text);
            bottomText = view.findViewById(R.id.belsatro_purchase_row_bottom_text);
        }

        /**
         * Selected rows show the gold frame over a white inner background; others hide the frame
         * and go transparent.
         */
        public void setSelected(boolean selected) {
            goldFrame.setVisibility(selected ? View.VISIBLE : View.GONE);
            innerFrame.setBackgroundColor(selected ? Color.WHITE : Color.TRANSPARENT);
        }

        public void update(BelsatroShopPackage shopPackage) {
            shopPackage.getImageChooser()
                    .setDefaultResource(R.drawable.belsatro_votes_large_package)
                    .to(icon); // Package image

            titleText.setText(String.valueOf(shopPackage.getVoteCount())); // Vote count

            descriptionText.setText(shopPackage.getTitle()); // Vote count description


            // Rows with a price of zero or below are treated as free and get no cost text.
            long price = shopPackage.getPrice();
            if(price > 0) {

                // Savings against the reference: reference 100 for 1 vote is 100 per vote, this
                // package 500 for 10 votes is 50 per vote, so (1 - 50/100) * 100 gives 50%. The
                // reference package itself yields 0 and shows no savings.
                double bestVotePrice = (double) bestPrice / bestVoteCount;
                double voteCountPrice = (double) price / shopPackage.getVoteCount();

                int percentageDifference = (int) ((1.0 - (voteCountPrice / bestVotePrice)) * 100);
                String saveText = "";
                if(percentageDifference > 0) {
                    // The percentage is passed to the string resource as a format argument and
                    // also appended after it.
                    saveText = BelsatroSettings.getString(R.string.belsatro_save_money, percentageDifference) + " " + percentageDifference + "%";
                }


                unitCostText.setGravity(Gravity.CENTER);
                goldFrameUnitCostText.setGravity(Gravity.CENTER);

                // Per-vote price divided by 100 before formatting, e.g. price 499 for 10 votes
                // gives 0.499.
                double priceValue = (double) price / shopPackage.getVoteCount() / 100D;
                ShopWildCardFormatter formatter = new ShopWildCardFormatter(shop, shopPackage)
                        .setContestData(contestData)
                        .setParticipant(participant);

                if(shop != null) {
                    // The shop's currency template gets {price} replaced with the formatted unit
                    // price and "/vote" appended, then the formatter fills in the remaining
                    // wildcards using shop, package, contest and participant.
                    String costText = formatter.format(shop.getCurrencyTemplate().replace("{price}", shop.formatPrice(priceValue)) + "/" + unitCostText.getResources().getString(R.string.belsatro_vote));

                    if (TextUtils.isEmpty(saveText)) {
                        unitCostText.setText(costText);
                    } else {
                        unitCostText.setText(costText + " | " + saveText);
                    }
                    // The gold frame text always joins cost and savings with a space, even when
                    // savings is empty.
                    goldFrameUnitCostText.setText(costText + " " + saveText);
                    bottomText.setText(shopPackage.getPriceString(formatter, shop));
                }
            }
            else {
                // Recycled holders may still hold a paid package's texts, so free rows clear all
                // three.
                handleFreeVoteConditions();
            }
        }

        private void handleFreeVoteConditions()
        {
            unitCostText.setText("");

            goldFrameUnitCostText.setText("");
            bottomText.setText("");
        }

    }

    /**
     * Allows at most one selected package and disallows deselection in the base adapter.
     */
    public ShopPackageAdapter() {
        setMaxSelectCount(1);
        setDeSelectAllowed(false);
    }

    /**
     * Keeps as reference the package with the highest price per vote. With 100/1, 450/5 and 800/10
     * added in any order the reference stays 100 for 1 vote. Rows bound before a later add changes
     * the reference keep their old percentages until rebound.
     */
    public void add(BelsatroShopPackage pack) {

        double localPrice = (double) pack.getPrice() / pack.getVoteCount();

        // A vote count of zero marks that no package has been added yet, so the first package
        // always becomes the reference.
        if(bestVoteCount == 0 || localPrice > (double) bestPrice / bestVoteCount) {
            bestPrice = pack.getPrice();
            bestVoteCount = pack.getVoteCount();
        }

        add(pack.getKey(), pack);
    }

    public void addOutOfFreeVoteVH() {
        // This row carries no package item and is keyed by a fixed string id.
        add(TYPE_OUT_OF_FREE_VOTES, "TYPE_OUT_OF_FREE_VOTES", null, TYPE_OUT_OF_FREE_VOTES);
    }

    public void setShop(BelsatroShopData shop) {
        this.shop = shop;
    }

    public void setContestData(BelsatroContestData contestData) {
        this.contestData = contestData;
    }

    public void setParticipant(BelsatroParticipantData participant) {
        this.participant = participant;
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        //Setup layout and ratio
        ViewGroup root = new FrameLayout(parent.getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                float aspectRatio = 3f/4f; //Ratio 3 : 4

                // The first pass measures normally; its result is replaced by an exact pass using
                // the sizes BelsatroVideoView.getDimensFromRatio derives from the specs and the
                // 3/4 ratio.
                final int updatedSpecs[] =  BelsatroVideoView.getDimensFromRatio(this, widthMeasureSpec, heightMeasureSpec, aspectRatio);

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(updatedSpecs[0], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(updatedSpecs[1], MeasureSpec.EXACTLY)
                );
            }
        };

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType)
        {
            case TYPE_OUT_OF_FREE_VOTES:
                root.addView(inflater.inflate(R.layout.belsatro_shop_out_of_free_votes, root, false));
                return new OutOfFreeVotesVH(root);

            default:
            case TYPE_SHOP_PACKAGE:
                root.addView(inflater.inflate(R.layout.belsatro_purchase_product_row, root, false));
                return new ShopPackageVH(root);
        }
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroShopPackage item) {
        switch (getItemViewType(position))
        {
            default:
            case TYPE_SHOP_PACKAGE:
            {
                ShopPackageVH shopPackageVH = (ShopPackageVH) holder;

                shopPackageVH.update(item);

                // With selection locked, paid rows are redrawn without touching their frame state.
                if (!selectionLocked)
                {
                    shopPackageVH.setSelected(isSelected(getStringId(holder.getItemId())));
                }
                break;
            }
            case TYPE_OUT_OF_FREE_VOTES:
            {
                OutOfFreeVotesVH outOfFreeVotesVh= (OutOfFreeVotesVH) holder;
                // Without both a contest and a participant the row is left with no click listener
                // and no update.
                if (contestData == null || participant == null)
                    break;
                holder.itemView.setOnClickListener(view ->
                {
                    // A tap casts a vote for this contest and participant through the vote service
                    // and redraws all rows.
                    BelsatroVoteService.getInstance().setVote(contestData.getKey(), participant.getKey(), null, null, true);
                    notifyDataSetChanged();
                });
                // Setting a click listener makes a View clickable, so this turns it off until
                // updateTime sees the cooldown end; in day mode the row stays unclickable.
                holder.itemView.setClickable(false);
                outOfFreeVotesVh.update(contestData, participant);
                break;
            }

        }
    }

    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    public void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
    }



}
