/*
 * Drives OnTogglePasswordVisibilityClick on a real EditText and ImageView under Robolectric. Each
 * click switches the field's input type between a visible and a hidden password variation and sets
 * the icon drawable, which is checked through the Robolectric shadow's resource id. The cursor
 * position set before the first click must be unchanged after each click.
 */
package com.belsatro.sdk.util.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsatro.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnTogglePasswordVisibilityClickTest {

    @Test
    public void clicksSwitchBetweenVisibleAndHiddenPasswordKeepingTheCursor() {
        Context context = RuntimeEnvironment.getApplication();
        EditText password = new EditText(context);
        // The field starts as a hidden password with text "secret" and the cursor after its third
        // character.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        password.setSelection(3);
        ImageView icon = new ImageView(context);
        OnTogglePasswordVisibilityClick click = new OnTogglePasswordVisibilityClick(icon, password);

        // The first click shows the password and sets the visibility_off drawable.
        click.onClick(icon);
        assertTrue(isVisible(password));
        assertEquals(R.drawable.belsatro_ic_animated_visibility_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The cursor stays at 3 even though changing the input type could reset the selection.
        assertEquals(3, password.getSelectionEnd());

        click.onClick(icon);
        // The second click hides the password again and sets the visibility_on drawable.
        assertFalse(isVisible(password));
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertEquals(R.drawable.belsatro_ic_animated_visibility_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(3, password.getSelectionEnd());
    }

    /**
     * Tests all bits of the visible-password variation, because the hidden variation shares some
     * of them.
     */
    private static boolean isVisible(EditText editText) {
        int visible = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        return (editText.getInputType() & visible) == visible;
    }
}
