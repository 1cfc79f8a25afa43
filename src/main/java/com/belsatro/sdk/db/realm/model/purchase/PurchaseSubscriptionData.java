package com.belsatro.sdk.db.realm.model.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

import java.util.Date;

/**
 * The subscription state of a purchase. Access lasts until expiration and, when a payment failed,
 * on through the grace period until graceEnd; both are worked out from the dates at the time of
 * the call.
 */
public class PurchaseSubscriptionData extends RealmObject {

    @Expose
    @SerializedName("expiration")
    private Date expiration;

    /**
     * End of the grace period after a failed renewal, or null when there is none.
     */
    @Expose
    @SerializedName("grace_end")
    private Date graceEnd;

    @Expose
    @SerializedName("auto_renew")
    private boolean autoRenew;

    public Date getExpiration() {
        return expiration;
    }

    public Date getGraceEnd() {
        return graceEnd;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    /**
     * True before the expiration, and after it while the grace period lasts. Without an
     * expiration there is no access.
     */
    public boolean hasAccess() {
        if (expiration == null) {
            return false;
        }
        return BelsatroUtil.time().getDateNow().before(expiration) || inGracePeriod();
    }

    /**
     * True once the expiration has passed and the grace end has not.
     */
    public boolean inGracePeriod() {
        if (expiration == null || graceEnd == null) {
            return false;
        }
        Date now = BelsatroUtil.time().getDateNow();
        return !now.before(expiration) && now.before(graceEnd);
    }
}
