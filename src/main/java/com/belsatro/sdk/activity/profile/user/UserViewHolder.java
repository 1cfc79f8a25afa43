/*
 * Caches a row's text view and divider, each found by id once, so DeselectArrayAdapter can restyle
 * recycled rows through the view tag without searching again.
 */
package com.belsatro.sdk.activity.profile.user;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;

/**
 * Holds the text and divider views of a row
 */
public class UserViewHolder {
    final TextView text;
    final View divider;

    public UserViewHolder(View view) {
        text = view.findViewById(R.id.gender_row_text);
        divider = view.findViewById(R.id.gender_row_divider);
    }

    public View getDivider() {
        return divider;
    }

    public TextView getText() {
        return text;
    }
}
