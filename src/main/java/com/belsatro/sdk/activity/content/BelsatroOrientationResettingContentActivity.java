package com.belsatro.sdk.activity.content;

import android.os.Bundle;

/**
 * A screen for content that must not be kept through an orientation change (extra
 * "intent_retain_content_trough_orientation_change" = false): when the activity is made again
 * after a rotation, the saved fragment state is dropped and the content is built anew from the
 * intent. BelsatroScreenActivity reopens such content here when the manifest declares this
 * activity.
 */
public class BelsatroOrientationResettingContentActivity extends BelsatroScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No saved state: fragments are not restored, so the content starts over.
        super.onCreate(null);
    }
}
