/*
 * Supplies ViewPager2 pages from a navigation block, one per entry in its nav list: each entry's
 * internal URL is parsed into a content type and a bundle, which are turned into a content
 * fragment, falling back to a close fragment. The block is held by reference through
 * setNavigationBlockData and read again on every count or page request.
 */
package com.belsatro.sdk.activity.feed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belsatro.sdk.activity.content.BelsatroCloseFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import io.realm.RealmList;

public class VP2InnerNavigationFragmentAdapter extends FragmentStateAdapter {

    private final Context context;

    public VP2InnerNavigationFragmentAdapter(@NonNull Context context, @NonNull FragmentActivity activity) {
        super(activity);
        this.context = context;
    }

    private BelsatroNavigationBlockData navigationBlockData;

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Without a block, a nav list or an entry, a close fragment is returned rather than null,
        // since this method must return a non-null fragment.
        if(navigationBlockData == null) return new BelsatroCloseFragment();
        RealmList<BelsatroNavigationData> navList = navigationBlockData.getNavList();
        if(navList == null || navList.size() < position) return new BelsatroCloseFragment();
        BelsatroNavigationData navData = navList.get(position);
        if(navData == null) return new BelsatroCloseFragment();

        LinkEngine linkEngine = BelsatroUtil.link(navData.getInternalUrl());
        String fragmentType = linkEngine.getType();
        Bundle data = linkEngine.getData();
        // Set before makeContentFragment runs so the created content starts with inner navigation
        // off.
        data.putBoolean("intent_inner_navigation_enabled", false);

        Fragment fragment = BelsatroContentFragmentAdapter.makeContentFragment(context, fragmentType, data);
        if(fragment == null) fragment = new BelsatroCloseFragment();
        // The whole link bundle, flag included, becomes the fragment's arguments, replacing
        // anything the factory set.
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public int getItemCount() {
        // A null block or null nav list gives zero items, so the pager asks for no fragments.
        if(navigationBlockData == null) return 0;
        RealmList<BelsatroNavigationData> navList = navigationBlockData.getNavList();
        return navList != null ? navList.size() : 0;
    }

    /**
     * Stores the reference only; no change notification is sent here.
     */
    public void setNavigationBlockData(BelsatroNavigationBlockData navigationBlockData) {
        this.navigationBlockData = navigationBlockData;
    }

}
