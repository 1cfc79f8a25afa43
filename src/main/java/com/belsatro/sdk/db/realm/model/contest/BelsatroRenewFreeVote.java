package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Date;

/**
 * How used free votes come back: after a cooldown, or every daysBetween days at a time of day.
 * A positive cooldown wins over the day rule.
 */
public class BelsatroRenewFreeVote extends RealmObject {

    /**
     * Cooldown in milliseconds after a free vote; 0 or less means the day rule applies.
     */
    @Expose
    @SerializedName("cooldown")
    private long cooldown;

    @Expose
    @SerializedName("days_between")
    private int daysBetween;

    /**
     * Time of day at which the votes are renewed; only its clock time is used.
     */
    @Expose
    @SerializedName("time")
    private Date time;

    public long getCooldown() {
        return cooldown;
    }

    public int getDaysBetween() {
        return daysBetween;
    }

    public Date getTime() {
        return time;
    }
}
