/*
 * Shows the inner navigation pages in a ViewPager2 together with a tab bar driven by the same
 * navigation block. onLayoutCreated configures the pager and starts the loading phase, and
 * updateContent then takes the navigation data, either already held or parsed from the bundle
 * JSON, and feeds its block to both the adapter and the tab bar. When the bundle carries a key,
 * one feed Firebase connection is opened, and each update goes through loadInnerNavigation, which
 * replaces navigationData. Back presses go first to the current page's fragment, then to the
 * pager.
 */
package com.belsatro.sdk.activity.navigation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.feed.VP2InnerNavigationFragmentAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import com.belsatro.sdk.service.firebase.FeedFirebaseConnection;
import com.belsatro.sdk.service.firebase.FirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.google.gson.Gson;

/**
 * Hosts the inner navigation pages in a ViewPager2 with a BelsatroNavigationLayout tab bar. Back
 * from any page other than the first returns to the first page.
 */
public class InnerNavigationFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Bundle key for a hex colour string that updateContent applies as the layout background when
     * it is not empty.
     */
    public static final String INTENT_INNER_BG_COLOR = "inner_bg_color";
    public static final String INTENT_INNER_NAVI_DATA = "intent_inner_navi_data";

    public ViewPager2 viewPager;
    public VP2InnerNavigationFragmentAdapter adapter;
    /**
     * Once set, this is never re-read from the bundle; only loadInnerNavigation replaces it.
     */
    public InnerNavigationData navigationData;
    public BelsatroNavigationLayout navigationLayout;
    public String belsatroKey;
    /**
     * Created at most once, on the first update whose bundle has a non-empty key.
     */
    public FirebaseConnection firebaseConnection;

    // Reloads the feed and refreshes the content when it carries inner navigation data
    public final void loadInnerNavigation() {
        BelsatroSDK.getFeed(belsatroKey).onData(data -> {
            // Feed data without inner navigation leaves the current pages and tabs unchanged.
            if (data != null) {
                InnerNavigationData innerNavigation = data.getInnerNavigation();
                if (innerNavigation != null) {
                    // Stored before the update because updateContent parses the bundle only while
                    // navigationData is null.
                    navigationData = innerNavigation;
                    updateContent();
                }
            }
        }).load();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_inner_navigation_fragment;
    }

    @Override
    public boolean onBackPressed() {
        if (viewPager.getCurrentItem() != 0) {
            // Finds the current page's fragment by the tag "f" plus the page index; if none
            // matches or it is not an OnBackListener, the pager just returns to page 0.
            Fragment fragment = getParentFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
            if (fragment instanceof OnBackListener) {
                OnBackListener listener = (OnBackListener) fragment;
                if (listener.onBackPressed()) {
                    return true;
                }
            }
            viewPager.setCurrentItem(0, true);
            return true;
        }
        // On page 0 the back press is not handled here, so the caller deals with it.
        return false;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager2) findViewById(R.id.belsatro_inner_navigation_viewpager);
        // A limit of 100 keeps up to 100 pages alive on each side of the current one, so switching
        // tabs rarely recreates a page.
        viewPager.setOffscreenPageLimit(100);
        // Child views get the first chance to take focus, and the pager takes it only if none do.
        viewPager.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        BelsatroUtil.view().reduceViewPager2dragSensitivity(viewPager);
        startLoadingPhase();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.handleUpClick(this);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // The adapter is built once and reused; later updates only replace its data.
        if (adapter == null) {
            adapter = new VP2InnerNavigationFragmentAdapter(activity, activity);
            viewPager.setAdapter(adapter);
        }

        Gson gson = BelsatroRealm.getGsonParserBuilder().excludeFieldsWithoutExposeAnnotation().create();

        if (navigationData == null) {
            try {
                navigationData = gson.fromJson(bundle.getString(INTENT_INNER_NAVI_DATA), InnerNavigationData.class);
            } catch (Exception e) {
                QLog.w(e, "InnerNaviFragment", "Unable to parse Inner Navigation Data: %s", bundle.getString(INTENT_INNER_NAVI_DATA));
            }
        }

        if (navigationData == null) {
            // With no data to show, the fragment backs out instead of showing an empty pager.
            pressBack();
            return;
        }

        belsatroKey = bundle.getString("intent_belsatro_key");
        // The key is read on every update, but the null check keeps the first connection and stops
        // a second one from starting.
        if (!CTextUtils.isEmpty(belsatroKey) && firebaseConnection == null) {
            firebaseConnection = FeedFirebaseConnection.init(belsatroKey)
                    .setOnUpdate(this::loadInnerNavigation);
            firebaseConnection.startConnection(this);
        }

        // When swiping is disabled, pages change only through the tab bar.
        viewPager.setUserInputEnabled(navigationData.isSwipeEnabled());

        String bgColor = bundle.getString(INTENT_INNER_BG_COLOR);
        if (!CTextUtils.isEmpty(bgColor) && layout != null) {
            layout.setBackgroundColor(BelsatroUtil.color().hexToColor(bgColor));
        }

        adapter.setNavigationBlockData(navigationData.getNavigationBlock());
        // The pager is told the block changed so its pages are rebuilt from the new data.
        adapter.notifyDataSetChanged();

        // The location is set only on the call that builds the layout. The layout is attached only
        // while it has no parent, so later calls never need it. The block follows each update, as
        // the pager's does.
        String naviLocation = null;
        if (navigationLayout == null && navigationData != null) {
            navigationLayout = new BelsatroNavigationLayout(getContext());
            navigationLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            navigationLayout.setViewPager(viewPager);
            navigationLayout.setOrientation(LinearLayout.HORIZONTAL);
            navigationLayout.setItemSize(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);
            int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
            navigationLayout.setItemPadding(padding, padding, padding, padding);
            navigationLayout.setHighlightPadding(padding * 2);
            naviLocation = navigationData.getLocation();
        }
        navigationLayout.setNavigationBlock(navigationData.getNavigationBlock());

        // The parent check stops the bar from being added twice; "bottom" appends it as the last
        // child, and any other location, including null, inserts it at index 0.
        if (navigationLayout != null && navigationLayout.getParent() == null && layout instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) layout;
            if ("bottom".equals(naviLocation)) {
                group.addView(navigationLayout, group.getChildCount());
            } else {
                group.addView(navigationLayout, 0);
            }
        }
    }

}
