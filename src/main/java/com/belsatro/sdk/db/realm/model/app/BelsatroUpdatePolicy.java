package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * RealmObject model for the app update policy. Used as part of the parent BelsatroAppData. When
 * Google Play offers an update, the splash opens the update screen for a "suggested" or "forced"
 * policy; the update screen shows the article and title given here.
 */
public class BelsatroUpdatePolicy extends RealmObject {

    /**
     * "suggested" or "forced"; any other value shows no update screen.
     */
    @Expose
    @SerializedName("policy")
    private String policy;

    /**
     * Article shown on the update screen (its "intent_article_key").
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * Title of the update screen (its "intent_title"). Null leaves the default title.
     */
    @Expose
    @SerializedName("title")
    private String title;

    public String getPolicy() {
        return policy;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public String getTitle() {
        return title;
    }
}
