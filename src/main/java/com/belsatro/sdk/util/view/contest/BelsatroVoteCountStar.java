package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;

/**
 * A vote count on a round badge: gold (star, i.e. paid votes) unless a background or background
 * tint is given (e.g. green for free votes). The count is the view's text.
 */
public class BelsatroVoteCountStar extends AppCompatTextView {

    public BelsatroVoteCountStar(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroVoteCountStar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroVoteCountStar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getBackground() == null) setBackgroundResource(R.drawable.belsatro_vote_count_star);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
    }
}
