/*
 * Checks DeselectArrayAdapter through a gender picker subclass. Drop-down rows show each gender's
 * string, and only the last row hides its divider. Turning deselectionEnabled on adds a single
 * null item at position 0, drawn as a zero-height row, and turning it off removes it again.
 */
package com.belsatro.sdk.activity.profile.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belsatro.sdk.util.BelsatroValues.BelsatroGender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeselectArrayAdapterTest {

    /** The gender picker of the profile: each row shows the gender's string resource. */
    private static class GenderAdapter extends DeselectArrayAdapter<BelsatroGender> {
        /**
         * Takes only a context; the genders are added by the test.
         */
        GenderAdapter(Context context) {
            super(context);
        }

        @Override
        public View getUserView(int position, View convertView, ViewGroup parent) {
            ((UserViewHolder) convertView.getTag()).getText().setText(getItem(position).resString);
            return convertView;
        }
    }

    @Test
    public void genderRowsShowTheirStringsAndTheDeselectionRowStaysSingle() {
        Context context = RuntimeEnvironment.getApplication();
        GenderAdapter adapter = new GenderAdapter(context);
        adapter.addAll(BelsatroGender.FEMALE, BelsatroGender.MALE);
        FrameLayout parent = new FrameLayout(context);

        View female = adapter.getDropDownView(0, null, parent);
        UserViewHolder holder = (UserViewHolder) female.getTag();
        assertEquals("Female", holder.getText().getText().toString());
        // With two rows, the first row keeps its divider and the last one hides it.
        assertEquals(View.VISIBLE, holder.getDivider().getVisibility());
        View male = adapter.getDropDownView(1, null, parent);
        assertEquals(View.GONE, ((UserViewHolder) male.getTag()).getDivider().getVisibility());

        adapter.deselectionEnabled = true;
        adapter.notifyDataSetChanged();
        // Notified twice on purpose: the count must still be 3, one deselection row plus the two
        // genders, not one extra row per notification.
        adapter.notifyDataSetChanged();
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        // The deselection row is laid out with height 0.
        assertEquals(0, adapter.getView(0, null, parent).getLayoutParams().height);

        adapter.deselectionEnabled = false;
        adapter.notifyDataSetChanged();
        // Turning deselection off drops the null row, so FEMALE is back at position 0.
        assertEquals(2, adapter.getCount());
        assertEquals(BelsatroGender.FEMALE, adapter.getItem(0));
    }
}
