package com.belsatro.sdk.activity.content.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAdapterTest {

    private static ResolveInfo target(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = label;
        return info;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsSendTargetsAndSharesTheTextWithTheClickedApp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("com.example.mail", "Mail"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("com.example.chat", "Chat"));

        ShareAdapter adapter = new ShareAdapter(activity, "Look at this");
        waitFor(() -> adapter.getCount() == 2);
        assertEquals(2, adapter.getCount());

        FrameLayout parent = new FrameLayout(activity);
        TextView label = ((android.view.View) adapter.getView(1, null, parent)).findViewById(R.id.share_row_text);
        waitFor(() -> label.getText().length() > 0);
        assertEquals("Chat", label.getText().toString());

        adapter.onItemClick(new ListView(activity), null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", started.getPackage());
        assertEquals("Look at this", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyTextListsNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target("com.example.mail", "Mail"));
        ShareAdapter adapter = new ShareAdapter(activity, "");
        waitFor(() -> !adapter.resolveInfos.isEmpty());
        assertEquals(1, adapter.resolveInfos.size());
        assertEquals(0, adapter.getCount());
    }
}
