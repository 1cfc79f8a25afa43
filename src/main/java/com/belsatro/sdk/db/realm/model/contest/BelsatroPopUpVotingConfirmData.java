package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import io.realm.RealmObject;

/**
 * Content of the popup that asks the user to confirm a vote. Title and description may hold the
 * {participant_title} template; an article key replaces both with an article.
 */
public class BelsatroPopUpVotingConfirmData extends RealmObject {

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
    @SerializedName("positive_button")
    private BelsatroButtonData positiveButton;

    @Expose
    @SerializedName("negative_button")
    private BelsatroButtonData negativeButton;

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

    public BelsatroButtonData getPositiveButton() {
        return positiveButton;
    }

    public BelsatroButtonData getNegativeButton() {
        return negativeButton;
    }

    public String getArticleKey() {
        return articleKey;
    }
}
