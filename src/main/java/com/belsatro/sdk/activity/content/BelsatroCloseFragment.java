/*
 * Inflates a fixed close layout and does nothing when the layout is created or its content
 * updated, so the screen shows only what that layout defines.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;

public class BelsatroCloseFragment extends BelsatroContentFragment {

    @Override
    public final int getLayout() {
        return R.layout.belsatro_close_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View root, Bundle savedInstanceState) {
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
    }
}
