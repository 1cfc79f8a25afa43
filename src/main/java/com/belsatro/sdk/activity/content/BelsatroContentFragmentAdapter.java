/*
 * Chooses and builds the fragment that shows a content type, and sets up the hosting
 * BelsatroScreenActivity for that type. setScreenData resolves a SCREEN type into its default
 * navigation target, applies per-type window and toolbar defaults, and decides whether a
 * swipe-to-close page is present. getItemCount and createFragment then read hasSwipeToClose,
 * contentType and contentArgs, which setScreenData and createFragment can both rewrite. The
 * activity is held only weakly, and createFragment falls back to a BelsatroCloseFragment when it
 * is gone or nothing matches the type.
 */
package com.belsatro.sdk.activity.content;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.campaign.BelsatroCampaignFragment;
import com.belsatro.sdk.activity.campaign.BelsatroLocalCampaignFragment;
import com.belsatro.sdk.activity.consent.BelsatroConsentFragment;
import com.belsatro.sdk.activity.content.article.BelsatroArticleFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.image.BelsatroImageFragment;
import com.belsatro.sdk.activity.content.image.upload.BelsatroSelectImageFragment;
import com.belsatro.sdk.activity.content.map.fragment.BelsatroMapFragment;
import com.belsatro.sdk.activity.content.pdf.BelsatroPdfFragment;
import com.belsatro.sdk.activity.content.share.ShareFragmentBelsatro;
import com.belsatro.sdk.activity.content.survey.BelsatroSurveyFragment;
import com.belsatro.sdk.activity.content.video.BelsatroVideoFragment;
import com.belsatro.sdk.activity.contest.BelsatroContestFragment;
import com.belsatro.sdk.activity.contest.create.EditContestParticipantFragment;
import com.belsatro.sdk.activity.contest.vote.controls.BelsatroParticipantFragment;
import com.belsatro.sdk.activity.convention.BelsatroConventionFragment;
import com.belsatro.sdk.activity.convo.BelsatroConvoFragment;
import com.belsatro.sdk.activity.feed.BelsatroFeedFragment;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.activity.purchase.BelsatroShopFragment;
import com.belsatro.sdk.activity.sup.BelsatroSUPFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.service.purchase.history.BelsatroPurchaseHistoryFragment;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import java.lang.ref.WeakReference;

/**
 * ViewPager2 adapter with exactly one content page. When swipe-to-close is on, a
 * BelsatroCloseFragment page sits before it at position 0.
 */
public class BelsatroContentFragmentAdapter extends FragmentStateAdapter {

    /**
     * Starts true; getItemCount and createFragment read it, so it decides whether position 0 is
     * the close page.
     */
    public boolean hasSwipeToClose = true;
    /**
     * Weak, so the adapter does not keep the activity alive; each use calls get() and handles
     * null.
     */
    public final WeakReference activityRef;
    public BelsatroScreenData screenData;
    public Bundle contentArgs;
    public String contentType;

    public BelsatroContentFragmentAdapter(BelsatroScreenActivity activity,
                                          FragmentActivity fragmentActivity,
                                          @BelsatroContentType.ContentType String contentType,
                                          Bundle contentArgs) {
        super(fragmentActivity);
        this.activityRef = new WeakReference<>(activity);
        this.contentArgs = contentArgs;
        this.contentType = contentType;
    }

    /**
     * Resolution order: a host-supplied factory first, then the contest loader for participant
     * links, then the built-in mapping. A null type returns null before the factory is asked.
     */
    public static BelsatroContentFragment makeContentFragment(Context context,
                                                              @BelsatroContentType.ContentType String contentType,
                                                              Bundle args) {
        if (contentType == null) return null;
        BelsatroContentFragment fragment = null;
        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        if (factory != null) {
            fragment = factory.makeContentFragment(context, contentType, args);
        }
        // Only used when the factory gave nothing, the type is CONTEST and a non-empty participant
        // key is present; a plain contest link goes on to the built-in mapping.
        if (fragment == null && BelsatroContentType.CONTEST.equals(contentType) && args != null
                && !TextUtils.isEmpty(args.getString("intent_participant_key"))) {
            // A contest link to one of its participants loads them, then opens the participant.
            fragment = new BelsatroContestLoaderFragment();
        }
        if (fragment == null) {
            fragment = BelsatroContentFragmentAdapter.makeContentFragment(contentType);
        }
        return fragment;
    }

    /**
     * Built-in mapping. Constants without a case here (URL, SCREEN, BROWSER, UPDATE and others)
     * yield null.
     */
    public static BelsatroContentFragment makeContentFragment(@BelsatroContentType.ContentType String contentType) {
        if (contentType == null) return null;
        switch (contentType) {
            case BelsatroContentType.CONTEST:
                return new BelsatroContestFragment();
            case BelsatroContentType.CONVENTION:
                return new BelsatroConventionFragment();
            case BelsatroContentType.PARTICIPANT:
                return new BelsatroParticipantFragment();
            case BelsatroContentType.CAMPAIGN:
                return new BelsatroCampaignFragment();
            case BelsatroContentType.LOCAL_CAMPAIGN:
                return new BelsatroLocalCampaignFragment();
            case BelsatroContentType.SELECT_LOCATION:
                return new BelsatroCitySearchFragment();
            case BelsatroContentType.MAP:
                return new BelsatroMapFragment();
            case BelsatroContentType.ARTICLE:
                return new BelsatroArticleFragment();
            case BelsatroContentType.FEED:
                return new BelsatroFeedFragment();
            case BelsatroContentType.SHOP:
                // SHOP only builds a fragment when a shop manager is configured; otherwise break
                // leads to the null below.
                if (BelsatroSettings.config().getShopManager() != null) {
                    return new BelsatroShopFragment();
                }
                break;
            case BelsatroContentType.CONVO:
                return new BelsatroConvoFragment();
            case BelsatroContentType.WEB:
                return new BelsatroWebFragment();
            case BelsatroContentType.UPLOAD_IMAGE:
                return new BelsatroUploadImageFragment();
            case BelsatroContentType.PDF:
                return new BelsatroPdfFragment();
            case BelsatroContentType.SUP:
                return new BelsatroSUPFragment();
            case BelsatroContentType.SURVEY:
                return new BelsatroSurveyFragment();
            case BelsatroContentType.CONSENT:
                return new BelsatroConsentFragment();
            case BelsatroContentType.SHARE:
                return new ShareFragmentBelsatro();
            case BelsatroContentType.VIDEO:
                return new BelsatroVideoFragment();
            case BelsatroContentType.SELECT_IMAGE:
                return new BelsatroSelectImageFragment();
            case BelsatroContentType.PURCHASE_HISTORY:
                return new BelsatroPurchaseHistoryFragment();
            case BelsatroContentType.EDIT_CONTEST_PARTICIPANT:
                return new EditContestParticipantFragment();
            case BelsatroContentType.IMAGE:
                return new BelsatroImageFragment();
        }
        return null;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A collected activity gives a close page rather than a content page.
        BelsatroScreenActivity activity = (BelsatroScreenActivity) activityRef.get();
        if (activity == null) return new BelsatroCloseFragment();
        BelsatroContentFragment fragment;
        // With swipe-to-close, position 0 is the close page and position 1 the content; without
        // it, position 0 is the content.
        if (hasSwipeToClose && position == 0) {
            fragment = new BelsatroCloseFragment();
        } else {
            if (contentArgs == null) contentArgs = new Bundle();
            fragment = BelsatroContentFragmentAdapter.makeContentFragment(
                    activity, contentType, contentArgs);
        }
        // Fallback when no fragment matches: an error URL in the args is moved to
        // intent_internal_url, and its link supplies a new type and args before retrying. Nulling
        // the error key first means the retry cannot take this branch again, so the recursion runs
        // at most once. contentType and contentArgs stay rewritten for later calls.
        if (fragment == null && contentArgs != null) {
            String internalUrl = contentArgs.getString("intent_error_internal_url");
            if (!TextUtils.isEmpty(internalUrl)) {
                contentArgs.putString("intent_error_internal_url", null);
                contentArgs.putString("intent_internal_url", internalUrl);
                LinkEngine link = BelsatroUtil.link(internalUrl);
                contentType = link.getType();
                contentArgs = link.updateDataFromUrl(contentArgs);
                return createFragment(position);
            }
        }
        activity.addContentListener(fragment);
        // Args are set only on fragments that have none yet, so arguments a factory already
        // attached are kept.
        if (contentArgs != null && fragment != null && fragment.getArguments() == null) {
            fragment.setArguments(contentArgs);
        }
        // A null result still becomes a close page, since a FragmentStateAdapter must return a
        // fragment.
        if (fragment == null) return new BelsatroCloseFragment();
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Two pages with swipe-to-close (close page plus content), otherwise one.
        return 1 + (hasSwipeToClose ? 1 : 0);
    }

    public void setHasSwipeToClose(boolean hasSwipeToClose) {
        this.hasSwipeToClose = hasSwipeToClose;
    }

    /**
     * SCREEN is compared ignoring case and resolves to the type and data of the screen's default
     * navigation item. If the factory's applyContentDefaults returns true, none of the defaults
     * below run, and swipe-to-close keeps its current value.
     */
    public void setScreenData(BelsatroScreenData screenData) {
        this.screenData = screenData;
        if (BelsatroContentType.SCREEN.equalsIgnoreCase(contentType) && screenData != null) {
            BelsatroNavigationData defaultNav = screenData.getDefaultNavItem();
            if (defaultNav != null) {
                LinkEngine link = BelsatroUtil.link(defaultNav.getInternalUrl());
                contentType = link.getType();
                // The default item's URL replaces both type and args; a null contentArgs becomes
                // an empty Bundle first. Without a default item, the type stays SCREEN, which has
                // no built-in fragment.
                contentArgs = link.updateDataFromUrl(contentArgs == null ? new Bundle() : contentArgs);
            }
        }
        // A null type, or a collected activity below, returns before any default or swipe flag is
        // changed.
        if (contentType == null) return;
        BelsatroScreenActivity activity = (BelsatroScreenActivity) activityRef.get();
        if (activity == null) return;
        BelsatroContentFragmentFactory factory = BelsatroSettings.factory().getContentFactory();
        if (factory != null) {
            // True from the factory skips everything after it, including setHasClosingPage and
            // checkToolbarAutoHide.
            if (factory.applyContentDefaults(activity, contentType, contentArgs)) {
                return;
            }
        }
        // Null means "not decided by the type"; cases that leave it null take the screen data's
        // swipe setting below.
        Boolean hasSwipeToClose = null;
        switch (contentType) {
            case BelsatroContentType.SELECT_LOCATION:
                activity.getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE
                        | SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                hasSwipeToClose = true;
                activity.setFullScreen(true);
                activity.setHasTranslucentBackground(true);
                activity.setHasToolbar(false);
                break;
            case BelsatroContentType.VIDEO:
                activity.setHasToolbar(false);
                activity.setFullScreen(true);
                activity.setNavigationBarColor(Color.BLACK);
                activity.setStatusBarColor(Color.BLACK);
                break;
            case BelsatroContentType.UPLOAD_IMAGE:
                activity.getWindow().setSoftInputMode(
                        SOFT_INPUT_ADJUST_RESIZE | SOFT_INPUT_STATE_HIDDEN);
                hasSwipeToClose = false;
                activity.setHasDoneButton(true);
                activity.setHasToolbar(true);
                break;
            // SURVEY sets the flag and then shares EDIT_CONTEST_PARTICIPANT's hidden-keyboard
            // mode; EDIT_CONTEST_PARTICIPANT alone leaves the flag to the screen data.
            case BelsatroContentType.SURVEY:
                hasSwipeToClose = false;
                // fall through
            case BelsatroContentType.EDIT_CONTEST_PARTICIPANT:
                activity.getWindow().setSoftInputMode(
                        SOFT_INPUT_ADJUST_RESIZE | SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;
            case BelsatroContentType.CONSENT:
                hasSwipeToClose = false;
                activity.setHasTranslucentBackground(true);
                activity.setHasToolbar(false);
                break;
            case BelsatroContentType.PURCHASE_HISTORY:
            case BelsatroContentType.CONTEST:
                hasSwipeToClose = false;
                activity.setHasToolbar(true);
                break;
            case BelsatroContentType.UPDATE:
                activity.setBackgroundColor(activity.getResources().getColor(R.color.belsatro_black_30));
                activity.setHasToolbar(false);
                break;
            // PARTICIPANT and IMAGE hide the toolbar and then continue into the
            // MAP/FEED/CONVENTION case, so they also turn swipe-to-close off.
            case BelsatroContentType.PARTICIPANT:
            case BelsatroContentType.IMAGE:
                activity.setHasToolbar(false);
            case BelsatroContentType.MAP:
            case BelsatroContentType.FEED:
            case BelsatroContentType.CONVENTION:
                hasSwipeToClose = false;
                break;
            case BelsatroContentType.SHARE:
                activity.getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE
                        | SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                hasSwipeToClose = true;
                activity.setFullScreen(true);
                activity.setHasTranslucentBackground(true);
                activity.setHasToolbar(false);
                break;
            case BelsatroContentType.SELECT_IMAGE:
                activity.setHasDoneButton(true);
                break;
        }
        // Example: VIDEO leaves the flag null, so it becomes screenData.isSwipeToClose(), or false
        // when screenData is null.
        if (hasSwipeToClose == null) hasSwipeToClose = screenData != null && screenData.isSwipeToClose();
        // A bottom nav overrides everything: SELECT_LOCATION sets true, but with a bottom nav in
        // the screen data it ends false.
        if (hasSwipeToClose && screenData != null && screenData.getBottomNav() != null) {
            hasSwipeToClose = false;
        }
        // The activity and the adapter get the same value, so the closing page and getItemCount
        // agree.
        activity.setHasClosingPage(hasSwipeToClose);
        setHasSwipeToClose(hasSwipeToClose);
        activity.checkToolbarAutoHide(contentType);
    }

}
