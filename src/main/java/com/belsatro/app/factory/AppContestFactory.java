/*
 * Returns no fragment for any input: null data, an empty skin type, the listed skins and "poll"
 * all end in null.
 */
package com.belsatro.app.factory;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

public class AppContestFactory implements BelsatroContestFactory {

    @Nullable
    @Override
    public Fragment makeContestFragment(BelsatroContestData contestData) {
        if (contestData == null) {
            return null;
        }

        String skinType = contestData.getSkinType();
        // Keeps a null skin type out of the switch, where it would throw.
        if (TextUtils.isEmpty(skinType)) {
            return null;
        }

        switch (skinType) {
            case "default":
            case "comments":
            case "swipe":
            case "inline":
                return null; // skip this use default user interface

            case "poll": break;
        }
        return null;
    }

    @Override
    public VoteButtonModel getCustomModel(String name) {
        // Defers to the interface's default implementation.
        return BelsatroContestFactory.super.getCustomModel(name);
    }

}
