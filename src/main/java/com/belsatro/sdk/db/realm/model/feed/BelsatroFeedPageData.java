package com.belsatro.sdk.db.realm.model.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for one page of a feed: its articles and the key of the page after it.
 */
public class BelsatroFeedPageData extends RealmObject {

    @Expose
    @SerializedName("content")
    private RealmList<BelsatroArticleData> content;

    /**
     * Null on the last page.
     */
    @Expose
    @SerializedName("next_page_key")
    private String nextPageKey;

    public BelsatroFeedPageData() {
    }

    public RealmList<BelsatroArticleData> getContent() {
        return content;
    }

    public String getNextPageKey() {
        return nextPageKey;
    }
}
