package com.belsatro.sdk.db.realm.model.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A survey: its fields (article fields, the inputs among them), look, buttons and the window
 * between start and end in which it can be answered; a null start or end leaves that side open.
 */
public class BelsatroSurveyData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("fields")
    private RealmList<ArticleFieldData> fields;

    @Expose
    @SerializedName("settings")
    private BelsatroSurveySettingsData settings;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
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

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public BelsatroSurveySettingsData getSettings() {
        return settings;
    }
}
