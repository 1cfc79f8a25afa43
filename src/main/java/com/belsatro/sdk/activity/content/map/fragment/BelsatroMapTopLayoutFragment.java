/*
 * Builds the bar that sits above the map screen. It holds a search field, a horizontal row of
 * suggested search terms, a button that switches between map and list, a favourites toggle, and an
 * optional text banner. updateContent loads the map configuration, and onMapLoaded uses it to fill
 * the suggestions and to show or hide controls based on the map's control flags and custom data.
 * User actions are not handled here; they are passed on through the query, toggle-screen and
 * favourites listeners that the host registers. After the layout changes, the bar reports its
 * measured height once through layoutHeightListener so the host can offset the content below it.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.map.search_helper.BelsatroHelperAdapter;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroNonNullResultListener;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

import org.json.JSONObject;

public class BelsatroMapTopLayoutFragment extends BelsatroContentFragment {

    public View searchCard;
    public BelsatroSearchView searchView;
    public BelsatroHelperAdapter helperAdapter;
    public RecyclerView helperRecycler;
    public CardView leftButtonCard;
    public TextView topText;
    public ImageButton leftButton;
    public BelsatroFavouriteView favouritesButton;

    public BelsatroResultListener<String> queryListener;
    public BelsatroResultListener<String> toggleScreenListener;
    public BelsatroResultListener<Integer> favouritesClickListener;
    public BelsatroNonNullResultListener<Integer> layoutHeightListener;

    /**
     * Tells the host which screen is active. Only the value 1 picks the list icon in
     * changeTopLeftIcon, and setCurrentView keeps the value positive once it has been set.
     */
    public int currentView;
    /**
     * Remembers whether the favourites filter is on, so the icon can be coloured again when the
     * content is updated.
     */
    public boolean favouritesHighlighted = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_top_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        searchCard = findViewById(R.id.content_map_search_card);
        searchView = findViewById(R.id.content_map_search_view);
        helperRecycler = findViewById(R.id.content_search_helps);

        leftButtonCard  = findViewById(R.id.left_button_card);
        topText         = findViewById(R.id.container_map_top_text);
        leftButton      = findViewById(R.id.content_map_left_button);
        favouritesButton= findViewById(R.id.content_map_favourites_button);
        helperAdapter   = new BelsatroHelperAdapter();
        // When a suggestion is tapped, its term goes into the search field; queries the user
        // submits are forwarded to queryListener.
        helperAdapter.itemClickListener(this::onSearchHelpSelected);
        // The horizontal layout manager places the suggested terms side by side in a single row.
        helperRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        helperRecycler.setAdapter(helperAdapter);
        searchView.setOnSearchListener(this::notifyQuery);

        leftButton.setOnClickListener(v -> {
            // The toggle listener always receives an empty string; only the call itself matters.
            if (toggleScreenListener != null) toggleScreenListener.onResult("");
        });
        favouritesButton.setOnClickListener(this::onFavouritesClick);

        searchView.setSearchTextFieldPadding(0, 0, 0, 0);
        searchView.setSearchIconSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The banner stays hidden until onMapLoaded finds a non-empty top_text.
        topText.setVisibility(View.GONE);
        searchView.setLines(1);
    }

    // Reports the laid-out height once, then unregisters itself
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // If no listener is registered yet, this listener stays attached and tries again on
            // each layout pass. It unregisters only after it has reported a height.
            if (layoutHeightListener != null && layout != null) {
                layoutHeightListener.onResult(layout.getHeight());
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    public final void onSearchHelpSelected(BelsatroSearchHelp search){
        if (search ==null) return;
        // Resets the icon to the unhighlighted colours and clears favouritesHighlighted to match.
        favouritesHighlighted = false;
        favouritesButton.updateFavouriteIconColor(false, R.color.yellow, R.color.belsatro_gray);
        // The cursor is placed after the last character so the user can keep typing after the
        // term.
        searchView.setSearchTerm(search.getTerm());
        searchView.requestFocus();
        searchView.setSelection(search.getTerm().length());
    }
    public final void onMapLoaded(BelsatroMapData map){
        if (map == null) return;

        List<BelsatroSearchHelp> item = map.getSearchHelp();
        for (int i = 0; i < item.size(); i++) {
            // Suggestions are keyed by their position as a string, "0", "1" and so on. Earlier
            // entries are not cleared first.
            helperAdapter.add(String.valueOf(i), item.get(i));
            helperAdapter.notifyDataSetChanged();
        }

        BelsatroMapControlData controls = map.getControls();
        if (controls !=null) {
            // The switch button only helps when both views exist. For example, if list is off
            // while map is on, the button is hidden.
            leftButtonCard.setVisibility(controls.isMapEnabled() && controls.isListEnabled() ? View.VISIBLE : View.GONE);
            if (!controls.isSearchEnabled()){
                // INVISIBLE keeps the card's space in the layout, while the suggestion row is
                // removed completely with GONE.
                searchCard.setVisibility(View.INVISIBLE);
                helperRecycler.setVisibility(View.GONE);
            }
        }

        JSONObject customData = map.getCustomData();
        if (customData == null) {
            topText.setVisibility(View.GONE);
        } else {
            // optString returns an empty string when the key is missing, so the banner ends up
            // hidden.
            String topTextStr = customData.optString("top_text");
            BelsatroScreenData currentScreen = BelsatroSettings.getCurrentScreen();
            if (currentScreen != null && !CTextUtils.isEmpty(topTextStr)) {
                int defaultColor = BelsatroSettings.getColor(R.color.belsatro_primary);
                int bgColor = defaultColor;
                // Without a toolbar background colour, the banner shows black text on the primary
                // colour.
                int textColor = Color.BLACK;
                BelsatroStyle itemStyle = currentScreen.getToolbar().getStyle();
                if (itemStyle != null && itemStyle.getBgColor() != null) {
                    bgColor = BelsatroUtil.color().hexToColor(itemStyle.getBgColor(),defaultColor);
                    // The background comes from the toolbar's hex colour, falling back to the
                    // primary colour if it can't be parsed. The text colour is then chosen to
                    // contrast with that background.
                    textColor = BelsatroUtil.color().getContrastColor(bgColor);
                }
                BelsatroUtil.text(topText)
                        .html(topTextStr)
                        .textColor(textColor)
                        .setBackgroundColor(bgColor);
                topText.setVisibility(View.VISIBLE);
            } else {
                topText.setVisibility(View.GONE);
            }
        }

        if (layout != null)
            layout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // This restores the highlighted icon when the content is rebuilt; the unhighlighted look
        // is set elsewhere.
        if (favouritesHighlighted)
            favouritesButton.updateFavouriteIconColor(true, R.color.yellow, R.color.belsatro_gray);
        // Every update loads the map again, and onMapLoaded runs again with the result.
        loadMap();
        BelsatroUtil.accessibility(leftButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_map_screen_change_content));
        BelsatroUtil.accessibility(favouritesButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_fab_button_content));
        BelsatroUtil.accessibility(searchView).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_map_search_button_content));
    }

    public final void loadMap() {
        Bundle args = getArguments();
        String mapKey = args == null ? null : args.getString("intent_belsatro_key");
        // Missing arguments lead to a lookup with a null key.
        BelsatroSDK.getMap(mapKey)
                .onData(this::onMapLoaded)
                .load();
    }

    public final void notifyQuery(String query) {
        if (queryListener != null) queryListener.onResult(query);
    }

    public void setUpdatedLayoutHeight(BelsatroNonNullResultListener<Integer> listener) {
        this.layoutHeightListener = listener;
    }

    public void setQueryListener(BelsatroResultListener<String> listener) {
        this.queryListener = listener;
    }
    public void setOnFavouritesButtonClick(BelsatroResultListener<Integer> listener){this.favouritesClickListener = listener;}

    public void setHelperVisibility(int visibility) {
        if (helperRecycler == null) return;
        helperRecycler.setVisibility(visibility);
    }

    public void setToggleScreenListener(BelsatroResultListener<String> toggleScreenListener) {
        this.toggleScreenListener = toggleScreenListener;
    }

    public void changeTopLeftIcon(){
        if (leftButton != null)
        leftButton.setImageResource(currentView == 1 ? R.drawable.belsatro_ic_list : R.drawable.belsatro_ic_map);
    }

    public void setCurrentView(int currentView) {
        // Values of zero or below are ignored. For example, setCurrentView(0) leaves the previous
        // value in place.
        if (currentView > 0) this.currentView = currentView;
    }

    public final void onFavouritesClick(View v){
        // The listener receives the active screen, so the host can filter the map or the list to
        // match.
        favouritesHighlighted = !favouritesHighlighted;
        favouritesButton.updateFavouriteIconColor(favouritesHighlighted, R.color.yellow, R.color.belsatro_gray);
        if (favouritesClickListener != null) favouritesClickListener.onResult(currentView);
    }
    public void clearSearchText() {
        if (searchView == null) return;
        searchView.clearFocus();
        searchView.setSearchTerm(null);
    }

    public boolean getFavouritesHighlighted() {
        return favouritesHighlighted;
    }

    public void setFavouritesHighlighted(boolean favouritesHighlighted) {
        // Only the field changes here; the icon catches up on the next updateContent.
        this.favouritesHighlighted = favouritesHighlighted;
    }

    public void hideKeyboard() {
        if (searchView == null) return;
        searchView.hideKeyboard();
    }
}
