/*
 * A vertical or horizontal LinearLayoutManager that keeps tagged children laid out. When computing
 * extra layout space, it scans the attached children for a KEEP_ATTACHED tag equal to true and
 * extends the space above and below to cover their bounds.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BelsatroArticleLayoutManager extends LinearLayoutManager {

    /** View tag key marking children that should stay attached. */
    public static final int KEEP_ATTACHED = 1631698906;

    public BelsatroArticleLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public final void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace);

        // Extend the layout space to cover views tagged with KEEP_ATTACHED true so they stay attached
        int top = 0;
        // top starts at 0 and can only go lower, and bottom starts at 0 and can only go higher.
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v == null)
                continue;

            Object isAttachedObject = v.getTag(KEEP_ATTACHED);
            if (isAttachedObject == null)
                continue;

            // Only a tag equal to Boolean true counts; any other tag object is ignored.
            if (!isAttachedObject.equals(true))
                continue;

            if (v.getTop() < top)
                top = v.getTop();
            if (v.getBottom() > bottom)
                bottom = v.getBottom();
        }

        // These values replace the ones super computed. For example, a tagged child from -300 to
        // 2500 in a 2000-tall layout gives 300 above and 500 below.
        extraLayoutSpace[0] = -top;
        extraLayoutSpace[1] = bottom - getHeight();
    }
}
