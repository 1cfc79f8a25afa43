package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

/**
 * One participant (entry) of a contest: its texts and media, its running number and its vote
 * counts.
 */
public class BelsatroParticipantData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Looked up by the literal field names "key", "contestKey" and "runningNumber" below.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("contest_key")
    private String contestKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * The participant's number in the contest, 1 based; 0 when it has none.
     */
    @Expose
    @SerializedName("running_number")
    private int runningNumber;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Article opened for this participant instead of the participant screen.
     */
    @Expose
    @SerializedName("article_key")
    private String articleKey;

    /**
     * Further images of the participant, shown after its main image.
     */
    @Expose
    @SerializedName("alts")
    private RealmList<BelsatroSubParticipant> alts;

    @Expose
    @SerializedName("vote_count")
    private VoteCountData voteCountData;

    /**
     * The stored participant with this key, or null.
     */
    public static BelsatroParticipantData getContestParticipant(Realm realm, String participantKey) {
        if (participantKey == null) return null;
        return realm.where(BelsatroParticipantData.class).equalTo("key", participantKey).findFirst();
    }

    /**
     * The stored participants of a contest, sorted ascending by the given field (a Java field
     * name, dotted paths allowed, e.g. "voteCountData.totalVoteCount"); null sorts by running
     * number.
     */
    public static RealmResults<BelsatroParticipantData> getContestParticipants(Realm realm, String contestKey, String sortField) {
        return realm.where(BelsatroParticipantData.class)
                .equalTo("contestKey", contestKey)
                .sort(sortField != null ? sortField : "runningNumber")
                .findAll();
    }

    public String getKey() {
        return key;
    }

    public String getContestKey() {
        return contestKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public int getRunningNumber() {
        return runningNumber;
    }

    /**
     * The running number as text, e.g. "7"; null when the participant has no number.
     */
    public String getNumberString() {
        return runningNumber > 0 ? String.valueOf(runningNumber) : null;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getArticleKey() {
        return articleKey;
    }

    /**
     * Never null; a participant without alternatives gives an empty list.
     */
    public RealmList<BelsatroSubParticipant> getAlts() {
        return alts != null ? alts : new RealmList<>();
    }

    /**
     * Never null; without counts an empty, outdated {@link VoteCountData} for this participant is
     * returned, which callers may fill and hand back through
     * {@link #setVoteCountData(VoteCountData)}.
     */
    public VoteCountData getVoteCountData() {
        return voteCountData != null ? voteCountData : new VoteCountData(key);
    }

    public void setVoteCountData(VoteCountData voteCountData) {
        this.voteCountData = voteCountData;
    }
}
