package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * Content of the thank-you popup shown after a vote (and at the end of swipe voting). An article
 * key replaces title and description with an article.
 */
public class BelsatroPopUpVotingThanksData extends RealmObject {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("close_button")
    private BelsatroButtonData closeButton;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroButtonData getCloseButton() {
        return closeButton;
    }

    public String getArticleKey() {
        return articleKey;
    }
}
