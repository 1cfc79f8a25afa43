/*
 * Hosts a map screen built from a top bar (search, favourites filter, view toggle), a map view, a
 * marker list and an optional bottom sheet. Loading starts only when Google Play Services is
 * available and the arguments carry a map key. updateContent opens a live connection for that key
 * and calls loadMapData. Each map data result reads the map's markers from Realm; when none are
 * stored, or a refresh was forced, FetchMapMarkers pages through the server and Realm is read
 * again. updateViews creates or updates the child fragments and applies the map controls.
 * currentView, startMode and the enabled flags decide what the toggle and the back button switch
 * to.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.firebase.MapFirebaseConnection;
import com.belsatro.sdk.service.web.request.map.FetchMapMarkers;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.view.BelsatroSwipeRefreshLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroMapFragment extends BelsatroContentFragment implements OnBackListener {
    //--------------------------------------------------
    // Constants
    //--------------------------------------------------
    public static final int MAP_VIEW = 1;
    /**
     * These are the values of currentView, which stays 0 until updateViews first places a child.
     */
    public static final int MAP_LIST_VIEW = 2;

    //--------------------------------------------------
    // Properties
    //--------------------------------------------------
    public MapFirebaseConnection firebaseConnection;
    /**
     * The map, list and top layout children are created in updateViews and are null before the
     * first data load.
     */
    public BelsatroMapViewFragment mapViewFragment;
    public BelsatroMapListFragment mapListFragment;
    public BelsatroMapTopLayoutFragment topLayoutFragment;
    public BelsatroMapBottomSheetFragment bottomSheetFragment;

    /**
     * Read from the "intent_belsatro_key" argument in updateContent. Loading, fetching and
     * searching all stop while it is empty.
     */
    public String mapKey;
    /**
     * Replaced by the controls' start mode. Only "list" with the list enabled makes the list the
     * home view; any other value makes the map the home view.
     */
    public String startMode = "map";
    public int currentView = 0;
    public boolean mapEnabled = false, playServicesAvailable = false;
    /**
     * Written only when the controls turn the bottom drawer on. While false, marker clicks do not
     * fill the sheet and back presses ignore it.
     */
    public boolean bottomDrawerEnabled;
    /**
     * Set by pull-to-refresh. It makes loadMapData use a zero interval and makes onMarkersLoaded
     * fetch. It is cleared on failure or after the markers are read.
     */
    public boolean forceRefresh = false;
    private boolean listEnabled = false;
    /**
     * Set after the last fetched page so the next Realm read does not fetch again when the map
     * still has no markers.
     */
    private boolean markersJustFetched = false;
    public BelsatroMapData mapData;
    public BelsatroSwipeRefreshLayout swipeRefreshLayout;


    //--------------------------------------------------
    // Listeners
    //--------------------------------------------------
    public final BelsatroResultListener<LatLng> mapClickListener = this::onMapClicked;
    public final BelsatroResultListener<String> toggleScreenListener = this::onToggleScreen;
    /**
     * A marker with a navigation link opens that internal URL and is not selected on the map.
     * Otherwise the map highlights the marker, and the sheet shows it when the drawer is enabled.
     */
    public final BelsatroResultListener<BelsatroMapMarkerData> markerSelectListener = data -> {
        if (data == null)
            return;

        if (data.getNavigation() != null) {
            String internalUrl = data.getNavigation().getInternalUrl();
            OnBelsatroContentClick.internalUrl(internalUrl).openContent();
            return;
        }
        // marker click in map view
        mapViewFragment.onMarkerPointSelect(data);

        if (bottomDrawerEnabled) {
            bottomSheetFragment.setContent(data);
        }
    };
    /**
     * List item clicks go through onMarkerSelected, which also switches to the map view.
     */
    public final BelsatroResultListener<BelsatroMapMarkerData> markerItemClickListener = this::onMarkerSelected;

    /**
     * The status is the view the top bar reports. MAP_LIST_VIEW filters the list, and any other
     * value filters the map, using the top bar's highlight flag.
     */
    public final BelsatroResultListener<Integer> favouritesClickListener = (status) -> {
        if (status == null)
            return;
        boolean isHighlighted = topLayoutFragment.getFavouritesHighlighted();

        if (status == MAP_LIST_VIEW) {
            mapListFragment.showOnlyFavouritesMarkerList(isHighlighted);
        } else {
            mapViewFragment.showOnlyFavouritesMarkerPoint(isHighlighted);
        }
    };
    /**
     * A null query is ignored, while an empty query restores the full marker list through
     * searchMarkers.
     */
    public final BelsatroResultListener<String> queryListener = (text) -> {
        if (text == null)
            return;

        searchMarkers(text);
    };

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_fragment;
    }


    //--------------------------------------------------
    // Implemented interfaces
    //--------------------------------------------------
    @Override
    public boolean onBackPressed() {
        // Back is handled in this order: first close an open sheet, then return to the home view,
        // and only then let the host handle it. The sheet counts as open in any state other than
        // hidden or collapsed.
        boolean isNotCollapsed = false;
        if (bottomDrawerEnabled && bottomSheetFragment != null) {
            int sheetState = bottomSheetFragment.getSheetState();
            isNotCollapsed = !(sheetState == BottomSheetBehavior.STATE_HIDDEN || sheetState == BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (isNotCollapsed) {
            if (bottomSheetFragment != null) {
                bottomSheetFragment.showBottomSheet(false);
            }
            return true;
        }
        // Example: with start mode "list" and the list enabled, a user on the map view presses
        // back and gets the list; a second back returns false.
        if ("list".equals(startMode) && listEnabled && currentView != MAP_LIST_VIEW) {
            replaceFragment(R.id.content_map_container, mapListFragment, false, true);
            setCurrentView(MAP_LIST_VIEW);
            return true;
        }
        // Returning to the map view also requires the map to be enabled. If it is not, the press
        // falls through to false.
        if (!("list".equals(startMode) && listEnabled) && currentView != MAP_VIEW && mapEnabled) {
            replaceFragment(R.id.content_map_container, mapViewFragment, false, true);
            setCurrentView(MAP_VIEW);
            return true;
        }
        return false;
    }

    //--------------------------------------------------
    // BelsatroBaseFragment
    //--------------------------------------------------
    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        // The loading phase lasts until onMapDataLoaded calls startContentPhase.
        startLoadingPhase();
        swipeRefreshLayout = findViewById(R.id.map_swipe_refresh);
        // Pull-to-refresh forces a fresh load. setCurrentView allows it only outside the map view.
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        // This sets playServicesAvailable, which updateContent checks before loading anything.
        checkPlayServices();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.handleUpClick(this);
    }

    //--------------------------------------------------
    // BelsatroContentFragment
    //--------------------------------------------------
    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        // Without Play Services, no connection is made and no data is loaded.
        if (!playServicesAvailable) return;

        mapKey = getArguments() != null ? getArguments().getString("intent_belsatro_key") : null;

        // without a map key there is nothing to load
        if (CTextUtils.isEmpty(mapKey)) {
            return;
        }
        // start connection
        if (firebaseConnection == null) {
            firebaseConnection = MapFirebaseConnection.init(mapKey);
            firebaseConnection.setOnUpdate(this::updateContent);
            firebaseConnection.startConnection(this);
        }

        loadMapData();
    }


    //--------------------------------------------------
    // Map API
    //--------------------------------------------------
    public final void checkPlayServices() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        // result code 0 means the services are available
        playServicesAvailable = resultCode == ConnectionResult.SUCCESS;
        if (playServicesAvailable) {
            d("Google Play Services is available");
            return;
        }
        w("Google Play Services not available");
        // A resolvable error is only logged. The dialog below is shown whenever getErrorDialog
        // returns one.
        final boolean errorResolutionAvailable = googleApiAvailability.isUserResolvableError(resultCode);
        if (errorResolutionAvailable) {
            i("Google Play availability can be resolved by user");
        }
        final Dialog dialog = googleApiAvailability.getErrorDialog(activity, resultCode, 1);
        if (dialog != null) {
            // Dismissing the dialog runs the check again, so it keeps coming back until the
            // services are available or no dialog is offered.
            dialog.setOnDismissListener(dialogInterface -> checkPlayServices());
            dialog.show();
        }
    }

    public final void refreshData() {
        // The flag must be set before the load because both the load interval and the fetch
        // decision in onMarkersLoaded read it.
        forceRefresh = true;
        loadMapData();
    }


    //--------------------------------------------------
    // Map data handling
    //--------------------------------------------------
    public final void loadMapData() {
        if (CTextUtils.isEmpty(mapKey)) {
            return;
        }
        // The SDK map loader gets an update interval of 7 days (604,800,000 ms), or 0 when a
        // refresh is forced.
        long interval = forceRefresh ? 0L : TimeUnit.DAYS.toMillis(7);
        BelsatroSDK.getMap(mapKey)
                .setUpdateInterval(interval)
                .onData(this::onMapDataLoaded)
                .onError(this::onRefreshFailed)
                .load();
    }

    public final void onMapDataLoaded(final BelsatroMapData data) {
        // A null result leaves the screen in the loading phase.
        if (data == null)
            return;
        mapData = data;
        // The marker read is asynchronous, so the content phase starts before the markers reach
        // the views.
        loadMarkersFromDb(mapKey);
        startContentPhase();
    }

    public final void onRefreshFailed(final int error, final String message) {
        // On failure only the spinner and the forced flag are reset, and the earlier mapData stays
        // in use.
        forceRefresh = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    public final void loadMarkersFromDb(final String mapKey) {
        if (mapKey == null)
            return;

        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> results = realm.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", mapKey)
                    .findAll();
            if (results == null)
                return null;
            // copyFromRealm returns unmanaged copies, so the list can be used after the read
            // transaction ends.
            return realm.copyFromRealm(results);
        }).onResult(this::onMarkersLoaded).runTransactionAsync();
    }

    public final void onMarkersLoaded(final List<BelsatroMapMarkerData> markerData) {
        // A fetch starts when the database has no markers for this map and this load does not
        // follow a fetch, or when a refresh was forced. The views are still updated from what
        // is stored now.
        boolean justFetched = markersJustFetched;
        // The flag is read and cleared first so only the read that directly follows a fetch skips
        // fetching. Example: a new map with an empty database fetches every page, then reads Realm
        // once more; if that read is still empty, no further fetch starts.
        markersJustFetched = false;
        if (((markerData == null || markerData.isEmpty()) && !justFetched) || forceRefresh) {
            fetchMarkers(null);
        }
        updateViews();
        // This is cleared before the fetch finishes. The reload that follows the fetch therefore
        // does not fetch again.
        forceRefresh = false;
        // The spinner stops here even while a fetch is still running.
        swipeRefreshLayout.setRefreshing(false);
    }

    public final void searchMarkers(String searchWord) {
        BelsatroRealmHelper.read(realm -> {
            RealmResults<BelsatroMapMarkerData> results;

            // An empty search word returns every marker of this map.
            if (CTextUtils.isEmpty(searchWord)) {
                results = realm.where(BelsatroMapMarkerData.class)
                        .equalTo("mapKey", mapKey)
                        .findAll();
            } else {
                // Otherwise a marker of this map matches when its title, description or
                // searchTerms contain the word in any case, so "park" matches "Central Park". The
                // group keeps the OR inside the mapKey filter.
                results = realm.where(BelsatroMapMarkerData.class)
                        .equalTo("mapKey", mapKey)
                        .and().beginGroup()
                        .contains("title", searchWord, Case.INSENSITIVE).or()
                        .contains("description", searchWord, Case.INSENSITIVE).or()
                        .contains("searchTerms", searchWord, Case.INSENSITIVE)
                        .endGroup().findAll();
            }

            if (results != null) {
                return realm.copyFromRealm(results);
            } else {
                return null;
            }
        }).onResult(this::onMarkersUpdated).runTransactionAsync();
    }

    public final void onMarkersUpdated(final List<BelsatroMapMarkerData> result) {
        // A result arriving before updateViews has created both children is dropped.
        if (result == null || mapListFragment == null || mapViewFragment == null) {
            return;
        }
        mapViewFragment.updateMarkerList(result);
        mapListFragment.updateMarkerList(result);

        // The sheet is hidden after each search result.
        if (bottomSheetFragment != null) {
            bottomSheetFragment.showBottomSheet(false);
        }
    }

    /**
     * Pass null for the first page. Each next page is requested only after the previous request
     * finishes, and Realm is read again only after the last page.
     */
    public final void fetchMarkers(String skip) {
        if (CTextUtils.isEmpty(mapKey)) {
            return;
        }
        final FetchMapMarkers fetchRequest = new FetchMapMarkers(mapKey, skip);
        fetchRequest.setOnAfterRequestListener((r) -> {
            final String nextPageKey = fetchRequest.getNextPageKey();
            if (!CTextUtils.isEmpty(nextPageKey)) {
                // more pages
                fetchMarkers(nextPageKey);
            } else {
                // fetching done
                markersJustFetched = true;
                loadMarkersFromDb(mapKey);
            }
        });
        fetchRequest.runRequest();
    }

    public final void onMarkerSelected(final BelsatroMapMarkerData data) {
        if (data != null) {
            if (data.getNavigation() != null) {
                OnBelsatroContentClick.internalUrl(data.getNavigation().getInternalUrl()).openContent();
                return;
            }
            // When the map is enabled, the selection waits for the map to be ready, and the screen
            // then switches to the map view. The sheet is filled whether or not the map is
            // enabled.
            if (mapEnabled) {
                mapViewFragment.isMapReady((ready) -> {
                    mapViewFragment.onMarkerItemSelect(data);
                });
                replaceFragment(R.id.content_map_container, mapViewFragment, false, true);
                setCurrentView(MAP_VIEW);
            }
            if (bottomDrawerEnabled) {
                bottomSheetFragment.setContent(data);
            }
        }
    }

    public final void onMapClicked(LatLng latLng) {
        // A tap on the map hides the sheet, hides the keyboard and turns off the favourites
        // highlight and its icon colour.
        if (bottomDrawerEnabled) {
            if (bottomSheetFragment != null) {
                bottomSheetFragment.showBottomSheet(false);
            }
        }
        if (topLayoutFragment != null) {
            topLayoutFragment.hideKeyboard();
            if (topLayoutFragment.getFavouritesHighlighted()) {
                topLayoutFragment.setFavouritesHighlighted(false);
                topLayoutFragment.favouritesButton.updateFavouriteIconColor(
                        false, R.color.yellow, R.color.belsatro_gray
                );
            }
        }
    }

    public final void onToggleScreen(final String status) {
        if (bottomDrawerEnabled) {
            if (bottomSheetFragment != null) {
                bottomSheetFragment.showBottomSheet(false);
            }
        }

        if (topLayoutFragment != null) {
            topLayoutFragment.hideKeyboard();
            if (topLayoutFragment.getFavouritesHighlighted()) {
                topLayoutFragment.setFavouritesHighlighted(false);
                topLayoutFragment.favouritesButton.updateFavouriteIconColor(
                        false, R.color.yellow, R.color.belsatro_gray
                );
            }
        }

        // Any view other than MAP_VIEW, including the initial 0, switches to the map.
        if (currentView == MAP_VIEW) {
            replaceFragment(R.id.content_map_container, mapListFragment, false, true);
            setCurrentView(MAP_LIST_VIEW);
        } else {
            replaceFragment(R.id.content_map_container, mapViewFragment, false, true);
            setCurrentView(MAP_VIEW);
        }
        swipeRefreshLayout.setEnabled(currentView != MAP_VIEW);
    }


    public final void updateViews() {
        // Nothing is built until map data has arrived.
        if (mapData == null) {
            return;
        }
        if (mapKey != null) {
            // The top bar is created and wired once; later calls only refresh it.
            if (topLayoutFragment == null) {
                Bundle args = new Bundle();
                args.putString("intent_belsatro_key", mapKey);

                topLayoutFragment = new BelsatroMapTopLayoutFragment();
                topLayoutFragment.setArguments(args);
                topLayoutFragment.setQueryListener(queryListener);
                topLayoutFragment.setOnFavouritesButtonClick(favouritesClickListener);
                topLayoutFragment.setToggleScreenListener(toggleScreenListener);
                replaceFragment(R.id.content_map_top_view_container, topLayoutFragment, false, false);
            } else {
                topLayoutFragment.updateContent();
            }
        }

        final Bundle args = new Bundle();
        args.putString("intent_belsatro_key", mapKey);

        // If either child is missing, both are recreated with the map key. The listeners are set
        // again on each call.
        if (mapViewFragment == null || mapListFragment == null) {
            mapViewFragment = new BelsatroMapViewFragment();
            mapListFragment = new BelsatroMapListFragment();

            mapViewFragment.setArguments(args);
            mapListFragment.setArguments(args);
        } else {
            mapViewFragment.update();
            mapListFragment.update();
        }
        mapViewFragment.setOnMapClickListener(mapClickListener);
        mapViewFragment.setOnMarkerClickListener(markerSelectListener);

        mapListFragment.setOnMarkerItemClickListener(markerItemClickListener);

        final BelsatroMapControlData mapControls = mapData.getControls();

        // Without controls, mapEnabled and listEnabled stay as they were, and no child is placed
        // in the container.
        if (mapControls != null) {
            mapEnabled = mapControls.isMapEnabled();
            listEnabled = mapControls.isListEnabled();
            startMode = mapControls.getStartMode();

            if ("list".equals(startMode) && listEnabled) {
                replaceFragment(R.id.content_map_container, mapListFragment, false, true);
                setCurrentView(MAP_LIST_VIEW);
            } else {
                replaceFragment(R.id.content_map_container, mapViewFragment, false, true);
                setCurrentView(MAP_VIEW);
            }

            if (topLayoutFragment != null) {
                topLayoutFragment.setHelperVisibility(mapControls.isSearchEnabled() ? View.VISIBLE : View.GONE);
                // The top bar's measured height is passed to the list.
                topLayoutFragment.setUpdatedLayoutHeight((height) -> mapListFragment.setTopLayoutHeight(height));
            }
            // A new sheet fragment replaces the old one on every call where the drawer is enabled.
            if (mapControls.isBottomDrawer()) {
                bottomSheetFragment = new BelsatroMapBottomSheetFragment();
                replaceFragment(R.id.content_map_bottom_sheet_container, bottomSheetFragment, false, false);

                bottomDrawerEnabled = mapControls.isBottomDrawer();
                if (bottomSheetFragment != null) {
                    // The navigation flag is stored on the new sheet right after the replace call.
                    bottomSheetFragment.setIsMarkerNavigationLinkEnabled(mapControls.getIsMarkerNativeNavigationLink());
                }
            }
        }
    }

    public void setCurrentView(int view) {
        currentView = view;

        if (topLayoutFragment != null) {
            topLayoutFragment.setCurrentView(currentView);
            topLayoutFragment.changeTopLeftIcon();
        }
        // Pull-to-refresh is enabled only when the current view is not the map view.
        swipeRefreshLayout.setEnabled(MAP_VIEW != currentView);
    }
}
