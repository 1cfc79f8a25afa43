/*
 * Gathers stateless color helpers. They resolve theme attributes and resources through the SDK
 * settings context, convert between hex strings and ARGB ints, and lighten, darken or re-alpha
 * colors. They also pick black or white for contrast and tint progress spinners and swipe-refresh
 * indicators. Every method works on the packed ARGB int, splitting channels with
 * Color.red/green/blue/alpha and rebuilding with Color.rgb or Color.argb.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class ColorUtilEngine {

    @ColorInt
    public int getThemeColor(@AttrRes int colorAttrResId) {
        final TypedValue temp = new TypedValue();
        final Context context = BelsatroSettings.getContext();
        // resolveRefs is true, so an attribute that points at another reference is followed to its
        // final value; if nothing resolves, data keeps its default of 0.
        context.getTheme().resolveAttribute(colorAttrResId, temp, true);
        return temp.data;
    }

    public int hexToColor(@NonNull String hexColor, Integer failValue) {
        // An empty string yields failValue, which must not be null because it is unboxed; a
        // malformed non-empty string makes Color.parseColor throw IllegalArgumentException.
        return TextUtils.isEmpty(hexColor) ? failValue : Color.parseColor(hexColor);
    }

    public int hexToColor(@NonNull String hexColor) {
        return hexToColor(hexColor, Color.BLACK);
    }

    public String colorToHex(@ColorInt int color) {
        // Prints all eight hex digits with alpha first, so opaque red 0xFFFF0000 gives "#FFFF0000"
        // and low-alpha colors keep their leading zeros.
        return String.format("#%08X", color);
    }

    public int getContrastColor(@ColorInt int color) {
        // Décide blanc ou noir selon la teinte
        return isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    public int adjustAlpha(@ColorInt int color, float alphaPercentage) {
        // A fraction from 0 to 1 is scaled to 0..255, and 0.5 rounds 127.5 up to 128; the color's
        // own alpha is discarded.
        int alpha = Math.round(255 * alphaPercentage);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public int getColorFromResource(@ColorRes int resId) {
        return BelsatroSettings.getColor(resId);
    }

    public void setupSpinnerColor(ProgressBar progressBar, @ColorInt int color) {
        if (progressBar == null) {
            return;
        }

        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable == null) {
            return;
        }

        // mutate() gives this drawable its own state, so the filter does not tint other bars that
        // share the same drawable resource.
        Drawable wrapped = progressDrawable.mutate();
        wrapped.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminateDrawable(wrapped);
    }

    public void setupSpinnerColorResource(ProgressBar progressBar, @ColorRes int colorResId) {
        if (progressBar == null) return;

        // Resolved through the bar's own context rather than through BelsatroSettings.
        final int color = ContextCompat.getColor(progressBar.getContext(), colorResId);
        progressBar.getIndeterminateDrawable().mutate()
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public boolean isDarkColor(@ColorInt int color) {
        // Transparent and pure white are declared light up front; transparent is 0 and would
        // otherwise score brightness 0 and count as dark.
        if (color == Color.TRANSPARENT || color == Color.WHITE) {
            return false;
        }

        double r = Color.red(color);
        double g = Color.green(color);
        double b = Color.blue(color);

        // Weighted luminance with the Rec. 709 coefficients, scaled to 0..1, with alpha ignored.
        // Pure red scores 0.2126, so it counts as dark and getContrastColor picks white.
        double brightness = (0.0722 * b + (0.7152 * g + 0.2126 * r)) / 255;
        return brightness < 0.5;
    }

    public int getLighterColor(@ColorInt int color, float lightenFactor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // mélange vers le blanc : newValue = oldValue + (255 - oldValue) * lightenFactor
        red = Math.min(255, (int) (red + (255 - red) * lightenFactor));
        green = Math.min(255, (int) (green + (255 - green) * lightenFactor));
        blue = Math.min(255, (int) (blue + (255 - blue) * lightenFactor));

        // Example: a channel of 100 with factor 0.5 becomes 100 + 155 * 0.5 = 177.5, truncated to
        // 177; factor 0 keeps the color and 1 gives white. Color.rgb returns an opaque color, so
        // any input alpha is dropped.
        return Color.rgb(red, green, blue);
    }

    public int getDarkerColor(@ColorInt int color, float tintFactor) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Each channel is scaled and truncated, e.g. 200 * 0.8 = 160; a negative factor is clamped
        // to 0, and the input alpha is kept, unlike in getLighterColor.
        red = Math.max((int) (red * tintFactor), 0);
        green = Math.max((int) (green * tintFactor), 0);
        blue = Math.max((int) (blue * tintFactor), 0);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Vérifie si le fond d'une vue est transparent
     */
    public boolean isBackgroundTransparent(View view) {
        Drawable background = view.getBackground();

        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            return Color.alpha(color) == 0; // alpha = 0 → complètement transparent
        }

        // Si le fond n'est pas une couleur solide, on ne peut pas déterminer facilement
        // cela peut être un gradient, une image ou un shape avec transparence
        if (background != null) {
            return false;
        }

        // A view with no background at all counts as transparent.
        return true;
    }

    public void setupSwipeColors(@NonNull SwipeRefreshLayout swipeRefreshLayout) {
        // The refresh indicator cycles between these two colors.
        swipeRefreshLayout.setColorSchemeResources(
                R.color.belsatro_primary,
                R.color.belsatro_black);
    }

}
