/*
 * Sets grid spacing for a RecyclerView: every item gets padding on its left and top, and only
 * items in the last column or last row also get it on the right or bottom. Each side converts the
 * padding from dp on every call. The first itemOffset adapter positions, such as headers, are
 * subtracted before the column and row math.
 */
package com.belsatro.sdk.util.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    private final float paddingDp;
    private final int columnCount;
    private final int itemOffset;

    public PaddingItemDecoration(float paddingDp, int columnCount, int itemOffset) {
        this.paddingDp = paddingDp;
        this.columnCount = columnCount;
        this.itemOffset = itemOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Shifted so the first real grid item is position 0; columnCount must be positive, because
        // zero throws at the modulo.
        final int position = parent.getChildAdapterPosition(view) - itemOffset;
        final int itemCount = layoutManager != null ? layoutManager.getItemCount() - itemOffset : 0;

        outRect.left = BelsatroUtil.view().dpToPx(paddingDp);
        outRect.top = BelsatroUtil.view().dpToPx(paddingDp);

        // With 3 columns, positions 2, 5 and 8 close a row and get right padding, so the gaps
        // between columns are not doubled.
        if ((position % columnCount) == (columnCount - 1)) {
            outRect.right = BelsatroUtil.view().dpToPx(paddingDp);
        } else {
            outRect.right = 0;
        }

        // Positions in the last row, which starts at ((itemCount - 1) / columnCount) * columnCount,
        // get bottom padding. With 10 items and 3 columns that is position 9.
        if (position >= (((itemCount - 1) / columnCount) * columnCount)) {
            outRect.bottom = BelsatroUtil.view().dpToPx(paddingDp);
        } else {
            outRect.bottom = 0;
        }
    }
}
