/*
 * Shows one selected map marker in a hideable bottom sheet with an article view, a title, an
 * optional description and image, a favourite toggle and an optional button that opens the
 * marker's coordinates in a maps app. onLayoutCreated must run first, because it binds the views
 * and creates the BottomSheetBehavior. setSheetState and showBottomSheet return early while that
 * behavior is null, but setContent and updateContent use the views without checks. setContent
 * fills the views and opens the sheet half expanded. The callback copies each reported state into
 * sheetState, which showBottomSheet and the slide handler read, and restyles the card.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.accessibility.BelsatroBottomSheetAccessibility;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Locale;

public class BelsatroMapBottomSheetFragment extends BelsatroContentFragment {
    //--------------------------------------------------
    // Properties
    //--------------------------------------------------
    public static final int sheetPeekHeight = BelsatroUtil.view().dpToPx(80);
    /**
     * Only the callback writes this, never setSheetState, so it holds the last state the behavior
     * reported. It starts HIDDEN to match the state set in onLayoutCreated.
     */
    public int sheetState = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * Taken from the first point of the last marker passed to setContent. It stays null until
     * then, and onNavigationClick does nothing while it is null.
     */
    public LatLng markerLatLng = null;
    /**
     * updateContent reads this to show or hide the navigation button. It changes only through
     * setIsMarkerNavigationLinkEnabled.
     */
    public boolean markerNavigationLinkEnabled = false;
    /**
     * Null until onLayoutCreated runs, and the state setters check for that.
     */
    public BottomSheetBehavior bottomSheetBehavior;

    /**
     * Views are bound in onLayoutCreated and used without null checks afterwards.
     */
    public ImageView sheetImage, navigationButton;
    public BelsatroTextView descriptionView;
    public CardView cardView;
    public BelsatroTextView titleView;
    public BelsatroArticleView articleView;
    public BelsatroFavouriteView favouriteView;


    //--------------------------------------------------
    // Listeners
    //--------------------------------------------------
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // The state is recorded before anything else so that getSheetState matches the sheet's
            // new position.
            sheetState = newState;

            // Hiding empties the article view, and setContent fills it again for the next marker.
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                articleView.update((BelsatroArticleData) null);

            // When expanded, the card is flat and flush to the top, with radius 0, elevation 0 and
            // top margin 0. Every other state restores the floating look with radius 20, elevation
            // 10 and top margin 4.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                cardView.setRadius(0);
                cardView.setCardElevation(0);
                BelsatroUtil.view(cardView).setMarginTop(0);
            } else {
                cardView.setRadius(20);
                cardView.setCardElevation(10);
                BelsatroUtil.view(cardView).setMarginTop(4);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            if (slideOffset < 0) {
                // sheet is dragged below its collapsed height: hide it
                if (getSheetState() == BottomSheetBehavior.STATE_COLLAPSED || getSheetState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    setSheetState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    };


    //--------------------------------------------------
    // BelsatroContentFragment
    //--------------------------------------------------
    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_sheet_layout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Landscape gets side margins of 50 dp each, converted with dpToPx. Portrait gets no
        // margins, and any other orientation value leaves the margins as they are. onLayoutCreated
        // repeats this for the starting orientation.
        super.onConfigurationChanged(newConfig);
        int landscape_margin = 50;
        // The card is null until onLayoutCreated binds it, so a configuration change before that
        // is ignored.
        if (cardView != null) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    landscape_margin = BelsatroUtil.view().dpToPx(landscape_margin);
                    BelsatroUtil.view(cardView).setMargin(landscape_margin, 0, landscape_margin, 0);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    BelsatroUtil.view(cardView).setMargin(0);
                    break;
            }
        }
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle savedInstanceState) {
        articleView = findViewById(R.id.content_map_article);
        cardView = findViewById(R.id.content_map_card);
        sheetImage = findViewById(R.id.content_bottom_sheet_img);
        descriptionView = findViewById(R.id.content_bottom_sheet_decs_view);
        titleView = findViewById(R.id.content_bottom_sheet_title_view);
        favouriteView = findViewById(R.id.content_bottom_sheet_favourite_view);
        navigationButton = findViewById(R.id.content_bottom_sheet_navigation_button);
        FrameLayout sheetLayoutView = findViewById(R.id.content_map_sheet);

        // BottomSheetBehavior.from throws if the sheet view's layout params carry no
        // BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(sheetLayoutView);
        // Hideable must be true for STATE_HIDDEN, which is used both as the start state and by
        // showBottomSheet(false).
        bottomSheetBehavior.setHideable(true);
        // The callback is added before the first setState.
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setPeekHeight(sheetPeekHeight);
        // Turning off fitToContents makes half expanded a separate resting position between
        // collapsed and expanded.
        bottomSheetBehavior.setFitToContents(false);
        // A half-expanded sheet covers 30% of the parent's height, for example 600 px of a 2000 px
        // parent. This is where showBottomSheet(true) opens the sheet.
        bottomSheetBehavior.setHalfExpandedRatio(0.3f);

        // No configuration change has arrived yet, so the current orientation is read from the
        // settings context instead.
        Configuration configuration = BelsatroSettings.getContext().getResources().getConfiguration();
        int landscape_margin = 50;
        if (cardView != null) {
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    landscape_margin = BelsatroUtil.view().dpToPx(landscape_margin);
                    BelsatroUtil.view(cardView).setMargin(landscape_margin, 0, landscape_margin, 0);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    BelsatroUtil.view(cardView).setMargin(0);
                    break;
            }
        }

        //--------------------------------------------------
        // Add Accessibility anchor
        //--------------------------------------------------
        BelsatroBottomSheetAccessibility bottomSheetAccessibility = new BelsatroBottomSheetAccessibility(sheetLayoutView);
        // The accessibility helper gets the behavior so it can work with the sheet's state.
        bottomSheetAccessibility.bottomSheetBehavior(bottomSheetBehavior);
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity activity, @Nullable Bundle savedInstanceState) {
        // This runs again whenever the navigation flag changes, so the button follows
        // markerNavigationLinkEnabled.
        navigationButton.setVisibility(markerNavigationLinkEnabled ? View.VISIBLE : View.GONE);
        navigationButton.setOnClickListener(this::onNavigationClick);

        //-------------------------------------------------
        // Set accessibility content description to the navigation button
        //-------------------------------------------------
        BelsatroUtil.accessibility(navigationButton)
                .setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_map_navigation_button_content));
    }


    //--------------------------------------------------
    // Custom methods
    //--------------------------------------------------
    public void setContent(BelsatroMapMarkerData markerData) {
        // A null marker leaves the sheet's content and state unchanged.
        if (markerData == null)
            return;

        // Only the first point becomes the navigation target. If it is null, markerLatLng keeps
        // the previous marker's value.
        BelsatroMapPoint markerPoint = markerData.getPoints().first();
        if (markerPoint != null) {
            markerLatLng = new LatLng(markerPoint.getLat(), markerPoint.getLon());
        }

        // A marker with an article shows it without thumbnails and with nested scrolling. A marker
        // without one clears the article view.
        if (markerData.getArticle() != null) {
            articleView.setThumbnails(false);
            articleView.update(markerData.getArticle());
            articleView.setRecyclerNestedScrollingEnabled(true);
        } else {
            articleView.update((BelsatroArticleData) null);
        }
        titleView.setText(markerData.getTitle());
        // An empty description hides the view instead of showing a blank line.
        if (CTextUtils.isEmpty(markerData.getDescription())) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(markerData.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        }

        // The image view is hidden when there is no image. Otherwise the image is loaded through
        // the image chooser.
        if (markerData.getImage() == null) {
            sheetImage.setVisibility(View.GONE);
        } else {
            sheetImage.setVisibility(View.VISIBLE);
            BelsatroUtil.image().getImageChooser(markerData.getImage()).to(sheetImage);
        }

        favouriteView.update(markerData);
        // A null favourite status leaves the icon colour unchanged.
        favouriteView.setOnStatusChangedListener((isFavourite) -> {
            if (isFavourite != null) {
                favouriteView.updateFavouriteIconColor(
                        isFavourite, R.color.yellow, R.color.belsatro_gray
                );
            }
        });
        // Each new marker opens the sheet half expanded, even if it was already open.
        showBottomSheet(true);
    }

    /**
     * Before onLayoutCreated this does nothing. sheetState updates only when the callback reports
     * the change.
     */
    public void setSheetState(int sheetState) {
        if (bottomSheetBehavior == null)
            return;
        bottomSheetBehavior.setState(sheetState);
    }

    public int getSheetState() {
        return sheetState;
    }

    public void showBottomSheet(boolean show) {
        if (bottomSheetBehavior == null)
            return;

        // setState is called only when the sheet is not already in the target state. Calling
        // show(true) while expanded moves the sheet down to half expanded.
        if (show && getSheetState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            setSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        } else if (!show && getSheetState() != BottomSheetBehavior.STATE_HIDDEN) {
            setSheetState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public void setIsMarkerNavigationLinkEnabled(boolean markerNavigationLinkEnabled) {
        this.markerNavigationLinkEnabled = markerNavigationLinkEnabled;
        // Calls the base updateContent() after storing the flag so the new value can reach the
        // navigation button.
        updateContent();
    }

    public final void onNavigationClick(@Nullable View view) {
        if (markerLatLng == null)
            return;

        // Locale.US keeps a decimal point in every locale. %f gives six decimals, so 52.5, 13.4
        // becomes "geo:52.500000,13.400000?q=52.500000,13.400000", with the point used as both
        // centre and query.
        String navUri = String.format(Locale.US, "geo:%f,%f?q=%f,%f", markerLatLng.latitude, markerLatLng.longitude, markerLatLng.latitude, markerLatLng.longitude);

        // The URI is opened through the content click handler as a web target in the browser.
        new OnBelsatroContentClick()
                .setTarget("web")
                .setOpenInBrowser(true)
                .setAppUrl(navUri)
                // com.google.android.apps.maps -> Google Maps
                .setIntentPackage("com.google.android.apps.maps")
                .openContent();
    }

}
