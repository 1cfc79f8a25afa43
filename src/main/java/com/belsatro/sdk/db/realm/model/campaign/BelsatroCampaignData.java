package com.belsatro.sdk.db.realm.model.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a campaign: an article that describes it, a time window in which codes can be
 * claimed, the user's own code once claimed, and a link the code can be used at.
 */
public class BelsatroCampaignData extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("campaign_key")
    private String campaignKey;

    @Expose
    @SerializedName("article_key")
    private String articleKey;

    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    /**
     * Whether only a logged-in user can claim a code.
     */
    @Expose
    @SerializedName("is_auth_required")
    private boolean authRequired;

    /**
     * The code the user has claimed; null or empty before a claim, or when none was left.
     */
    @Expose
    @SerializedName("my_code")
    private String myCode;

    /**
     * Where the code is used; the text "<code>" in it stands for the user's code.
     */
    @Expose
    @SerializedName("link")
    private String link;

    public BelsatroCampaignData() {
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public String getArticleKey() {
        return articleKey;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public String getMyCode() {
        return myCode;
    }

    public String getLink() {
        return link;
    }
}
