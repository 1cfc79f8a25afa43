/*
 * Builds the whole toast view once in the constructor; each chained setter then changes that one
 * layout, its image and text views, or the shared GradientDrawable in place. show() wraps the
 * finished layout in a new Toast.
 */
package com.belsatro.sdk.util.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.CTextUtils;

/**
 * A long toast with an image beside its text, on a rounded dark background (white text) unless
 * colours are set. Without an image only the text shows.
 * <pre>
 * ImageToast.make(context).setText("Thank you").setImage(imageKey).show();
 * </pre>
 */
public class ImageToast {

    private final Context context;
    private final LinearLayout layout;
    private final ImageView imageView;
    private final TextView textView;
    private final GradientDrawable background = new GradientDrawable();

    private ImageToast(Context context) {
        // show() builds its Toast with this context, which is the application context whenever
        // getApplicationContext() is non-null; the views below are still made with the context
        // that was passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        // Sizes are given in dp and scaled by density; at 3.0 the padding is 36 px, the image is
        // 144 px square, and the corner radius is 24 px.
        int imageSize = (int) (48 * density);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        background.setCornerRadius(8 * density);
        // The drawable is kept as a field, so setBackgroundColor recolours the background that is
        // already set on the layout.
        background.setColor(0xE6323232);
        layout.setBackground(background);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Stays GONE until setImage gets a non-null chooser, so a toast with text only has no
        // empty image slot and no end margin.
        imageView.setVisibility(View.GONE);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.setMarginEnd(padding);
        layout.addView(imageView, imageParams);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static ImageToast make(Context context) {
        return new ImageToast(context);
    }

    public ImageToast setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    /**
     * The image with this key; null or empty shows no image.
     */
    public ImageToast setImage(String imageKey) {
        // Null or empty keys map to a null chooser, so no ImageChooser is made and the image stays
        // hidden.
        return setImage(CTextUtils.isEmpty(imageKey) ? null : new ImageChooser(imageKey));
    }

    public ImageToast setImage(ImageChooser imageChooser) {
        imageView.setVisibility(imageChooser != null ? View.VISIBLE : View.GONE);
        // Passing null later hides an image that was shown before.
        if (imageChooser != null) imageChooser.to(imageView);
        return this;
    }

    public ImageToast setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public ImageToast setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public void show() {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        // The layout already carries every change made through the setters, and it becomes the
        // toast's custom view here.
        toast.setView(layout);
        toast.show();
    }
}
