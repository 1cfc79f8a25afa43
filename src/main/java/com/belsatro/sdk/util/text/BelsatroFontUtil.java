package com.belsatro.sdk.util.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Sets fonts by font key (the lookup is TextUtilEngine's: a font file under assets/fonts/, or a
 * system font family). A null or empty key leaves a view's font as it is.
 */
public class BelsatroFontUtil {

    private static final BelsatroFontUtil instance = new BelsatroFontUtil();

    private BelsatroFontUtil() {
    }

    public static BelsatroFontUtil getInstance() {
        return instance;
    }

    public void setFont(TextView textView, String fontKey) {
        BelsatroUtil.text(textView).setFont(fontKey);
    }

    /**
     * Sets the font of the view, if it shows text, and of every text view inside it.
     */
    public void setGroupFont(View view, String fontKey) {
        if (view instanceof TextView) {
            setFont((TextView) view, fontKey);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setGroupFont(group.getChildAt(i), fontKey);
            }
        }
    }
}
