/*
 * Shows the list of share targets for the text stored under the intent_share_url argument.
 * updateContent hands loadAdapterTask to ws.postWork. The task builds a ShareAdapter the first
 * time it runs, then attaches it on the UI thread as both the list's adapter and its click
 * listener.
 */
package com.belsatro.sdk.activity.content.share;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

public class ShareFragmentBelsatro extends BelsatroContentFragment {
    public ShareAdapter adapter;

    @Override
    public final int getLayout() {
        return R.layout.share_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        // The holder is kept as the layout's tag, and loadAdapterTask reads it back from
        // this.layout.
        layout.setTag(new ViewHolder(layout));
    }

    public final Runnable loadAdapterTask = () -> {
        final FragmentActivity activity = getActivity();
        final View view = this.layout;
        final Bundle bundle = getArguments();
        // Quietly skips when there is no view, the fragment has no activity, or there are no
        // arguments.
        if (view == null || activity == null || bundle == null) {
            return;
        }

        final ViewHolder holder = ((ViewHolder) view.getTag());
        // The adapter is reused across updates, so the share targets are queried once per fragment
        // instance.
        if (adapter == null) {
            adapter = new ShareAdapter(activity, bundle.getString("intent_share_url"));
        }

        activity.runOnUiThread(() -> {
            holder.list.setAdapter(adapter);
            holder.list.setOnItemClickListener(adapter);
        });
    };

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        ws.postWork(loadAdapterTask);
    }

    public static class ViewHolder {
        final ListView list;

        public ViewHolder(View view) {
            this.list = view.findViewById(R.id.share_list);
        }
    }
}
