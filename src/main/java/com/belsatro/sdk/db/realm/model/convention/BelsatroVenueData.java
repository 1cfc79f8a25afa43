/*
 * Realm model of one convention venue, read by Gson from its exposed fields and keyed by id.
 * Besides a title and an ordering number, it carries an image, a style, a navigation target and an
 * article key. getImageChooser hands out the image's chooser, or null when the venue has no image.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A venue (stage, room) of a convention. Time slots name their venue by its id; position orders
 * the venue rows.
 */
public class BelsatroVenueData extends RealmObject {

    /**
     * Primary key of the whole venue table, not combined with any convention key. Two venues with
     * the same id therefore share one stored row.
     */
    @Expose
    @PrimaryKey
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * An int, so it is 0 when the JSON leaves it out.
     */
    @Expose
    @SerializedName("position")
    private int position;

    /**
     * BelsatroImageData uses its key as primary key, so venues and time slots that name the same
     * image key refer to one stored image.
     */
    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    /**
     * The chooser of the venue's image, or null when it has none.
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

    public String getArticleKey() {
        return articleKey;
    }
}
