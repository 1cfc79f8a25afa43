package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One programme item of a convention, fetched page by page apart from the convention. It belongs
 * to a day (dayId) and a venue (venueId). Queries use the field names key, conventionKey, dayId,
 * articleKey, title, description, timeText, searchTerms and start.
 */
public class BelsatroTimeSlotData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("convention_key")
    private String conventionKey;

    @Expose
    @SerializedName("day_id")
    private String dayId;

    @Expose
    @SerializedName("venue_id")
    private String venueId;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Optional text shown instead of the clock times (e.g. "All day"); when empty the views show
     * start - end.
     */
    @Expose
    @SerializedName("time_text")
    private String timeText;

    /**
     * Extra words the search matches besides title, description and time text.
     */
    @Expose
    @SerializedName("search_terms")
    private RealmList<String> searchTerms;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    public String getKey() {
        return key;
    }

    public String getDayId() {
        return dayId;
    }

    public String getVenueID() {
        return venueId;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTimeText() {
        return timeText;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * The chooser of the slot's image, or null when it has none.
     */
    public ImageChooser getImageChooser() {
        return image != null ? image.getImageChooser() : null;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }
}
