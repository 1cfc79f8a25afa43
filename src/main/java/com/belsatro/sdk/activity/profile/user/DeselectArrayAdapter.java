/*
 * An ArrayAdapter of gender_row rows that can put a null item at index 0 as an empty, zero-height
 * deselect row. notifyDataSetChanged keeps that null entry matched to deselectionEnabled. getView
 * draws it as a bare View, and for other rows it reuses or inflates a row tagged with a
 * UserViewHolder before the subclass fills it in getUserView. Drop-down rows get centred text, the
 * drop-down colour, and a divider hidden on the last row.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsatro.sdk.R;

public abstract class DeselectArrayAdapter<T> extends ArrayAdapter<T> {

    protected int dropDownTextColor = Color.BLACK;
    protected int selectedTextColor = Color.BLACK;
    protected Integer selectedTextGravity = null;
    protected boolean deselectionEnabled = false;

    public DeselectArrayAdapter(Context context) {
        super(context, R.layout.gender_row);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = getView(position, convertView, parent);
        // The deselect row has no holder tag, so it is returned unstyled.
        if (deselectionEnabled && position == 0) {
            return view;
        }
        UserViewHolder holder = (UserViewHolder) view.getTag();
        holder.getText().setTextColor(dropDownTextColor);
        holder.getText().setGravity(Gravity.CENTER);
        // For example, with 3 items only the row at position 2 loses its divider.
        holder.getDivider().setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (deselectionEnabled && item == null) { //null item is the empty deselection row
            // A tagged convertView is a real row, so a fresh untagged zero-height View is made
            // instead of reusing it.
            if (convertView == null || convertView.getTag() != null) { //reuse an existing empty view
                convertView = new View(getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0);
                convertView.setLayoutParams(params);
                convertView.setTag(null);
            }
            return convertView;
        }

        // An untagged view is an empty deselect row and cannot hold an item, so a new row is
        // inflated.
        if (convertView == null || !(convertView.getTag() instanceof UserViewHolder)) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.gender_row, parent, false);
            convertView.setTag(new UserViewHolder(convertView));
        }
        return getUserView(position, convertView, parent);
    }

    public abstract View getUserView(int position, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        // getPosition returns -1 when no null item exists, so enabling inserts exactly one null at
        // index 0 and disabling removes it.
        int position = getPosition(null);
        if (deselectionEnabled && position < 0) {
            insert(null, 0);
        } else if (!deselectionEnabled && position >= 0) {
            remove(null);
        }
        super.notifyDataSetChanged();
    }

    public DeselectArrayAdapter<T> setDeselectionEnabled(boolean deselectionEnabled) {
        this.deselectionEnabled = deselectionEnabled;
        notifyDataSetChanged();
        return this;
    }

    public DeselectArrayAdapter<T> setSelectedTextGravity(Integer selectedTextGravity) {
        this.selectedTextGravity = selectedTextGravity;
        return this;
    }

    public DeselectArrayAdapter<T> setTextColors(int dropDownTextColor, int selectedTextColor) {
        this.dropDownTextColor = dropDownTextColor;
        this.selectedTextColor = selectedTextColor;
        return this;
    }
}
