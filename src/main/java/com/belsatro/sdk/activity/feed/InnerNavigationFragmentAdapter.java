/*
 * Builds the pages of a classic ViewPager from a navigation block: each entry's internal URL is
 * parsed into a content type and argument bundle, and a content fragment is made from them, with a
 * close fragment as fallback. The adapter keeps the block set through setNavigationBlockData,
 * derives the page count from its nav list, and records each fragment the pager instantiates so
 * getFragment can return it by position.
 */
package com.belsatro.sdk.activity.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belsatro.sdk.activity.content.BelsatroCloseFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import io.realm.RealmList;

import java.util.HashMap;

public class InnerNavigationFragmentAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    /**
     * Position-to-fragment record filled by instantiateItem; entries are written each time the
     * pager instantiates a page, so a later instance at the same position replaces the earlier
     * one.
     */
    private final HashMap<Integer, Fragment> fragments = new HashMap<>();

    public InnerNavigationFragmentAdapter(@NonNull Context context, @NonNull FragmentActivity activity) {
        // With this behavior only the page currently shown is resumed; the other pages kept by the
        // pager stay at most started.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    private BelsatroNavigationBlockData navigationBlockData;

    /**
     * A null block or a null nav list both give zero pages.
     */
    public int getCount() {
        if(navigationBlockData == null) return 0;
        RealmList<BelsatroNavigationData> navList = navigationBlockData.getNavList();
        return navList != null ? navList.size() : 0;
    }

    /**
     * Returns null for any position the pager has not yet instantiated through instantiateItem.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if(navigationBlockData == null) return new BelsatroCloseFragment();
        RealmList<BelsatroNavigationData> navList = navigationBlockData.getNavList();
        if(navList == null || navList.size() < position) return new BelsatroCloseFragment();
        BelsatroNavigationData navData = navList.get(position);
        if(navData == null) return new BelsatroCloseFragment();

        LinkEngine linkEngine = BelsatroUtil.link(navData.getInternalUrl());
        String fragmentType = linkEngine.getType();
        Bundle data = linkEngine.getData();
        // The flag is written into the bundle before makeContentFragment sees it, so each page's
        // content is created with inner navigation turned off.
        data.putBoolean("intent_inner_navigation_enabled", false);

        Fragment fragment = BelsatroContentFragmentAdapter.makeContentFragment(context, fragmentType, data);
        if(fragment == null) fragment = new BelsatroCloseFragment();
        // The full link bundle, including the flag, replaces whatever arguments the created
        // fragment already carried, and the close fallback gets the same bundle.
        fragment.setArguments(data);
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass either restores the fragment saved for this position or calls getItem, so
        // the map receives whichever instance is actually shown.
        Object item = super.instantiateItem(container, position);
        if(item instanceof Fragment) {
            Fragment fragment = (Fragment) item;
            fragments.put(position, fragment);
        }
        return item;
    }

    /**
     * Only stores the reference; no change notification is sent from here.
     */
    public void setNavigationBlockData(BelsatroNavigationBlockData navigationBlockData) {
        this.navigationBlockData = navigationBlockData;
    }

}
