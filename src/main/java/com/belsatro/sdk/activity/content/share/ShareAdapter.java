/*
 * Lists the apps that can receive a plain-text ACTION_SEND and opens the chosen one with the share
 * text. The package query and each row's icon and label loads go through
 * BelsatroWorkService.postWork. Their results are applied through runOnUiThread, where two
 * collections are filled together: resolveInfos holds the row order and intentsByInfo holds the
 * intent for each target. getView binds rows by position from resolveInfos, and onItemClick looks
 * up the intent for the same position.
 */
package com.belsatro.sdk.activity.content.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ShareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    public final PackageManager packageManager;
    public final BelsatroWorkService workService = BelsatroWorkService.getInstance();
    /**
     * onItemClick does nothing once this reference is cleared.
     */
    public final WeakReference<FragmentActivity> activityRef;
    public final HashMap<ResolveInfo, Intent> intentsByInfo = new HashMap<>();
    public final ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
    /**
     * Stays null when an empty text is passed, which makes getCount report zero rows.
     */
    public String shareText;

    public ShareAdapter(FragmentActivity activity, String shareText) {
        this.activityRef = new WeakReference<>(activity);
        if (!TextUtils.isEmpty(shareText)) {
            this.shareText = shareText;
        }
        this.packageManager = activity.getPackageManager();
        // Loading starts at once. The list stays empty until the posted query reports back and
        // notifyDataSetChanged runs.
        loadShareTargets();
    }

    public final void loadShareTargets() {
        workService.postWork(() -> {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            final List<ResolveInfo> targets = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            BelsatroWorkService.runOnUiThread(() -> {
                for (ResolveInfo resolved : targets) {
                    // Targets already added are skipped, so another call adds only new entries and
                    // both collections stay the same size.
                    if (!resolveInfos.contains(resolved)) {
                        Intent target = new Intent(Intent.ACTION_SEND);
                        target.setType("text/plain");
                        // The intent is bound to the package only, so the system picks that app's
                        // matching activity.
                        target.setPackage(resolved.activityInfo.packageName);
                        target.putExtra(Intent.EXTRA_TEXT, shareText);

                        intentsByInfo.put(resolved, target);
                        resolveInfos.add(resolved);
                    }
                }
                notifyDataSetChanged();
            });
        });
    }

    @Override
    public int getCount() {
        // intentsByInfo grows together with resolveInfos, so positions 0 to count-1 are valid in
        // both.
        return shareText != null ? this.intentsByInfo.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.intentsByInfo.get(resolveInfos.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ResolveInfo resolved = this.resolveInfos.get(position);

        bindRow(resolved, holder.image, holder.text);
        return convertView;
    }

    public final void bindRow(final ResolveInfo resolved, final ImageView image, final TextView text) {
        // The package name tagged on the image tells which target the row currently shows
        final Object holderTag = image.getTag(R.color.belsatro_transparent);
        // Loading starts only when the row shows a different target than before. A recycled row
        // bound again to the same package keeps its icon and label.
        if (holderTag == null || !holderTag.equals(resolved.activityInfo.packageName)) {
            image.setTag(R.color.belsatro_transparent, resolved.activityInfo.packageName);
            // The old icon is cleared while the new one loads.
            image.setImageResource(R.color.belsatro_transparent);
            workService.postWork(() -> {
                final Drawable icon = resolved.loadIcon(packageManager);
                final CharSequence label = resolved.loadLabel(packageManager);
                BelsatroWorkService.runOnUiThread(() -> {
                    // The row may have been recycled for another package by the time loading ends;
                    // this tag check drops the stale icon and label.
                    final Object currentTag = image.getTag(R.color.belsatro_transparent);
                    if (currentTag == null || currentTag.equals(resolved.activityInfo.packageName)) {
                        image.setImageDrawable(icon);
                        text.setText(label);
                    }
                });
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        final Intent intent = this.intentsByInfo.get(resolveInfos.get(position));
        if (intent != null) {
            // EXTRA_TEXT is set again from the current shareText, so whatever the field holds at
            // click time is what gets shared.
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            activity.startActivity(intent);
        }
    }

    /**
     * Caches the row views in the convertView tag so getView skips findViewById on recycled rows.
     */
    public static class ViewHolder {
        final ImageView image;
        final TextView text;

        public ViewHolder(View view) {
            this.image = view.findViewById(R.id.share_row_image);
            this.text = view.findViewById(R.id.share_row_text);
        }
    }

}
