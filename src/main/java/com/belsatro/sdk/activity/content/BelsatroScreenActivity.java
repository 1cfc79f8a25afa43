/*
 * Hosts one configured screen: it copies the intent extras into a shared Bundle, loads the
 * screen's data by its key, and builds the toolbar, drawer menu, bottom navigation, ads, colors
 * and main content fragment from that data. Control runs onCreate → refreshScreen → checkTypeData
 * → setupScreen, and setupScreen always ends by hiding the loading layer; refreshScreen runs again
 * on live data updates and on the handled reload messages. Bottom-bar and drawer clicks arrive
 * through onNavigationClick and performNavigation, which rewrite the shared Bundle and replace the
 * fragment in the target frame. When a closing page is enabled, a ViewPager2 places a page before
 * the content, and swiping back to that page finishes the activity. The public helpers layer
 * popups, the top-right dropdown, overlays, file picking and web permission requests over the
 * content.
 */
package com.belsatro.sdk.activity.content;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroToolbarFactory;
import com.belsatro.sdk.activity.content.popup.BelsatroBasePopupFragment;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroGradient;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.firebase.ScreenFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.BelsatroNotificationPermissionHelper;
import com.belsatro.sdk.service.permissions.BelsatroWebPermissionHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.OnNavigationDataListener;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer listener so that a navigation queued while the drawer was open runs only
 * after the drawer has closed. Implements the navigation listener so that the bottom bar and the
 * drawer menu both send their clicks through performNavigation.
 */
public class BelsatroScreenActivity extends BelsatroBaseActivity implements DrawerLayout.DrawerListener, OnNavigationDataListener {

    private static final String DONE_BUTTON_ID = "DONE";
    /**
     * Id of the overflow button that replaces the single top-right button once two or more buttons
     * are registered; its click opens the dropdown card.
     */
    private static final String MORE_BUTTON_ID = "MORE";

    /**
     * State of the loading layer. It starts unknown so that the first startLoadingPhase or
     * startContentPhase call always applies; after that the two methods only switch between
     * LOADING and CONTENT.
     */
    protected static final int PHASE_UNKNOWN = 0;
    protected static final int PHASE_LOADING = 1;
    protected static final int PHASE_CONTENT = 2;

    /**
     * Callbacks sent to every registered listener. The cancel, close and ok clicks notify the
     * listeners before the activity's own back or ok handling, and onActivityResult forwards each
     * result to them.
     */
    public interface BelsatroContentListener {
        void onCancelClick();
        void onCloseClick();
        void onOkClick();
        void onPopupActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Registered in onCreate only when an intent is present; openFilePicker does nothing while
     * this is null.
     */
    private ActivityResultLauncher<Intent> openFileManagerRequestCallback;
    /**
     * Set by openFilePicker and kept afterwards; the launcher's result callback passes it the Uri
     * of the chosen item.
     */
    private BelsatroResultListener<Uri> filePickerResultListener;

    /**
     * Views shifted sideways together with the closing-page swipe in onPageScrolled; filled in
     * onCreate, and addMovingView ignores null.
     */
    private final List<View> movingViews = new ArrayList<>();

    private BelsatroNavigationLayout bottomNavLayout;
    private BelsatroNavigationLayout menuLayout;
    private DrawerLayout drawerLayout;
    private BelsatroToolbar belsatroToolbar;

    private Handler handler;
    private BelsatroNotificationPermissionHelper notificationPermissionHelper;

    /**
     * Content type. It comes from the intent extra or is resolved in checkTypeData; an empty value
     * or "app" finishes the activity.
     */
    private String type;
    private String currentUTM;
    /**
     * Three states: null until setHasClosingPage sets it once, and later calls are ignored. The
     * Boolean.FALSE.equals checks treat null and true alike and create the main fragment only when
     * the value is explicitly false.
     */
    private Boolean hasClosingPage = null;

    private ViewPager2 viewPager;

    /**
     * Transition animation resources. They are applied in onCreate and in finish only when both
     * are non-null, and setActivityTransition sets them.
     */
    private Integer enterAnimation;
    private Integer exitAnimation;

    private BelsatroContentFragmentAdapter adapter;

    private BelsatroScreenData screenData;

    /**
     * Shared argument Bundle. updateData replaces it whole with any non-null Bundle, and
     * performNavigation passes the same object to the new fragment as its arguments.
     */
    private Bundle data = new Bundle();

    private final List<BelsatroContentListener> listeners = new ArrayList<>();

    /**
     * Null until setHasToolbar or checkToolbarAutoHide(String) sets it, and
     * toggleToolbarVisibility does nothing while it is null.
     */
    protected Boolean isToolbarVisible = null;
    /**
     * Set once by setHasToolbar. While it is null or true, toolbarSetup applies the screen's
     * toolbar data.
     */
    private Boolean hasToolbar;

    protected int phase = PHASE_UNKNOWN;

    /**
     * When true, onOkClick goes back after notifying the listeners; setBackAfterOk changes it.
     */
    private boolean isBackAfterOk = true;
    /**
     * Set in setupScreen; true only when the bottom navigation list has at least one item.
     */
    private boolean isBottomNavigation = false;

    /**
     * Holds every registered top-right button. A single entry is shown directly in the toolbar;
     * two or more are listed in the dropdown card behind the MORE button.
     */
    private final BelsatroButtonAdapter topRightClickAdapter = new BelsatroButtonAdapter();

    private ViewGroup rootView;
    private View mainFragmentLayout;
    private View popupFragmentLayout;
    private View solidBackgroundColorView;
    private View bottomShadow;
    private ViewGroup topAdContainer;
    private ViewGroup bottomAdContainer;
    private ViewGroup overAdContainer;
    private View blockView;
    private View popupBlockView;
    private View loadingPhaseLayout;
    private ProgressBar loadingPhaseSpinner;

    private CardView topRightPopupCard;
    /**
     * Flips the dropdown from its current state; bound to the MORE button.
     */
    private final View.OnClickListener onTopRightPopupClick = v -> toggleTopRightDropDown(!this.isTopRightDropDownOpen);
    /**
     * A tap on the dim backdrop under the dropdown only closes the dropdown.
     */
    private final View.OnClickListener onPopupBlockClick = v -> toggleTopRightDropDown(false);

    private final BelsatroWebPermissionHelper webPermissionHelper = new BelsatroWebPermissionHelper(this);

    /**
     * Bottom-bar index saved by handleMessage before a reload. updateBottomNavigation uses it once
     * and then clears it, so the same tab is selected again on the fresh data.
     */
    private Integer navigateTo = null;

    /**
     * Popup currently shown in the popup frame; showPopup sets it, removePopup clears it, and back
     * handling asks it first.
     */
    private BelsatroBasePopupFragment popup = null;

    /**
     * When set, setBackgroundColor paints the background, block and loading views transparent
     * whatever color it is given.
     */
    private boolean translucentBackground = false;

    /**
     * Guard for toggleTopRightDropDown, so a repeated open or close is ignored.
     */
    private boolean isTopRightDropDownOpen = false;

    public BelsatroScreenActivity() {
        super();
    }

    /**
     * Hides the toolbar when the navigation item asks for that. When the auto-hide resource flag
     * is on, an internal url containing "web" also hides it; otherwise the toolbar is shown.
     */
    private void checkToolbarAutoHide(BelsatroNavigationData navData)
    {
        boolean isToolbarHidden = navData.isToolbarHidden();
        // check web toolbar auto hide
        if (!isToolbarHidden && getResources().getBoolean(R.bool.belsatro_web_toolbar_auto_hide))
        {
            String internalUrl = navData.getInternalUrl();
            if (internalUrl != null && internalUrl.contains("web"))
            {
                // Example: flag on and a url containing "web" → toggleToolbarVisibility(false),
                // which slides the toolbar up.
                isToolbarHidden = true;
            }
        }
        toggleToolbarVisibility(! isToolbarHidden);
    }

    /**
     * Check if this activity was configured to open a screen
     */
    private void checkTypeData() {
        // type not given, resolve it from the data or from the screen's navigation
        if (CTextUtils.isEmpty(type)) {
            // check data for type
            LinkEngine engine = BelsatroUtil.link(data);
            // Resolution order: the explicit type, then the type parsed from the data Bundle's
            // link, then the default navigation item's url, then the first bottom-nav item's url.
            type = engine.getType();

            if (type == null || type.equals("screen") || type.equals("altscreen")) {
                // no type or type is screen again, check the content type of the screen's navigation

                if (screenData != null) {
                    // Both branches below also replace the data Bundle with the one derived from
                    // the chosen navigation url, so the starting fragment gets that url's
                    // arguments.
                    BelsatroNavigationData defaultNavigation = screenData.getDefaultNavItem();

                    if (defaultNavigation != null) {
                        // default button set --> use its content type

                        LinkEngine navLinkEngine = BelsatroUtil.link(defaultNavigation.getInternalUrl());
                        type = navLinkEngine.getType();

                        // update data with starting screen data
                        updateData(navLinkEngine.updateDataFromUrl(data));

                    } else if (screenData.getBottomNav() != null && screenData.getBottomNav().getNavList() != null && !screenData.getBottomNav().getNavList().isEmpty()) {
                        // defaultNavigation == null --> open first in bottom nav

                        BelsatroNavigationData firstNav = screenData.getBottomNav().getNavList().first();

                        if (firstNav != null) {
                            // bottom nav first item content type
                            LinkEngine navLinkEngine = BelsatroUtil.link(firstNav.getInternalUrl());
                            type = navLinkEngine.getType();

                            updateData(navLinkEngine.updateDataFromUrl(data));

                        } else {
                            // type == null will finish the activity
                            type = null;
                        }
                    } else {
                        // type == null will finish the activity
                        type = null;
                    }
                }
            }
        }

        // check supported types
        if (TextUtils.isEmpty(type) || "app".equals(type)) {
            // Also reached when screenData is null and the link gave no type, because type then
            // stays null.
            w("Closing screen[%s] without type", getScreenKey());
            finish();
            return;
        }
    }

    /**
     * Returns null for missing ad data, so setupScreen leaves that container empty.
     */
    private BelsatroAdView createAdView(AdData adData) {
        if (adData == null) {
            return null;
        }

        BelsatroAdView adView = new BelsatroAdView(this);
        adView.update(adData, -1);

        return adView;
    }

    /**
     * @return top-right button of the screen, or null when none should be added
     */
    private BelsatroNavigationData getScreenTopRightButton() {
        if (screenData == null) {
            return null;
        }
        String data = this.data.getString("intent_internal_url");
        // The profile url suppresses the screen's top-right button. The check reads the internal
        // url currently stored in the data Bundle.
        if ("belsatro://studio/profile".equals(data)) {
            return null;
        }

        return screenData.getTopRightButton();
    }

    private boolean hasBottomNavigation() {
        return isBottomNavigation;
    }

    /**
     * These content types are not shown as screen content by this activity
     */
    private boolean isScreenSupportedByType() {
        if (type == null) {
            return false;
        }

        // These four types take the reduced path in setupScreen: status bar color, an optional
        // main fragment, toolbar and a hidden bottom bar, with no menu, ads or style.
        switch (type) {
            case "select_image":
            case "upload_image":
            case "edit_contest_participant":
            case "re-auth":
                return false;
            default:
                return true;
        }
    }

    /**
     * Shows a navigation item in a target frame. It resolves the item's alternative form, passes
     * the item to a content opener when a closing page is active, and otherwise rebuilds the data
     * Bundle and replaces the fragment in that frame.
     */
    private void performNavigation(String targetFrame, BelsatroNavigationData internalNavigation) {
        if (internalNavigation == null) {
            return;
        }

        internalNavigation = internalNavigation.checkAltNavigation();

        // With a closing page the item goes to OnBelsatroContentClick instead of replacing a frame
        // in this activity.
        if (hasClosingPage != null && hasClosingPage) {
            new OnBelsatroContentClick().setData(internalNavigation).openContent();
            return;
        }

        // Check if toolbar is hidden or has auto hide for web
        checkToolbarAutoHide(internalNavigation);

        int viewId = BelsatroNavigationData.getTargetFrameID(targetFrame);

        String internalUrl = internalNavigation.getInternalUrl();

        // Tapping the item that is already shown does nothing. The frame fragment's arguments
        // become the data Bundle, and its internal url is compared with the new one; for example,
        // a frame showing url X and a second click on X returns before anything changes.
        Fragment targetFrameFragment = findFragment(viewId);

        // update this.data with the arguments of the fragment currently in the frame
        String oldUrl = null;
        if (targetFrameFragment != null) {
            updateData(targetFrameFragment.getArguments());
            oldUrl = data.getString("intent_internal_url", null);

            if (!TextUtils.isEmpty(oldUrl) && TextUtils.equals(oldUrl, internalUrl)) {
                return;
            }
        }

        // clear top right button before navigating
        clearTopRightButton();

        // Brings a frame faded by onHideNavigation, or caught mid-fade, back to full opacity over
        // 133 ms.
        View targetFrameView = findViewById(viewId);
        if (targetFrameView != null) {
            if (BelsatroUtil.view().isAnimating(targetFrameView) || targetFrameView.getAlpha() < 1) {
                targetFrameView.animate().alpha(1).setDuration(133L).start();
            }
        }

        LinkEngine targetUrl = BelsatroUtil.link(internalUrl);

        // Puts the url's parsed arguments on top of the previous fragment's arguments, so old keys
        // that the new url does not set are kept.
        data.putAll(targetUrl.getData());
        data.putString("intent_internal_url", internalUrl);
        data.putString("intent_error_internal_url", internalNavigation.getErrorInternalUrl());
        data.putBoolean("intent_in_screen_fragment", true);

        // WEB SETTINGS
        if (internalNavigation.getWeb() != null) {
            data.putString("intent_web_embed", internalNavigation.getWeb().getEmbed());
            Gson parser = BelsatroRealm.getGsonParser();
            data.putString("intent_web_controls", parser.toJson(internalNavigation.getWeb().getControls()));
        }

        // The fragment class is chosen from the data Bundle. A null result skips setArguments but
        // is still passed to changeFragment.
        BelsatroContentFragment fragment = BelsatroNavigationData.getTargetFrame(this, data);
        if (fragment != null) {
            fragment.setArguments(data);
        }

        // analytics hit when the frame already had content with a url
        if (oldUrl != null) {
            BelsatroNavigationData.analyticsInternalUrl(internalUrl, null, "click");
        }

        changeFragment(viewId, fragment);

        // un-select current item if it's not a part of the list anymore
        if (!bottomNavLayout.contains(internalNavigation)) {
            // An item found only in the menu clears the bottom bar's selection, and the reverse;
            // an item present in both lists keeps both selections.
            bottomNavLayout.setSelectedNavigation(null);
        }
        if (!menuLayout.contains(internalNavigation)) {
            menuLayout.setSelectedNavigation(null);
        }
    }

    /**
     * Only called from setupStyle()
     * @param style to set the gradient from
     */
    private void setBackgroundGradient(BelsatroStyle style) {
        // These are the same three views that setBackgroundColor paints, so a gradient and a flat
        // color replace each other on them.
        BelsatroUtil.view(solidBackgroundColorView).setBackgroundGradient(style);
        BelsatroUtil.view(blockView).setBackgroundGradient(style);
        BelsatroUtil.view(loadingPhaseLayout).setBackgroundGradient(style);
    }

    /**
     * Stores the UTM value so that onDestroy removes the same value this method set.
     */
    private void setupAnalytics() {
        if (screenData != null) {
            BelsatroAnalyticsData analytics = screenData.getAnalytics();
            if (analytics != null) {
                currentUTM = analytics.getUtm();
                BelsatroAnalyticService.setUTM(currentUTM);
            }
        }
    }

    /**
     * Called from setMenu. It wires the toggle and unlocks the drawer, which onCreate locks
     * closed, so screens without a menu cannot open the drawer.
     */
    private void setupDrawerToggle() {
        if (belsatroToolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
            belsatroToolbar.setDrawerToggle(toggle);
            // Replaces the toggle's default click with an explicit open or close of the left
            // drawer.
            belsatroToolbar.setNavigationOnClickListener(view -> {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
        
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (belsatroToolbar != null && belsatroToolbar.getDrawerToggle() != null) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.addDrawerListener(belsatroToolbar.getDrawerToggle());
                // The activity registers itself as well, so a queued afterDrawerClose runs once
                // the drawer finishes closing.
                drawerLayout.addDrawerListener(this);
            }
            belsatroToolbar.getDrawerToggle().syncState();
        }
    }

    /**
     * Builds the screen from screenData. Each exit path calls startContentPhase, so the loading
     * layer is dropped even when data is missing or the type is not supported.
     */
    private void setupScreen() {
        if (screenData == null) {
            startContentPhase();
            return;
        }

        setupAnalytics();

        // Unsupported types skip the menu, style, ads and top-right button; passing null to
        // updateBottomNavigation gives the bar a height of 0.
        if (!isScreenSupportedByType()) {
            if (belsatroToolbar != null) {
                belsatroToolbar.setStatusBarColor(BelsatroSettings.getColor(R.color.belsatro_status_bar_color));
            }
            if (Boolean.FALSE.equals(hasClosingPage)) {
                if (currentFragment == null && !hasBottomNavigation()) {
                    BelsatroBaseFragment fragment = (BelsatroBaseFragment) adapter.createFragment(0);
                    changeFragment(R.id.belsatro_screen_main_fragment, fragment);
                }
            }
            toolbarSetup(screenData);
            updateBottomNavigation(null, null);
            startContentPhase();
            return;
        }

        String currentScreenKey = getScreenKey();

        if (screenData == null) {
            w("Screen data is null for key: %s", currentScreenKey);
            startContentPhase();
            return;
        }

        // The bottom navigation counts only when its list exists and has at least one item.
        boolean isBottomNav = false;
        if (screenData.getBottomNav() != null) {
            if (screenData.getBottomNav().getNavList() != null) {
                if (!screenData.getBottomNav().getNavList().isEmpty()) {
                    isBottomNav = true;
                }
            }
        }
        isBottomNavigation = isBottomNav;

        // SETUP MENU AND TOP RIGHT BUTTON

        BelsatroNavigationBlockData menuData = screenData.getMenuNav();
        if (menuData != null) {
            setMenu(menuData);
        } else {
            // Without a menu, the up arrow is hidden when this activity is the task root or when
            // its key matches the starting screen; the check runs inside the settings callback.
            BelsatroSettings.start().getStartingScreen(startingScreen -> {
                boolean isStartingScreen = TextUtils.equals(currentScreenKey, startingScreen);

                // hide back home button on the root or starting screen
                ActionBar ab = getSupportActionBar();
                if (ab != null && (isTaskRoot() || isStartingScreen)) {
                    ab.setDisplayHomeAsUpEnabled(false);
                }
            });
        }

        // SETUP STYLE AND TOOLBAR

        setupStyle(screenData.getStyle());
        // keep the keyboard hidden and resize the content for it
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The toolbar's right button is cleared only when nothing has been registered yet, so
        // buttons added earlier by fragments are kept.
        if (topRightClickAdapter.getRealItemCount() <= 0) {
            belsatroToolbar.setRightButton(null);
            topRightClickAdapter.clear();
        }

        BelsatroNavigationData topRightButton = getScreenTopRightButton();
        if (belsatroToolbar != null && topRightButton != null) {
            BelsatroButtonConfig topRightButtonData = BelsatroButtonConfig.create(screenData.getKey()).setNavData(topRightButton);
            addTopRightButton(topRightButtonData);
        }

        toolbarSetup(screenData);

        // ADS

        topAdContainer.removeAllViews();
        // The ad containers are emptied first because setupScreen runs again on every
        // refreshScreen.
        bottomAdContainer.removeAllViews();
        overAdContainer.removeAllViews();

        BelsatroAdView adTop = createAdView(screenData.getAdTop());
        BelsatroAdView adBottom = createAdView(screenData.getAdBottom());
        BelsatroAdView adOver = createAdView(screenData.getAdOver());

        if (adTop != null) {
            topAdContainer.addView(adTop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (adBottom != null) {
            bottomAdContainer.addView(adBottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (adOver != null) {
            overAdContainer.addView(adOver, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // SETUP BOTTOM AND PREPARE MAIN FRAGMENT

        if (Boolean.FALSE.equals(hasClosingPage)) {
            // The adapter's first fragment goes into the main frame only when the closing page is
            // explicitly off, no fragment is shown yet and there is no bottom bar.
            if (currentFragment == null) {
                if (!hasBottomNavigation()) {
                    BelsatroBaseFragment fragment = (BelsatroBaseFragment) adapter.createFragment(0);
                    changeFragment(R.id.belsatro_screen_main_fragment, fragment);
                }
            }
        }

        // Passes the default item so that, when no saved or cached tab index is in range, the bar
        // selects that item.
        updateBottomNavigation(screenData.getBottomNav(), screenData.getDefaultNavItem());

        startContentPhase();
    }

    /**
     * Order of precedence: the current flat background (or the default resource) unless the style
     * gives a background color; the status-bar resource unless the style gives a primary color;
     * colors already set on the activity beat both; a bottom-nav background color decides the
     * navigation bar.
     */
    private void setupStyle(BelsatroStyle style) {
        int statusBarColor = ContextCompat.getColor(this, R.color.belsatro_status_bar_color);

        int backgroundColor;
        if (solidBackgroundColorView.getBackground() instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) solidBackgroundColorView.getBackground()).getColor();
        } else {
            backgroundColor = BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color);
        }

        BelsatroGradient bgGradient = null;
        if (style != null) {
            if (!TextUtils.isEmpty(style.getPrimaryColor())) {
                statusBarColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            }
            if (style.getBgColor() != null) {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
            bgGradient = style.getBgGradient();
        }

        if (bgGradient != null) {
            setBackgroundGradient(style);
            // With a gradient, setBackgroundColor is skipped, so the spinner contrast is computed
            // here from the flat background color worked out above.
            setLoadingSpinnerColor(BelsatroUtil.color().getContrastColor(backgroundColor));
        } else {
            setBackgroundColor(backgroundColor);
        }

        // colors already set on the activity take priority
        int statusBar = (currentStatusBarColor != null) ? currentStatusBarColor : statusBarColor;
        // Example: no activity navigation color, a style background "#FFFFFF" and a bottom-nav
        // background "#000000" → the navigation bar becomes black.
        int navigationBar = (currentNavigationBarColor != null) ? currentNavigationBarColor : backgroundColor;

        // navigation bar follows the bottom navigation background color
        if (screenData != null && screenData.getBottomNav() != null) {
            BelsatroNavigationBlockData bottomNav = screenData.getBottomNav();
            if (bottomNav.getStyle() != null) {
                BelsatroStyle bottomNavStyle = bottomNav.getStyle();
                String navigationBackgroundColor = bottomNavStyle.getBgColor();
                if (!CTextUtils.isEmpty(navigationBackgroundColor)) {
                    navigationBar = BelsatroUtil.color().hexToColor(navigationBackgroundColor);
                }
            }
        }

        setNavigationBarColor(navigationBar);
        setStatusBarColor(statusBar);
    }

    /**
     * Slides the toolbar by animating its top margin between minus the toolbar height and 0 over
     * 400 ms. Example: a height of 56 px animates the margin from 0 to -56 to hide it.
     */
    private void toggleToolbarVisibility(final boolean isVisible)
    {
        // A toolbar turned off by setHasToolbar stays GONE and is never animated; the method also
        // returns when the state is unknown or already matches.
        if (belsatroToolbar.getVisibility() == View.GONE) return;
        if (isToolbarVisible == null || (isVisible == isToolbarVisible)) return;
        isToolbarVisible = isVisible;

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) belsatroToolbar.getLayoutParams();
        ValueAnimator a;
        belsatroToolbar.clearAnimation();
        if (isVisible)
        {
            int to = 0;
            //noinspection SuspiciousNameCombination
            int from = Math.min(params.topMargin, -getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
            // The start is at least one full height above the top: with a height of 56, a margin
            // of -20 starts from -56, while a margin of -80 starts from -80.
            a = ValueAnimator.ofInt(from, to);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(400);
            a.addUpdateListener(animation ->
            {
                params.topMargin = (Integer) animation.getAnimatedValue();
                belsatroToolbar.requestLayout();
            });
        }
        else
        {
            //noinspection SuspiciousNameCombination
            int to = -getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height);
            int from = 0;
            a = ValueAnimator.ofInt(from, to);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(400);
            a.addUpdateListener(animation ->
            {
                params.topMargin = (Integer) animation.getAnimatedValue();
                belsatroToolbar.requestLayout();
            });
        }
        a.start();
    }

    /**
     * Returns at once when nothing changes, so the close call from clearTopRightButton costs
     * nothing while the dropdown is shut.
     */
    private void toggleTopRightDropDown(boolean show) {
        if (isTopRightDropDownOpen == show) return;

        isTopRightDropDownOpen = show;

        int size = topRightPopupCard.getHeight();
        if (show) {
            popupBlockView.setVisibility(View.VISIBLE);
            popupBlockView.animate().alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400).setListener(null).start();

            // Before the card's first layout its height is 0 or 1, so a third of the window height
            // is used as the slide distance instead.
            int startIncrement = size > 1 ? size : BelsatroUtil.view().getWindowHeight(BelsatroScreenActivity.this) / 3;

            topRightPopupCard.setVisibility(View.VISIBLE);
            topRightPopupCard.setTranslationY(-startIncrement);
            topRightPopupCard.animate().translationY(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(null).start();
        } else {
            // Closing fades the backdrop and slides the card up by its measured height over 200
            // ms; each animation gets an end listener constructed with View.GONE.
            popupBlockView.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimationEndListener(popupBlockView, View.GONE)).start();
            topRightPopupCard.animate().translationY(-size).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimationEndListener(topRightPopupCard, View.GONE)).start();
        }
    }

    /**
     * Applies the screen's toolbar data and offsets the drawer to match. setHasToolbar acts only
     * on its first call, so the first screen data that arrives decides whether the toolbar exists.
     */
    private void toolbarSetup(BelsatroScreenData screenData) {
        if(screenData == null) {
            return;
        }
        BelsatroToolbarData toolbarData = screenData.getToolbar();
        if (belsatroToolbar != null) {
            // offset the drawer layout from the top when the toolbar is shown
            int marginTop = 0;

            // A toolbar in the data means the drawer gets the toolbar offset as its top margin; no
            // toolbar data gives a margin of 0.
            if (toolbarData != null) {
                marginTop = getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_offset);
            }

            BelsatroUtil.view(drawerLayout).setMarginTop(marginTop);

            // Skipped once setHasToolbar has set the toolbar to absent.
            if (hasToolbar == null || hasToolbar) {
                belsatroToolbar.setupToolbar(toolbarData);
            }

            BelsatroToolbarFactory toolbarFactory = BelsatroSettings.factory().getToolbarFactory();
            if (toolbarFactory != null) {
                toolbarFactory.setupToolbar(screenData, toolbarData, belsatroToolbar);
            }

            // After the shared setup above, the factory from settings, when set, gets the same
            // toolbar.
            setHasToolbar(toolbarData != null);
        }
    }

    /**
     * The bar's height is 0, which hides it, unless a block is given whose list is null or
     * non-empty; then it is WRAP_CONTENT. The shadow gets margin_half or 0 to match.
     */
    private void updateBottomNavigation(BelsatroNavigationBlockData parentData, BelsatroNavigationData defaultButton) {
        int height = 0;

        if (parentData != null) {
            if ((parentData.getNavList() == null || !parentData.getNavList().isEmpty())) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        bottomNavLayout.getLayoutParams().height = height;
        bottomShadow.getLayoutParams().height = (height == 0) ? 0 : BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);

        if (parentData != null) {

            bottomNavLayout.setNavigationBlock(parentData);

            // Selection order: the index saved by handleMessage, then the bar's cached index, then
            // the default item, then index 0.
            int button;
            if (navigateTo != null) {
                button = navigateTo;
                navigateTo = null;
            } else {
                button = bottomNavLayout.getCachedSelectedIndex();
            }

            // Example: three items and a saved index of 5 → out of range → the default item is
            // selected, or the first item when there is no default.
            if (button >= 0 && button < bottomNavLayout.getNavItemCount()) {
                // select new navigation button
                bottomNavLayout.setSelectedNavigationIndex(button);
            } else {
                // unknown default navigation button
                if (defaultButton != null) {
                    // select the default button
                    bottomNavLayout.setSelectedNavigation(defaultButton);
                } else if (bottomNavLayout.getNavItemCount() > 0) {
                    // open first if not set
                    bottomNavLayout.setSelectedNavigationIndex(0);
                }
            }
        }
    }

    /**
     * Replaces the Bundle rather than merging, so keys found only in the old Bundle are lost; null
     * keeps the current Bundle.
     */
    private void updateData(Bundle data) {
        if (data != null) {
            this.data = data;
        }
    }

    /**
     * Synchronizes on the list, the same lock used by the dispatch loops and by
     * removePopupListener.
     */
    public void addContentListener(BelsatroContentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void addMovingView(View view) {
        if (view == null) {
            return;
        }
        movingViews.add(view);
    }

    /**
     * Adds a view on top of all views as an overlay for this screen,
     * unless it or a view with the same id is already there
     */
    public void addOverlay(View overlayView) {
        if (rootView.indexOfChild(overlayView) < 0) {
            View rootOverlay = rootView.findViewById(overlayView.getId());
            if (rootOverlay == null || rootView.indexOfChild(rootOverlay) < 0) {
                rootView.addView(overlayView);
                overlayView.bringToFront();
                // The maximum Z value keeps the overlay drawn above siblings that have their own
                // elevation.
                ViewCompat.setZ(overlayView, Integer.MAX_VALUE);
            }
        }
    }

    /**
     * A rejected add leaves the toolbar unchanged. One registered button is shown directly; with
     * two or more, the MORE icon, tinted to contrast the toolbar background, opens the dropdown
     * list.
     */
    public void addTopRightButton(BelsatroButtonConfig data) {
        int toolbarBackgroundColor = belsatroToolbar.getBackgroundColor();
        int toolbarBackgroundContrastColor = BelsatroUtil.color().getContrastColor(toolbarBackgroundColor);

        if (topRightClickAdapter.add(data)) {
            topRightClickAdapter.notifyDataSetChanged();
        } else {
            // button was not added
            return;
        }

        if (topRightClickAdapter.getRealItemCount() == 1) {
            BelsatroButtonConfig dataView = (BelsatroButtonConfig) topRightClickAdapter.getItem(0);
            belsatroToolbar.setRightButton(dataView);
        } else {
            BelsatroButtonConfig menuDataView = BelsatroButtonConfig.create(MORE_BUTTON_ID)
                    .setText("")
                    .setTextColor(toolbarBackgroundContrastColor)
                    .setImageRes(R.drawable.belsatro_ic_more)
                    .setOnClickListener(onTopRightPopupClick)
                    .setIconTint(toolbarBackgroundContrastColor);

            belsatroToolbar.setRightButton(menuDataView);
        }
    }

    /**
     * Runs before every navigation, so buttons added by the previous fragment are dropped and only
     * the screen's own button is added back.
     */
    public void clearTopRightButton() {
        toggleTopRightDropDown(false);

        topRightClickAdapter.clear();
        belsatroToolbar.setRightButton(null);

        // add back the screen's own top right button
        if (screenData != null) {
            BelsatroNavigationData topRightButton = screenData.getTopRightButton();
            if (belsatroToolbar != null && topRightButton != null) {
                BelsatroButtonConfig topRightButtonData = BelsatroButtonConfig.create(screenData.getKey()).setNavData(topRightButton);
                addTopRightButton(topRightButtonData);
            }
        }
    }

    /**
     * With a closing page, it animates the pager to page 0 and the page callbacks then finish the
     * activity; if the pager throws, the activity finishes at once.
     */
    public void closeActivity() {
        if (isHasClosingPage()) {
            try {
                viewPager.setCurrentItem(0, true);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e(e, "Problem with closing page closeActivity()");
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Cancels the pending delayed close first so it cannot run after this. A closing page turns
     * off the system transition, because the swipe has already animated the exit.
     */
    @Override
    public void finish() {
        i("finish()");

        handler.removeCallbacks(close);
        super.finish();
        if (isHasClosingPage()) {
            overridePendingTransition(0, 0);
        } else if (enterAnimation != null && exitAnimation != null) {
            overridePendingTransition(enterAnimation, exitAnimation);
        }
    }

    public BelsatroBasePopupFragment getActivePopup() {
        return popup;
    }

    public Bundle getData() {
        return data;
    }

    public BelsatroScreenData getScreenData() {
        return screenData;
    }

    /**
     * Falls back to the configured screen key when none is given and writes it into the Bundle, so
     * later calls and the adapter see the same key.
     */
    public String getScreenKey() {
        String key = null;
        if (data.containsKey("screen_key")) {
            key = data.getString("screen_key");
        }

        if (CTextUtils.isEmpty(key)) {
            key = BelsatroSettings.config().getFallbackScreenKey();
            data.putString("screen_key", key);
        }

        return key;
    }

    public BelsatroToolbar getToolbar() {
        return belsatroToolbar;
    }

    public String getType() {
        return type;
    }

    /**
     * The reload cases save the selected tab in navigateTo, clear the selection, remove the
     * default frame's fragment and refresh, so updateBottomNavigation selects that tab again on
     * the fresh data.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // app update
            case 49:
            case 66: {
                navigateTo = bottomNavLayout.getCachedSelectedIndex();

                bottomNavLayout.setSelectedNavigationIndex(-1);

                Fragment currentFragment = findFragment(BelsatroNavigationData.getTargetFrameID(null));
                if (currentFragment != null) {
                    removeFragment(currentFragment);
                }

                d("App update");
                refreshScreen();

                return true;
            }
            // close current
            case 55: {
                // Only the activity on top handles the close; the others fall through to the base
                // handler.
                if (activityOnTop) {
                    d("handle-msg: CLOSE_CURRENT");
                    finish();
                    return true;
                }
                break;
            }
        }
        return super.handleMessage(message);
    }

    /**
     * Back goes through these steps in order: the registered back listeners, an open drawer,
     * returning the bottom bar to its first tab, the active popup, and only then closing.
     */
    @Override
    public void handleOnBackPressed() {
        if (checkOnBackListeners()) return;

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // drawer is open --> close it
            drawerLayout.closeDrawers();
        } else if (hasBottomNavigation() && bottomNavLayout.getCachedSelectedIndex() != 0) {
            // bottom navigation not on the first item --> go to the first item
            bottomNavLayout.setSelectedNavigationIndex(0);
        } else {
            if (popup == null || !popup.onBackPressed()) {
                // nothing left to do, close the activity
                closeActivity();
            }
        }
    }

    /**
     * Always returns true, which tells the web view the chooser request was taken; the callback
     * and params go to the permission helper.
     */
    public boolean handleWebFileChooser(String url, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        d("handleWebFileChooser: %s", url);
        webPermissionHelper.onShowFileChooser(filePathCallback, params);
        return true;
    }

    public void handleWebGpsPermission(String origin, GeolocationPermissions.Callback callback) {
        d("handleWebGpsPermission: %s", origin);
        webPermissionHelper.gpsPermissionRequest(origin, callback);
    }

    public void handleWebPermissionRequest(String origin, PermissionRequest request) {
        d("handleWebPermissionRequest: %s", origin);

        webPermissionHelper.handlePermissionRequest(request);
    }

    public boolean hasMenu() {
        return !menuLayout.isEmpty();
    }

    public boolean isHasClosingPage() {
        return hasClosingPage != null ? hasClosingPage : false;
    }

    public final boolean isLoadingPhase() {
        return phase == PHASE_LOADING;
    }

    /**
     * Selects the first bottom item whose internal url contains the given text. This is a
     * substring match, not equality: "news" matches "app/news/list".
     */
    public boolean navigateBottom(String url) {
        for (int j = 0; j < bottomNavLayout.getNavItemCount(); j++) {
            BelsatroNavigationData btnData = bottomNavLayout.getNavigationData(j);

            String buttonUrl = btnData.getInternalUrl();
            if (!CTextUtils.isEmpty(buttonUrl) && buttonUrl.contains(url)) {
                bottomNavLayout.setSelectedNavigation(btnData);
                return true;
            }
        }

        return false;
    }

    /**
     * Forwards every result to the listeners after the base handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onPopupActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Listeners are notified before back handling starts, while the screen is still in place.
     */
    @Override
    public void onCancelClick(View v) {
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onCancelClick();
            }
        }
        onBackPressed();
    }

    public void onCloseClick(View v) {
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onCloseClick();
            }
        }
        onBackPressed();
    }

    /**
     * Keeps the bottom bar's maximum width equal to the new window width after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (belsatroToolbar.getDrawerToggle() != null) {
            belsatroToolbar.getDrawerToggle().onConfigurationChanged(newConfig);
        }

        if(bottomNavLayout != null) {
            int fullWidth = BelsatroUtil.view().getWindowWidth(this);
            bottomNavLayout.setMaxWidth(fullWidth);
        }
    }

    /**
     * Binds the views, shows the loading layer, locks the drawer and reads the intent. A missing
     * intent finishes the activity; otherwise it either hands off to the orientation resetting
     * activity or loads the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationPermissionHelper = new BelsatroNotificationPermissionHelper(this);

        handler = new Handler();

        setContentView(R.layout.belsatro_screen_activity);

        // get reference to belsatro_status_bar_background view
        View statusBarBackgroundView = findViewById(R.id.belsatro_content_status_bar_background);

        // manually set height on Android 15
        int statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? BelsatroUtil.view().getStatusBarHeight() : 0;
        // On API 35 and up the status bar background view gets the real status bar height; older
        // versions get 0.
        BelsatroUtil.view(statusBarBackgroundView).setViewHeight(statusBarHeight);

        rootView = findViewById(R.id.belsatro_content_activity_root_view);

        mainFragmentLayout = findViewById(R.id.belsatro_screen_main_fragment);
        popupFragmentLayout = findViewById(R.id.belsatro_screen_popup_dialog_fragment);
        loadingPhaseLayout = findViewById(R.id.belsatro_loading_phase_layout);
        loadingPhaseSpinner = findViewById(R.id.belsatro_loading_phase_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingPhaseSpinner, R.color.belsatro_black);
        solidBackgroundColorView = findViewById(R.id.belsatro_content_activity_solid_background_color_view);
        blockView = findViewById(R.id.belsatro_block_view);

        // The block view fades in at start; with a closing page it also acts as the tappable dim
        // area behind the content.
        Animation blackFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        blockView.startAnimation(blackFadeInAnimation);

        BelsatroUtil.accessibility(blockView).disableAccessibility();

        // belsatroToolbar setup
        belsatroToolbar = findViewById(R.id.belsatro_toolbar_view);
        belsatroToolbar.setStatusBarBackground(statusBarBackgroundView);

        bottomNavLayout = findViewById(R.id.belsatro_content_activity_bottom_navigation_layout);
        bottomNavLayout.setOnNavigationDataListener(this);
        bottomNavLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomNavLayout.setDefaultHeight(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_bottom_bar_height));
        bottomNavLayout.setMaxWidth(BelsatroUtil.view().getWindowWidth(this));
        bottomNavLayout.setScrollingEnabled(false);
        bottomNavLayout.setTextSizeIncreasesOnSelectEnabled(true);

        // bottom navigation hidden initially
        bottomNavLayout.getLayoutParams().height = 0;
        setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color));

        // The loading layer stays visible until refreshScreen ends in startContentPhase.
        startLoadingPhase();

        // SETUP DRAWER MENU AND VIEWPAGER

        drawerLayout = findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        // Stays locked until setMenu calls setupDrawerToggle.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        viewPager = findViewById(R.id.belsatro_screen_viewpager);
        // ViewPager2's first child is its internal RecyclerView; turning overscroll off there
        // removes the edge glow on the closing-page swipe.
        View rv = viewPager.getChildAt(0);
        if (rv instanceof RecyclerView) {
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        menuLayout = findViewById(R.id.belsatro_toolbar_layout_menu_layout);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        int verticalPadding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large);
        menuLayout.setItemPadding(0, verticalPadding, 0, verticalPadding);

        bottomShadow = findViewById(R.id.belsatro_content_activity_bottom_shadow);
        topAdContainer = findViewById(R.id.belsatro_content_activity_top_ad_container_layout);
        bottomAdContainer = findViewById(R.id.belsatro_content_activity_bottom_ad_container_layout);
        overAdContainer = findViewById(R.id.belsatro_content_activity_overlay_ad_container_layout);

        popupBlockView = findViewById(R.id.belsatro_screen_popup_background);
        popupBlockView.setOnClickListener(onPopupBlockClick);
        popupBlockView.setAlpha(0);
        topRightPopupCard = findViewById(R.id.belsatro_screen_top_right_dropdown_card);
        topRightPopupCard.setVisibility(View.GONE);
        RecyclerView topRightPopupMenu = findViewById(R.id.belsatro_screen_top_right_dropdown_recycler_view);
        topRightPopupMenu.setLayoutManager(new LinearLayoutManager(this));
        topRightPopupMenu.setAdapter(topRightClickAdapter);
        // Picking an entry in the dropdown closes it.
        topRightClickAdapter.setOnItemClick(view -> {
            toggleTopRightDropDown(false);
        });

        // intent extras

        Intent intent = getIntent();

        if (intent != null) {
            type = intent.getStringExtra("intent_belsatro_content_type");
            updateData(intent.getExtras());

            // A popup bundle holds the real arguments and replaces the data Bundle. The intent's
            // data Uri, when present, is stored in it as a string.
            if (data.containsKey("intent_popup_bundle")) {
                Bundle data = this.data.getBundle("intent_popup_bundle");

                updateData(data);

                Uri imageData = intent.getData();

                if (imageData != null) {
                    this.data.putString("intent_image_uri_data", imageData.toString());
                }
            }

            // Defaults to true. False relaunches with the same data and type in the orientation
            // resetting activity and skips the rest of setup when that launch happens.
            boolean retain = this.data.getBoolean("intent_retain_content_trough_orientation_change", true);

            if (!retain) {
                if (openOrientationResettingContentActivity()) {
                    return;
                }
            }

            d("New screen[%s] open", getScreenKey());

            // views moved along with the closing page swipe
            addMovingView(solidBackgroundColorView);
            addMovingView(belsatroToolbar);
            addMovingView(topAdContainer);
            addMovingView(bottomAdContainer);
            addMovingView(overAdContainer);

            if (enterAnimation != null && exitAnimation != null) {
                overridePendingTransition(enterAnimation, exitAnimation);
            }

            // The title falls back to a fixed string only for the select-image and upload-image
            // types.
            title = data.getString("intent_title");

            if (CTextUtils.isEmpty(title)) {
                if ("select_image".equals(type)) {
                    title = BelsatroSettings.getString(R.string.belsatro_select_image);
                } else if ("upload_image".equals(type)) {
                    title = BelsatroSettings.getString(R.string.belsatro_upload_image);
                }
            }
            subTitle = data.getString("intent_sub_title");

            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                belsatroToolbar.setSubtitle(subTitle);
            }

            refreshScreen();

            // The notification permission request is made only on the starting screen, 600 ms
            // later.
            BelsatroSettings.start().getStartingScreen(start -> {
                if (!CTextUtils.isEmpty(start) && start.equals(getScreenKey())) {
                    BelsatroWorkService.runOnUiThreadDelayed(() -> notificationPermissionHelper.askNotificationPermission(this), 600);
                }
            });

            // Live updates for this screen key run refreshScreen again.
            ScreenFirebaseConnection.init(getScreenKey())
                    .setOnUpdate(this::refreshScreen)
                    .startConnection(this);

            // Result launchers have to be registered during creation, which is why this is set up
            // here and not in openFilePicker.
            openFileManagerRequestCallback = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result != null) {
                            if (result.getData() != null && filePickerResultListener != null) {
                                filePickerResultListener.onResult(result.getData().getData());
                            }
                        } else {
                            QLog.w("onFileResultCallback: null", null);
                        }
                    });
        } else {
            // Without an intent there is no screen key source, so the activity closes.
            finish();
        }
    }

    /**
     * Removes the pending close and the UTM value set in setupAnalytics.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(close);
        }
        BelsatroAnalyticService.removeUTM(currentUTM);
        super.onDestroy();
    }

    /**
     * Runs a navigation queued by onNavigationClick while the drawer was open.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (afterDrawerClose != null) {
            afterDrawerClose.run();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Fades the target frame out over 200 ms; performNavigation brings it back to full opacity.
     */
    @Override
    public void onHideNavigation(String targetFrame) {
        findViewById(BelsatroNavigationData.getTargetFrameID(targetFrame)).animate().alpha(0).setDuration(200).start();
    }

    /**
     * If the drawer is open, closes it first and navigates once it is closed,
     * otherwise navigates right away
     */
    @Override
    public void onNavigationClick(String targetFrame, BelsatroNavigationData navLink) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // close the drawer before performing events behind it
            afterDrawerClose = () -> {
                // Clears itself first, so a later drawer close does not repeat this navigation.
                afterDrawerClose = null;
                performNavigation(targetFrame, navLink);
            };
            drawerLayout.closeDrawer(Gravity.LEFT);
            onHideNavigation(targetFrame);
        } else {
            performNavigation(targetFrame, navLink);
        }
    }

    /**
     * Notifies the listeners, then goes back unless setBackAfterOk(false) was called.
     */
    @Override
    public void onOkClick(View v) {
        super.onOkClick(v);
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onOkClick();
            }
        }
        if (isBackAfterOk) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item fires onOkClick and is still offered to the drawer toggle and the base
        // class afterwards.
        if (item.getItemId() == R.id.action_done) {
            onOkClick(null);
        }

        if (belsatroToolbar.getDrawerToggle() != null && belsatroToolbar.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncs the toggle icon with the drawer state after the activity is restored.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (belsatroToolbar.getDrawerToggle() != null) {
            belsatroToolbar.getDrawerToggle().syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen as the current one again when the activity comes back on top.
        if (isActivityOnTop()) BelsatroSettings.setCurrentScreen(screenData);
    }

    /**
     * Accepts any file type and shows a chooser titled with the select-image string. The listener
     * gets the Uri from the returned data, and a result with no data Intent does not reach it.
     */
    public void openFilePicker(BelsatroResultListener<Uri> listener) {
        filePickerResultListener = listener;
        // open file chooser
        Intent openFileManagerRequest = new Intent(Intent.ACTION_GET_CONTENT);
        openFileManagerRequest.setType("*/*");
        openFileManagerRequest = Intent.createChooser(openFileManagerRequest, BelsatroSettings.getString(R.string.belsatro_select_image));

        if (openFileManagerRequestCallback != null) {
            openFileManagerRequestCallback.launch(openFileManagerRequest);
        }
    }

    public boolean openOrientationResettingContentActivity() {
        boolean hasLaunched = false;

        d("openOrientationResettingContentActivity()");

        Intent defaultIntent = new Intent(this, BelsatroOrientationResettingContentActivity.class);
        PackageManager packageManager = getPackageManager();

        // skip if already on the orientation resetting activity
        if (!(this instanceof BelsatroOrientationResettingContentActivity) && (defaultIntent.resolveActivity(packageManager) != null)) {
            // The whole data Bundle goes under the popup bundle key that onCreate unpacks. The
            // resetting activity never relaunches itself, and a return of false means nothing was
            // launched, so setup continues.
            defaultIntent.putExtra("intent_popup_bundle", data);
            defaultIntent.putExtra("intent_belsatro_content_type", type);
            defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(defaultIntent);
            finish();
            hasLaunched = true;
        }

        return hasLaunched;
    }

    /**
     * Loads the screen's data by key. On data it sets the current screen, resolves the type and
     * runs setupScreen; missing data or an error still ends loading, and an error also shows the
     * error popup.
     */
    public void refreshScreen() {
        BelsatroSDK.getScreenData(getScreenKey()).onData(data -> {
            this.screenData = data;

            if (screenData != null) {
                if (isActivityOnTop()) BelsatroSettings.setCurrentScreen(screenData);

                checkTypeData();

                // The adapter is created only once, with the type and Bundle current at that time;
                // later refreshes only give it the new screen data.
                if (adapter == null) {
                    adapter = new BelsatroContentFragmentAdapter(this, this, type, this.data);
                }
                // An explicit swipe-to-close value in the Bundle overrides the loaded screen's
                // setting.
                if (this.data.containsKey("intent_is_swipe_to_close")) {
                    screenData.setSwipeToClose(this.data.getBoolean("intent_is_swipe_to_close"));
                }

                adapter.setScreenData(screenData);

                setupScreen();
            } else {
                startContentPhase();
            }
        }).onError((code, msg) -> {
            // Loading ends before the popup is shown, so the error is not covered by the loading
            // layer.
            startContentPhase();
            showErrorPopup(code);
        }).load();
    }

    public void removeOverlay(View overlayView) {
        rootView.removeView(overlayView);
    }

    /**
     * Hides the popup frame after 400 ms, the length of the fade-out, and clears the active popup
     * at once.
     */
    public void removePopup(BelsatroBasePopupFragment fragment) {
        // using delay because of the fade_out animation
        BelsatroWorkService.runOnUiThreadDelayed(() -> popupFragmentLayout.setVisibility(View.GONE), 400);
        removeFragment(fragment, R.anim.fade_in, R.anim.fade_out);
        popup = null;
    }

    public void removePopupListener(BelsatroContentListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setActivityTransition(Integer enter, Integer exit)
    {
        enterAnimation = enter;
        exitAnimation = exit;
    }

    public void setBackAfterOk(boolean backAfterOk) {
        this.isBackAfterOk = backAfterOk;
    }

    /**
     * Paints the background, block and loading views one color, or makes them transparent when the
     * translucent flag is set.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        // translucent background keeps these views transparent
        if (translucentBackground) {
            solidBackgroundColorView.setBackgroundColor(Color.TRANSPARENT);
            blockView.setBackgroundColor(Color.TRANSPARENT);
            loadingPhaseLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            solidBackgroundColorView.setBackgroundColor(color);
            blockView.setBackgroundColor(color);
            loadingPhaseLayout.setBackgroundColor(color);
        }

        // The spinner uses the contrast of the requested color even when the views were made
        // transparent.
        setLoadingSpinnerColor(BelsatroUtil.color().getContrastColor(color));
    }

    /**
     * Sets the toolbar's right button directly, without the top-right adapter, so a later
     * clearTopRightButton replaces it.
     */
    public void setDoneButtonText(String text)
    {
        BelsatroButtonConfig data = BelsatroButtonConfig.create(DONE_BUTTON_ID)
                .setText(text)
                .setOnClickListener(this::onOkClick);
        belsatroToolbar.setRightButton(data);
    }

    /**
     * Takes effect only once and needs the adapter created in refreshScreen. A closing page hides
     * the main frame, enables the pager and makes a tap on the block view count as cancel.
     */
    public void setHasClosingPage(boolean hasClosingPage) {
        if (this.hasClosingPage != null) {
            w("Already has closing page configured [%s / %s]", this.hasClosingPage, hasClosingPage);
            return;
        }

        this.hasClosingPage = hasClosingPage;
        adapter.setHasSwipeToClose(hasClosingPage);

        d("setHasClosingPage: %s", hasClosingPage);

        mainFragmentLayout.setVisibility(hasClosingPage ? View.GONE : View.VISIBLE);

        viewPager.setEnabled(hasClosingPage);

        if (hasClosingPage) {
            blockView.setOnClickListener(this::onCancelClick);
        } else {
            blockView.setOnClickListener(null);
        }

        // The pager starts on page 1, so page 0 sits before the content and is reached by swiping
        // back.
        if (hasClosingPage && viewPager.getAdapter() == null) {
            // add contents of this screen AFTER the fragment at index 0
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1, false);
            viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        }

        adapter.notifyDataSetChanged();
    }

    public void setHasDoneButton(boolean has)
    {
        if (has)
        {
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_done));
        }
        else
        {
            if (belsatroToolbar != null)
            {
                belsatroToolbar.setRightButton(null);
            }
        }
    }

    /**
     * Only the first call counts. It sets the toolbar's visibility and the drawer's offset, and a
     * present toolbar also turns full-screen mode off.
     */
    public void setHasToolbar(boolean hasToolbar) {
        if (this.hasToolbar != null) {
            return;
        }

        d("setHasToolbar: %s", hasToolbar);

        this.hasToolbar = hasToolbar;

        if (belsatroToolbar != null) {
            isToolbarVisible = hasToolbar;
            belsatroToolbar.setVisibility(hasToolbar ? View.VISIBLE : View.GONE);

            // offset the drawer layout from the top when the toolbar is shown
            int marginTop;
            if (hasToolbar) {
                marginTop = getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_offset);
            } else {
                marginTop = 0;
            }

            BelsatroUtil.view(drawerLayout).setMarginTop(marginTop);
        }

        if (hasToolbar) {
            setFullScreen(false);
        }
    }

    /**
     * The flag is set first, so setBackgroundColor leaves the three views transparent and only the
     * spinner takes the contrast of the belsatro_black_70 color.
     */
    public void setHasTranslucentBackground(boolean translucentBackground) {
        this.translucentBackground = translucentBackground;

        if (translucentBackground) {
            setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_black_70));
            blockView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color));
        }
    }

    public void setLoadingSpinnerColor(int color) {
        BelsatroUtil.color().setupSpinnerColor(loadingPhaseSpinner, color);
    }

    /**
     * A null block leaves the drawer locked and the menu empty; otherwise the drawer is unlocked
     * and menu clicks go to onNavigationClick.
     */
    public void setMenu(BelsatroNavigationBlockData menuButtonParent) {
        if (menuButtonParent != null) {
            setupDrawerToggle();

            menuLayout.setNavigationBlock(menuButtonParent);
            menuLayout.setOnNavigationDataListener(BelsatroScreenActivity.this);

            invalidateOptionsMenu();
        }
    }

    /**
     * Set title with a provided app string
     * @param titleResId of the string saved of app
     */
    @Override
    public void setTitle(int titleResId) {
        belsatroToolbar.setTitle(BelsatroSettings.getString(titleResId));
    }

    @Override
    public void setTitle(CharSequence titleText) {
        if (titleText != null) {
            belsatroToolbar.setTitle(titleText.toString());
        } else {
            belsatroToolbar.setTitle(null);
        }
    }

    /**
     * With auto-hide off the toolbar is shown. With it on, only "web" in any letter case hides the
     * toolbar, and other types leave it as it is.
     */
    public void checkToolbarAutoHide(String contentType) {
        if (!getResources().getBoolean(R.bool.belsatro_web_toolbar_auto_hide)) {
            toggleToolbarVisibility(true);
            return;
        }
        if ("web".equalsIgnoreCase(contentType)) {
            // An unknown state is set to visible first; otherwise toggleToolbarVisibility would
            // return without hiding.
            if (isToolbarVisible == null) {
                isToolbarVisible = Boolean.TRUE;
            }
            toggleToolbarVisibility(false);
        }
    }

    /**
     * Connectivity decides the message: with a connection the given code is shown, otherwise the
     * no-internet code.
     */
    public void showErrorPopup(int errorCode) {
        BelsatroUtil.api().hasInternetConnection(hasInternetConnection -> {
            popupFragmentLayout.setVisibility(View.VISIBLE);

            final BelsatroPopupFragment fragment;
            if (hasInternetConnection != null && hasInternetConnection) {
                fragment = BelsatroPopupFragment.createPopup(errorCode, BelsatroPopupFragment.TYPE_ERROR_DIALOG);
            } else {
                // no internet connection
                fragment = BelsatroPopupFragment.createPopup(BelsatroPopupFragment.ERROR_NO_INTERNET, BelsatroPopupFragment.TYPE_ERROR_DIALOG);
            }

            fragment.setIcon(R.drawable.belsatro_ic_error);

            fragment.showPopup(this);
        });
    }

    /**
     * Records the popup so back handling reaches it, then shows it in the popup frame with a fade.
     */
    public void showPopup(BelsatroBasePopupFragment fragment) {
        popupFragmentLayout.setVisibility(View.VISIBLE);
        this.popup = fragment;
        changeFragment(R.id.belsatro_screen_popup_dialog_fragment, fragment, R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Switches only once, from loading or unknown to content, and only after the loading layout
     * has been bound in onCreate.
     */
    public final void startContentPhase() {
        if (loadingPhaseLayout != null && phase != PHASE_CONTENT) {
            d("startContentPhase() from[%s] to[%s]", phase, PHASE_CONTENT);
            phase = PHASE_CONTENT;
            loadingPhaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Kept as one instance so the delayed task can be cancelled by reference.
     */
    private final Runnable runStartContentPhase = this::startContentPhase;

    /**
     * Cancels the previous task before scheduling, so only the latest delay counts.
     */
    public final void startContentPhaseWithDelay(long delay) {
        BelsatroWorkService.cancelDelayedUiTask(runStartContentPhase);
        BelsatroWorkService.runOnUiThreadDelayed(runStartContentPhase, delay);
    }

    /**
     * Also cancels a pending delayed switch to content, so it cannot hide the loader that is being
     * shown now.
     */
    public final void startLoadingPhase() {
        BelsatroWorkService.cancelDelayedUiTask(runStartContentPhase);
        if (loadingPhaseLayout != null && phase != PHASE_LOADING) {
            d("startLoadingPhase() from[%s] to[%s]", phase, PHASE_LOADING);
            phase = PHASE_LOADING;
            loadingPhaseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by onNavigationClick, run and cleared when the drawer closes.
     */
    private Runnable afterDrawerClose;

    /**
     * Scheduled 800 ms after the pager settles on page 0, and cancelled when it moves away or
     * finishes.
     */
    private final Runnable close = this::finish;

    /**
     * Drives the closing-page swipe: it moves views along, dims the backdrop and schedules or runs
     * the finish.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            if (BelsatroScreenActivity.this.isHasClosingPage()) {
                // Arriving fully on page 0, with no offset left, finishes at once.
                if (viewPager.getCurrentItem() == 0 && position <= 0 && positionOffsetPixels <= 0) {
                    finish();
                }
                if (!movingViews.isEmpty()) {
                    for (View view : movingViews) {
                        if (position == 0) {
                            // While page 0 shows, the moving views are offset by the inherited
                            // width minus the scrolled pixels: a width of 1080 with 270 scrolled
                            // gives 810.
                            view.setTranslationX(width - positionOffsetPixels);
                        } else {
                            view.setTranslationX(0);
                        }
                    }
                }
            }

            if (position == 0) {
                // The block's alpha follows the offset, so it fades out as page 0 comes into view.
                blockView.setAlpha(positionOffset);
            } else {
                blockView.setAlpha(1.0f);
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            if (BelsatroScreenActivity.this.isHasClosingPage()) {
                if (position == 0) {
                    // Resting on page 0 finishes after 800 ms unless the user swipes back before
                    // then.
                    handler.postDelayed(close, 800L);
                } else {
                    handler.removeCallbacks(close);
                }
            }
        }
    };
}
