/*
 * Fetches a map from the test backend and then its markers page by page, counting the stored
 * markers for the map after each step. Unlike the contest participants, the next page key is read
 * from each request object once it has run, and each page's key is passed to the following
 * request. After the third page all 5 markers are stored and no next key is given.
 */
package com.belsatro.sdk.service.web.request.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRequestsTest {

    private static final String MAP = "map-city";

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
    }

    /**
     * Counts the locally stored markers of the map.
     */
    private static long markers() {
        return BelsatroRealmHelper.read(realm -> realm.where(BelsatroMapMarkerData.class).equalTo("mapKey", MAP).count())
                .runTransactionSync();
    }

    @Test
    public void theMapAndItsMarkersPageByPageAreStored() throws Exception {
        assertTrue(BackendTestSupport.run(new FetchMap(MAP, null)));
        // Exactly one map record with the key is stored after FetchMap.
        assertEquals(1, (long) BelsatroRealmHelper.read(realm -> realm.where(BelsatroMapData.class).equalTo("key", MAP).count())
                .runTransactionSync());

        FetchMapMarkers first = new FetchMapMarkers(MAP, null);
        assertTrue(BackendTestSupport.run(first));
        assertEquals(2, markers());
        // The next page key is held by the request that has run, not in the settings.
        assertEquals("2", first.getNextPageKey());

        FetchMapMarkers second = new FetchMapMarkers(MAP, first.getNextPageKey());
        assertTrue(BackendTestSupport.run(second));
        FetchMapMarkers last = new FetchMapMarkers(MAP, second.getNextPageKey());
        assertTrue(BackendTestSupport.run(last));
        // After three pages, markers are added to the stored ones up to 5, and the last request
        // gives no next page key.
        assertEquals(5, markers());
        assertNull(last.getNextPageKey());
    }
}
