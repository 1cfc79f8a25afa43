/*
 * An image button that shows and toggles whether one item, identified by a type string and a key,
 * is stored as a favourite in a Realm database. Each update overload sets the type and key and
 * then calls updateContent, which queries the favourite records asynchronously and passes
 * found-or-not to applyFavourite. A click runs an async transaction that writes the flipped
 * status. When that finishes, applyFavourite redraws the star, informs the status listener and
 * announces the change for accessibility, and an event carrying the key is then dispatched to the
 * event service.
 */
package com.belsatro.sdk.activity.favourite;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Favourite for 3 type sources of data to be favoured: MapItemData, TimeSlotData and ArticleData
 */
@SuppressWarnings("unused")
public class BelsatroFavouriteView extends AppCompatImageView {

    /**
     * Type and key together select the favourite record; while either is empty, clicks are ignored
     * and the hollow star is shown.
     */
    public String type;
    public String key;

    public BelsatroResultListener<Boolean> statusListener;
    /**
     * Null until the first lookup or toggle result is applied; applyFavourite treats null as
     * unknown, so the first result always redraws even when it is false.
     */
    public Boolean favourite;

    public BelsatroFavouriteView(Context context) {
        this(context, null);
    }

    public BelsatroFavouriteView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BelsatroFavouriteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.favourite = null;

        setImageResource(R.drawable.belsatro_ic_star_hollow_light);
        setOnClickListener(this::onFavouriteClicked);

        BelsatroUtil.accessibility(this).setContentDescription("Favourite Button");
    }

    /**
     * A null item clears type and key through update(String, String), so the view shows the hollow
     * star and ignores clicks.
     */
    public void update(BelsatroMapMarkerData mapMarkerData) {
        if(mapMarkerData == null) {
            update(null, null);
        } else {
            this.type = BelsatroFavouriteType.MAP_MARKER;
            this.key = mapMarkerData.getKey();
            updateContent();
        }
    }

    public void update(BelsatroTimeSlotData timeSlot) {
        if(timeSlot == null) {
            update(null, null);
        } else {
            this.type = BelsatroFavouriteType.TIMESLOT;
            this.key = timeSlot.getKey();
            updateContent();
        }
    }

    public void update(BelsatroArticleData article) {
        if(article == null) {
            update(null, null);
        } else {
            this.type = BelsatroFavouriteType.ARTICLE;
            this.key = article.getKey();
            updateContent();
        }
    }

    public void update(String type, String key) {
        this.type = type;
        this.key = key;
        updateContent();
    }

    public void updateContent() {
        if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
            return;
        }

        // The read reports only whether a matching type and key record exists; the boolean reaches
        // applyFavourite once the async read completes.
        BelsatroRealmHelper.read(realm -> {
            BelsatroFavouriteData data = realm.where(BelsatroFavouriteData.class)
                    .equalTo("type", type)
                    .equalTo("key", key)
                    .findFirst();
            return data != null;
        }).onResult(this::applyFavourite).runTransactionAsync();
    }

    /**
     * A null status is taken as false and always redraws and notifies. A non-null status equal to
     * the current one returns early, so a true arriving after true does not call the listener or
     * repeat the announcement.
     */
    public final void applyFavourite(Boolean newFavouriteStatus) {
        if (newFavouriteStatus == null) {
            this.favourite = false;
        } else {
            boolean favouriteStatusChanged = false;
            if (this.favourite == null || this.favourite != newFavouriteStatus) {
                favouriteStatusChanged = true;
            }
            if (!favouriteStatusChanged) {
                return;
            }
            this.favourite = newFavouriteStatus;
        }

        if (this.favourite) {
            setImageResource(R.drawable.belsatro_ic_star_filled_light);
        } else {
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
        }

        if (statusListener != null) {
            statusListener.onResult(this.favourite);
        }

        BelsatroUtil.accessibility(this).announceForAccessibility(this.favourite ? "Added to favourites" : "Removed from favourites");
    }

    public final void onFavouriteClicked(View view) {
        if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) {
            return;
        }
        BelsatroRealmHelper.transaction(r -> {
            // Derived from the last applied status, with null counted as not favourite, so the
            // first click on an unresolved view marks the item as favourite.
            boolean newStatus = !Boolean.TRUE.equals(favourite);
            BelsatroFavouriteData.toggleFavourite(r, type, key, newStatus);
            return newStatus;
        }).onResult(result -> {
            applyFavourite(result);
            // Once the icon is updated, a message with code 53 and the key as its payload is
            // handed to the event service.
            Message m = new Message();
            m.what = 53;
            m.obj = this.key;
            BelsatroEventService.getInstance().dispatchEvent(m);
        }).runTransactionAsync();
    }

    public Boolean isFavourite() {
        return favourite;
    }

    public void setOnStatusChangedListener(BelsatroResultListener<Boolean> newFavouriteState) {
        this.statusListener = newFavouriteState;
    }

    /**
     * Only redraws and tints the icon from the settings color ids; the favourite field and the
     * database stay unchanged, and a null status leaves the view untouched.
     */
    public void updateFavouriteIconColor(Boolean isFavourite, int favouritePlayerId, int favouriteNotCurrentId){
        if(isFavourite==null){
            return;
        }
        if(isFavourite){
            setImageResource(R.drawable.belsatro_ic_star_filled_light);
            setColorFilter(BelsatroSettings.getColor(favouritePlayerId));
        }else{
            setImageResource(R.drawable.belsatro_ic_star_hollow_light);
            setColorFilter(BelsatroSettings.getColor(favouriteNotCurrentId));
        }
    }

}
