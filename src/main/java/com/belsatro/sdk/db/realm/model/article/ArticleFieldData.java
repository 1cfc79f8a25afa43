package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;

import org.json.JSONObject;

/**
 * Realm model for one field of an article: text, image, video, web, button, ad, follow,
 * participant, inline contest, input, or a stack holding more fields. type says which; only the
 * parts of that type are set. Fields have no primary key: their ids are unique only within their
 * article.
 */
public class ArticleFieldData extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * The field type, e.g. "text", "image", "video", "web", "button", "ad", "follow",
     * "participant", "contest_inline", "contest_inline_poll", "contest_inline_grid",
     * "vertical_stack", "horizontal_stack", "relative_stack", "slides_stack", "input".
     */
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("web")
    private BelsatroWebContent webData;

    @Expose
    @SerializedName("ad")
    private AdData ad;

    @Expose
    @SerializedName("follow")
    private BelsatroFollowData follow;

    @Expose
    @SerializedName("contest")
    private BelsatroContestData contest;

    @Expose
    @SerializedName("participant")
    private BelsatroParticipantData participant;

    @Expose
    @SerializedName("input")
    private BelsatroInputData input;

    @Expose
    @SerializedName("slide")
    private SlidesData slide;

    /**
     * The sub fields of a stack, in order.
     */
    @Expose
    @SerializedName("fields")
    private RealmList<ArticleFieldData> fields;

    /**
     * Whether a vertical or horizontal stack scrolls.
     */
    @Expose
    @SerializedName("is_scrollable")
    private boolean scrollable;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    public ArticleFieldData() {
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroWebContent getWebData() {
        return webData;
    }

    public AdData getAd() {
        return ad;
    }

    public BelsatroFollowData getFollow() {
        return follow;
    }

    public BelsatroContestData getContest() {
        return contest;
    }

    public BelsatroParticipantData getParticipant() {
        return participant;
    }

    public BelsatroInputData getInput() {
        return input;
    }

    public SlidesData getSlide() {
        return slide;
    }

    public RealmList<ArticleFieldData> getFields() {
        return fields;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    /**
     * The custom data as JSON, or null when there is none.
     */
    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }
}
