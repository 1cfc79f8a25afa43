/*
 * Realm model of one day of a convention programme, read by Gson from its exposed JSON fields. It
 * has only getters, so a day's values come solely from the parsed data.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

import java.util.Date;

/**
 * One day of a convention programme. Its time slots point back to it through their dayId; the
 * start and end bound the day's timeline.
 */
public class BelsatroConventionDayData extends RealmObject {

    /**
     * Not a primary key, so this class itself does not make the id unique; time slots are matched
     * to a day by comparing their dayId with it.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("top_text")
    private String topText;

    @Expose
    @SerializedName("bottom_text")
    private String bottomText;

    /**
     * start and end stay null when the JSON leaves them out. Nothing in this class requires start
     * to come before end.
     */
    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTopText() {
        return topText;
    }

    public String getBottomText() {
        return bottomText;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public BelsatroStyle getStyle() {
        return style;
    }
}
