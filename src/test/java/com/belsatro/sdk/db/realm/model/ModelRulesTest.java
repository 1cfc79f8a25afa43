/*
 * Checks rules that the data models keep, parsing their JSON with the app's Gson parser. Contest
 * state and vote visibility are checked against start and end times relative to now, and
 * subscription access against expiry and grace end. Favourites are toggled under one key, and
 * contest participants are filtered by contest and sorted by running number. Ads and videos are
 * looked up by their keys. Dates come from RealmTestSupport.at, so each case lies an hour or two
 * before or after the moment the test runs.
 */
package com.belsatro.sdk.db.realm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData.ContestState;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.purchase.PurchaseSubscriptionData;
import com.belsatro.sdk.service.web.request.ad.FetchAdData;
import com.google.gson.stream.JsonReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * One hour in milliseconds, the offset for every relative date here.
     */
    private static final long HOUR = 3_600_000L;

    @Before
    public void setUp() {
        RealmTestSupport.start();
    }

    private static <T> T parse(String json, Class<T> type) {
        return BelsatroRealm.getGsonParser().fromJson(json, type);
    }

    /**
     * Wraps the given config fields in a contest keyed c and sets the user's own vote total, which
     * after_vote visibility depends on.
     */
    private static BelsatroContestData contest(String config, String myVotes) {
        return parse("{\"key\":\"c\",\"config\":{" + config + "},\"vote_count\":{\"key\":\"c\",\"my_votes\":{\"total_count\":" + myVotes + "}}}",
                BelsatroContestData.class);
    }

    @Test
    public void contestStateAndVoteVisibilityFollowTheDates() {
        // With no start in the config the contest is in SETUP; a start an hour ahead makes it
        // ANNOUNCED.
        assertEquals(ContestState.SETUP, ContestState.getContestState(contest("", "0")));
        assertEquals(ContestState.ANNOUNCED, ContestState.getContestState(contest("\"start\":" + RealmTestSupport.at(HOUR), "0")));
        // Started an hour ago and ending in an hour, so the contest is running and
        // hidden_until_end keeps its votes hidden.
        BelsatroContestData running = contest("\"start\":" + RealmTestSupport.at(-HOUR) + ",\"end\":" + RealmTestSupport.at(HOUR) + ",\"vote_visibility\":\"hidden_until_end\"", "0");
        assertTrue(running.isRunning());
        assertTrue(running.isVotesHidden());
        BelsatroContestData finished = contest("\"start\":" + RealmTestSupport.at(-2 * HOUR) + ",\"end\":" + RealmTestSupport.at(-HOUR) + ",\"vote_visibility\":\"hidden_until_end\"", "0");
        // Once the end has passed, the state is FINISHED and the same hidden_until_end setting
        // shows the votes.
        assertEquals(ContestState.FINISHED, ContestState.getContestState(finished));
        assertFalse(finished.isVotesHidden());

        // after_vote hides votes while the user's total is 0 and shows them at 2; never hides them
        // whatever the total.
        assertTrue(contest("\"vote_visibility\":\"after_vote\"", "0").isVotesHidden());
        assertFalse(contest("\"vote_visibility\":\"after_vote\"", "2").isVotesHidden());
        assertTrue(contest("\"vote_visibility\":\"never\"", "2").isVotesHidden());
        // Paid votes are allowed as soon as the config has a paid object, even an empty one.
        assertFalse(contest("", "0").isPaidVoteAllowed());
        assertTrue(contest("\"paid\":{}", "0").isPaidVoteAllowed());
    }

    @Test
    public void subscriptionAccessIncludesTheGracePeriod() {
        // Expiry an hour ahead gives access without grace; an expiry in the past with the grace
        // end ahead gives access in grace; both in the past, or no dates at all, give no access.
        PurchaseSubscriptionData active = parse("{\"expiration\":" + RealmTestSupport.at(HOUR) + "}", PurchaseSubscriptionData.class);
        assertTrue(active.hasAccess());
        assertFalse(active.inGracePeriod());
        PurchaseSubscriptionData grace = parse("{\"expiration\":" + RealmTestSupport.at(-HOUR) + ",\"grace_end\":" + RealmTestSupport.at(HOUR) + "}", PurchaseSubscriptionData.class);
        assertTrue(grace.hasAccess());
        assertTrue(grace.inGracePeriod());
        PurchaseSubscriptionData expired = parse("{\"expiration\":" + RealmTestSupport.at(-2 * HOUR) + ",\"grace_end\":" + RealmTestSupport.at(-HOUR) + "}", PurchaseSubscriptionData.class);
        assertFalse(expired.hasAccess());
        assertFalse(parse("{}", PurchaseSubscriptionData.class).hasAccess());
    }

    @Test
    public void favouritesToggleOnceAndParticipantsListInRunningOrder() {
        // After two on toggles for the timeslot and an on-then-off toggle for the mapItem, exactly
        // one record with this key remains, so the repeated on toggle adds no duplicate.
        long favourites = BelsatroRealmHelper.transaction(realm -> {
            BelsatroFavouriteData.toggleFavourite(realm, "timeslot", "slot-1", true);
            BelsatroFavouriteData.toggleFavourite(realm, "timeslot", "slot-1", true);
            BelsatroFavouriteData.toggleFavourite(realm, "mapItem", "slot-1", true);
            BelsatroFavouriteData.toggleFavourite(realm, "mapItem", "slot-1", false);
            return realm.where(BelsatroFavouriteData.class).equalTo("key", "slot-1").count();
        }).runTransactionSync();
        assertEquals(1, favourites);

        List<String> order = BelsatroRealmHelper.transaction(realm -> {
            // The participants are stored out of order and include one from another contest;
            // getContestParticipants returns p1 then p3 and leaves x out, so it filters by contest
            // key and sorts by ascending running number.
            for (String p : new String[]{"{\"key\":\"p3\",\"contest_key\":\"k\",\"running_number\":3}",
                    "{\"key\":\"p1\",\"contest_key\":\"k\",\"running_number\":1}",
                    "{\"key\":\"x\",\"contest_key\":\"other\",\"running_number\":2}"}) {
                realm.copyToRealmOrUpdate(parse(p, BelsatroParticipantData.class));
            }
            return BelsatroParticipantData.getContestParticipants(realm, "k", null).stream()
                    .map(BelsatroParticipantData::getKey).collect(Collectors.toList());
        }).runTransactionSync();
        assertEquals(List.of("p1", "p3"), order);
    }

    /** A fetched ad is found by its ad_key and a stored video by its video_id. */
    @Test
    public void adsAndVideosAreFoundByTheirKeys() {
        // Feeding a 200 body to handleSuccessResult stores the ad without any network call, so
        // AdData.getAd finds it in the next transaction.
        new FetchAdData("ad-model-rules").handleSuccessResult(200,
                new JsonReader(new StringReader("{\"ad_key\":\"ad-model-rules\",\"title\":\"Coffee offer\"}")));
        String found = BelsatroRealmHelper.transaction(realm -> {
            // The video is stored in the same transaction that reads it back, so the lookup sees
            // the write before it is committed.
            realm.copyToRealm(parse("{\"video_id\":\"video-model-rules\",\"title\":\"Studio intro\"}", BelsatroVideoData.class));
            return AdData.getAd(realm, "ad-model-rules").getTitle() + " / " + BelsatroVideoData.getSingleVideo(realm, "video-model-rules").getTitle();
        }).runTransactionSync();
        assertEquals("Coffee offer / Studio intro", found);
    }
}
