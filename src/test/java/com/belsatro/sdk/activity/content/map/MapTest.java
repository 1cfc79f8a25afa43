/*
 * Robolectric tests for the map screen opened from an internal map URL, run against the test
 * backend. Each test reuses the decor view and map view that the @Before step leaves behind, and
 * that step only finishes once every key in PINS has a marker. The tests tap markers through the
 * view's click handler, switch to the list and favourites-only modes, reload the data and use a
 * search help card. They check the bottom sheet, the started intents, the filtered markers and the
 * list adapters. Tests that star a marker click the star again before they end.
 */
package com.belsatro.sdk.activity.content.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapFragment;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapListFragment;
import com.belsatro.sdk.activity.content.map.list.MapListAdapter;
import com.belsatro.sdk.activity.content.map.view.BelsatroMapView;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.studio.AppStart;
import com.belsatro.studio.StartApp;
import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** belsatro://map/map-city (seed: points mk-market, mk-harbour, mk-stage, a circle and a line) on the Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PlayServicesOnThisDevice.class)
public class MapTest {

    /**
     * Keys of the three point markers; openMap waits for a marker for each of them, and
     * everyMarkerIsOnTheMap checks the same keys.
     */
    private static final List<String> PINS = List.of("mk-market", "mk-harbour", "mk-stage");

    /**
     * Decor view of the opened screen; every view lookup and tree walk in the tests starts here.
     */
    private View root;
    /**
     * Assigned inside the wait condition in openMap, not by a plain statement.
     */
    private BelsatroMapView map;

    @Before
    public void openMap() throws Exception {
        // Runs before every test, while the backend is stopped only once, after the whole class.
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist when they are read.
        root = Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick
                .internalUrl("belsatro://map/map-city").makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup()
                .get().getWindow().getDecorView();
        // The condition both finds and stores the map view, and the && skips getPontMarker while
        // map is still null. It holds only once all three pins have markers, with a limit of
        // 15_000.
        AppStart.idleUntil(() -> (map = AppStart.find(root, BelsatroMapView.class)) != null
                && PINS.stream().allMatch(key -> map.getPontMarker(key) != null), 15_000);
        // The condition never holds, so the call just keeps idling for its 1_000 limit.
        AppStart.idleUntil(() -> false, 1_000); // the screen settles after the last marker page
    }

    @AfterClass
    public static void freePort() {
        BackendTestSupport.stop();
    }

    @Test
    public void everyMarkerIsOnTheMap() {
        // The key is the assertion message, so a failure names the missing pin.
        for (String pin : PINS) assertNotNull(pin, map.getPontMarker(pin));
    }

    @Test
    public void aTappedPinShowsItsDetailsAndItsNavigationOpensMaps() throws Exception {
        // Calls the handler directly with the marker object, with no touch on the map.
        map.markerClickHandler.onMarkerClick(map.getPontMarker("mk-market"));
        TextView title = root.findViewById(R.id.content_bottom_sheet_title_view);
        // contentEquals compares the CharSequence as it is, and the test waits for it because the
        // title may be filled in later.
        AppStart.idleUntil(() -> "Market square".contentEquals(title.getText()), 5_000);
        assertEquals("Market square", title.getText().toString());

        root.findViewById(R.id.content_bottom_sheet_navigation_button).performClick();
        // Robolectric records the started intents, and the navigation button should leave an
        // ACTION_VIEW intent with a geo: URI at the head of that queue.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:"));
    }

    @Test
    public void theFavouritesButtonLeavesOnlyTheFavouriteMarkers() throws Exception {
        map.markerClickHandler.onMarkerClick(map.getPontMarker("mk-harbour"));
        BelsatroFavouriteView star = root.findViewById(R.id.content_bottom_sheet_favourite_view);
        // isFavourite is a Boolean and can be null, which Boolean.FALSE.equals allows for. The
        // test needs mk-harbour to start out not starred.
        AppStart.idleUntil(() -> Boolean.FALSE.equals(star.isFavourite()), 5_000);
        star.performClick();
        AppStart.idleUntil(() -> Boolean.TRUE.equals(star.isFavourite()), 5_000);
        root.findViewById(R.id.content_map_favourites_button).performClick();
        // With only mk-harbour starred, the favourites button should shrink markerData to that one
        // entry.
        AppStart.idleUntil(() -> map.markerData.size() == 1, 5_000);
        assertEquals("mk-harbour", map.markerData.get(0).getKey());

        // Unstars mk-harbour again, so it is no longer a favourite when the test ends.
        star.performClick();
    }

    /** With favourites-only on in the list, the top bar's height update keeps the list to the favourites. */
    @Test
    public void theFavouritesListStaysFilteredWhenTheTopBarSetsItsHeight() throws Exception {
        map.markerClickHandler.onMarkerClick(map.getPontMarker("mk-market"));
        BelsatroFavouriteView star = root.findViewById(R.id.content_bottom_sheet_favourite_view);
        // Waits for a non-null state, so the unboxing on the next line cannot throw.
        AppStart.idleUntil(() -> star.isFavourite() != null, 5_000);
        // starred is true only when this test stars the marker itself; a marker that was already a
        // favourite is left as it is.
        boolean starred = !star.isFavourite();
        if (starred) star.performClick();
        AppStart.idleUntil(() -> Boolean.TRUE.equals(star.isFavourite()), 5_000);
        root.findViewById(R.id.content_map_left_button).performClick();
        // The seed has three points, a circle and a line, so the full list holds five entries.
        listed(5);
        root.findViewById(R.id.content_map_favourites_button).performClick();

        // The list fragment is reached through the map fragment that owns the swipe-refresh view.
        BelsatroMapListFragment list = ((BelsatroMapFragment) FragmentManager.findFragment(root.findViewById(R.id.map_swipe_refresh))).mapListFragment;
        list.setTopLayoutHeight(120);
        // The expected keys come from the fragment's own markers, filtered the same way the
        // favourites mode filters them, in list order.
        List<String> favourites = list.markers.stream().filter(marker -> BelsatroMapListFragment.findFavourite(marker) != null)
                .map(BelsatroMapMarkerData::getKey).collect(Collectors.toList());
        // Waits for a list of that size; the assertion below also checks the order of the keys.
        List<String> shown = listed(favourites.size());
        if (starred) star.performClick();
        // If starred is true, the click unstars the marker and the wait is for false. If starred
        // is false, there is no click and the wait is for true, which already holds.
        AppStart.idleUntil(() -> star.isFavourite() != starred, 5_000);
        // The assertion comes after the star is restored, so a failure does not leave the marker
        // starred.
        assertEquals(favourites, shown);
    }

    @Test
    public void aReloadLeavesOnePinPerMarker() throws Exception {
        // The marker object from before the reload; the wait below watches for a new object,
        // compared by identity.
        Marker before = map.getPontMarker("mk-market");
        ((BelsatroMapFragment) FragmentManager.findFragment(root.findViewById(R.id.map_swipe_refresh))).refreshData();
        AppStart.idleUntil(() -> map.getPontMarker("mk-market") != null && map.getPontMarker("mk-market") != before, 15_000);
        AppStart.idleUntil(() -> false, 1_000); // the other pins are drawn

        int pins = 0;
        // Each element is typed Object, so getMarker is called by reflection.
        for (Object element : map.elements) { // MapElement is package-private in map.view
            Marker marker = ReflectionHelpers.callInstanceMethod(element, "getMarker");
            // Counts the markers tagged with the key. Old markers left in place next to new ones
            // would make this 2.
            if (marker != null && "mk-market".equals(marker.getTag())) pins++;
        }
        assertEquals("pins tagged mk-market in the map view's elements", 1, pins);
    }

    /** The keys of the markers in the list, once it holds expected of them. */
    private List<String> listed(int expected) throws Exception {
        List<String> keys = new ArrayList<>();
        // The keys are cleared before every walk, so each try counts only the adapters it finds
        // then. After the limit, the keys from the last try are returned even if their count
        // differs.
        AppStart.idleUntil(() -> {
            keys.clear();
            AppStart.walk(root, view -> {
                if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MapListAdapter) {
                    MapListAdapter adapter = (MapListAdapter) ((RecyclerView) view).getAdapter();
                    // Reads up to getRealItemCount, not the adapter's item count, and collects
                    // keys from every matching RecyclerView in the tree.
                    for (int i = 0; i < adapter.getRealItemCount(); i++) keys.add(adapter.getItem(i).getKey());
                }
            });
            return keys.size() == expected;
        }, 5_000);
        return keys;
    }

    @Test
    public void theListShowsTheMarkersASearchHelpFinds() throws Exception {
        root.findViewById(R.id.content_map_left_button).performClick();
        // Opens the list, which should show all five seeded elements.
        assertEquals(5, listed(5).size());

        AppStart.walk(root, view -> {
            // Clicks each helper card whose shown texts include "coffee"; afterwards only
            // mk-market should be listed.
            if (view.getId() == R.id.helper_card && AppStart.shownTexts(view).contains("coffee")) view.performClick();
        });
        assertEquals(List.of("mk-market"), listed(1));
    }
}
