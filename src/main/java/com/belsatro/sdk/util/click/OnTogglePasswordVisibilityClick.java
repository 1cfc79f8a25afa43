/*
 * Toggles an EditText between hidden and visible password input on each click of the bound view.
 * Each toggle swaps the icon to an animated frame drawable and tints it with the color for the new
 * state. The views are held only weakly, so the listener does not keep them alive and does nothing
 * once they are collected. The chained setters can replace either tint color at any time, and the
 * new value is read on the next click.
 */
package com.belsatro.sdk.util.click;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;

import java.lang.ref.WeakReference;

public class OnTogglePasswordVisibilityClick implements View.OnClickListener {

    private final WeakReference<ImageView> weakIconImageView;
    private final WeakReference<EditText> weakPasswordEditText;
    private Integer colorVisible;
    private Integer colorProtected;

    public OnTogglePasswordVisibilityClick(ImageView iconImageView,
                                           EditText passwordEditText) {
        // Both states default to the same light gray, read from the password field's context.
        this(iconImageView, passwordEditText,
                ContextCompat.getColor(passwordEditText.getContext(), R.color.belsatro_light_gray),
                ContextCompat.getColor(passwordEditText.getContext(), R.color.belsatro_light_gray));
    }

    public OnTogglePasswordVisibilityClick(ImageView iconImageView,
                                           EditText passwordEditText,
                                           Integer colorVisible,
                                           Integer colorProtected) {
        this.weakIconImageView = new WeakReference<>(iconImageView);
        this.weakPasswordEditText = new WeakReference<>(passwordEditText);
        this.colorVisible = colorVisible;
        this.colorProtected = colorProtected;
    }

    @Override
    public void onClick(View view) {
        final ImageView imageView = weakIconImageView.get();
        final EditText editText = weakPasswordEditText.get();
        if (imageView == null || editText == null) {
            return;
        }
        final int cursorPosition = editText.getSelectionEnd();
        // Visible-password mode is detected by its full flag bits, so a plain password variation
        // fails this test and goes to the else branch.
        if ((editText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // Operator precedence makes this (type ^ VISIBLE_PASSWORD) | PASSWORD: the
            // visible-password bits are cleared and the plain password variation is set, while the
            // input class bits are kept.
            editText.setInputType(editText.getInputType() ^ InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageResource(R.drawable.belsatro_ic_animated_visibility_on);
            if (colorVisible != null) {
                imageView.setColorFilter(colorVisible);
            }
            ((AnimationDrawable) imageView.getDrawable()).start();
        } else {
            editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageResource(R.drawable.belsatro_ic_animated_visibility_off);
            ((AnimationDrawable) imageView.getDrawable()).start();
            if (colorProtected != null) {
                imageView.setColorFilter(colorProtected);
            }
        }
        // A password input type can switch the field to a monospace font; resetting it here keeps
        // both states in sans-serif.
        editText.setTypeface(Typeface.SANS_SERIF);
        // Puts back the caret position captured before the input-type change, so it stays where
        // the user left it.
        editText.setSelection(cursorPosition);
    }

    @NonNull
    public OnTogglePasswordVisibilityClick setColorProtected(Integer colorProtected) {
        this.colorProtected = colorProtected;
        return this;
    }

    @NonNull
    public OnTogglePasswordVisibilityClick setColorVisible(Integer colorVisible) {
        this.colorVisible = colorVisible;
        return this;
    }
}
