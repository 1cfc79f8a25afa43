/*
 * Checks that ShareAdapter still loads the share targets the package manager resolves for
 * text/plain when its text is empty, while reporting no entries.
 */
package com.belsatro.sdk.activity.content.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAdapterTest {

    /**
     * Builds a ResolveInfo with the package, an activity name of the package plus ".Share", and a
     * label.
     */
    private static ResolveInfo target(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and running main-looper tasks each time, so roughly 2
     * s at most. It returns quietly when time runs out, leaving the assertions to fail.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emptyTextListsNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registers the target for ACTION_SEND with type text/plain, so a query for that intent
        // returns it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target("com.example.mail", "Mail"));
        ShareAdapter adapter = new ShareAdapter(activity, "");
        waitFor(() -> !adapter.resolveInfos.isEmpty());
        // One resolved target is loaded, yet getCount reports 0 because the text is empty.
        assertEquals(1, adapter.resolveInfos.size());
        assertEquals(0, adapter.getCount());
    }
}
