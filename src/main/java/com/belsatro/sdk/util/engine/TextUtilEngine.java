package com.belsatro.sdk.util.engine;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Text helpers. Made with a TextView, the setters style that view and return this engine for
 * chaining (they do nothing when it is null); made without one, it offers the text helpers that
 * need no view (number formatting, keyboard, sp conversion…).
 */
public class TextUtilEngine extends ViewUtilEngine<TextView> {

    /**
     * Typefaces found so far, by font key.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public TextUtilEngine() {
        super(null);
    }

    public TextUtilEngine(@Nullable TextView view) {
        super(view);
    }

    // ---- text ----

    /**
     * Shows the text as HTML ("&lt;b&gt;", "&lt;a href&gt;"…), without the line breaks that
     * closing paragraphs leave at the end; null shows nothing.
     */
    public TextUtilEngine html(@Nullable String text) {
        TextView view = getView();
        if (view == null) return this;
        if (text == null) {
            view.setText(null);
            return this;
        }
        CharSequence html = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        int end = html.length();
        while (end > 0 && Character.isWhitespace(html.charAt(end - 1))) end--;
        view.setText(html.subSequence(0, end));
        return this;
    }

    /**
     * Lets the links of the text be tapped.
     */
    public TextUtilEngine makeLinksClickable() {
        TextView view = getView();
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setLinksClickable(true);
        }
        return this;
    }

    public TextUtilEngine makeLinksNotClickable() {
        TextView view = getView();
        if (view != null) {
            view.setMovementMethod(null);
            view.setLinksClickable(false);
        }
        return this;
    }

    /**
     * Turns the web addresses, e-mail addresses and phone numbers in the text into tappable links.
     */
    public TextUtilEngine linkify() {
        TextView view = getView();
        if (view != null) {
            Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }

    /**
     * The number written short: below 1,000 as it is ("999"); then in thousands "K", millions
     * "M" and billions "B" with at most one decimal, cut rather than rounded and without ".0"
     * (1,250 gives "1.2K", 2,000 gives "2K", 999,999 gives "999.9K", 1,500,000 gives "1.5M").
     * Negative numbers keep their sign. When the engine has a view, the view shows it too.
     */
    public String formatNumber(long number) {
        long abs = Math.abs(number);
        String text;
        if (abs < 1_000L) {
            text = String.valueOf(abs);
        } else {
            long unit = abs < 1_000_000L ? 1_000L : abs < 1_000_000_000L ? 1_000_000L : 1_000_000_000L;
            String suffix = unit == 1_000L ? "K" : unit == 1_000_000L ? "M" : "B";
            long tenths = abs / (unit / 10);
            text = (tenths / 10) + (tenths % 10 != 0 ? "." + (tenths % 10) : "") + suffix;
        }
        if (number < 0) text = "-" + text;
        TextView view = getView();
        if (view != null) view.setText(text);
        return text;
    }

    /**
     * part as a whole percentage of total, rounded half up (1 of 3 gives 33, 2 of 3 gives 67);
     * 0 when total is 0 or less. Not capped at 100.
     */
    public int getPercentage(long part, long total) {
        if (total <= 0) return 0;
        return (int) Math.round(part * 100.0 / total);
    }

    /**
     * The text in bold HTML ("&lt;b&gt;text&lt;/b&gt;"), for html(); null or empty text is returned
     * as it is.
     */
    public String boldText(@Nullable String text) {
        return TextUtils.isEmpty(text) ? text : "<b>" + text + "</b>";
    }

    /**
     * The view's text with the spaces around it removed; "" for a null view or text.
     */
    public String getText(@Nullable TextView textView) {
        CharSequence text = textView != null ? textView.getText() : null;
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Whether the whole text matches the regular expression (null text counts as ""). A regular
     * expression that can't be compiled blocks nothing: the result is then true.
     */
    public boolean isRegexValid(String regex, @Nullable String text) {
        try {
            return Pattern.compile(regex).matcher(text == null ? "" : text).matches();
        } catch (PatternSyntaxException e) {
            return true;
        }
    }

    /**
     * sp to pixels, rounded to the nearest pixel: 16 sp at density 2 and font scale 1 gives 32.
     */
    public int spToPx(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    // ---- look ----

    public TextUtilEngine setTextColor(int color) {
        TextView view = getView();
        if (view != null) view.setTextColor(color);
        return this;
    }

    /**
     * Same as {@link #setTextColor(int)}.
     */
    public TextUtilEngine textColor(int color) {
        return setTextColor(color);
    }

    public TextUtilEngine setTextSizePx(float size) {
        TextView view = getView();
        if (view != null) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return this;
    }

    public TextUtilEngine setTextSizeSp(float size) {
        TextView view = getView();
        if (view != null) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    /**
     * Animates the text size from its current size to the given size in dp, over 200 ms.
     */
    public TextUtilEngine animateTextSizeChangeDp(float size) {
        TextView view = getView();
        if (view == null) return this;
        ValueAnimator animator = ValueAnimator.ofFloat(view.getTextSize(), dpToPx(size));
        animator.setDuration(200L);
        animator.addUpdateListener(a -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) a.getAnimatedValue()));
        animator.start();
        return this;
    }

    /**
     * Aligns the text inside the view (TextView gravity).
     */
    @Override
    public TextUtilEngine setGravity(int gravity) {
        TextView view = getView();
        if (view != null) view.setGravity(gravity);
        return this;
    }

    /**
     * The typeface for a font key: a font file under assets/fonts/ (the key, with ".ttf" added when
     * it has no extension), otherwise the system font family of that name (e.g. "sans-serif-medium").
     */
    private static Typeface getTypeface(Context context, String fontKey) {
        synchronized (FONTS) {
            Typeface typeface = FONTS.get(fontKey);
            if (typeface == null) {
                String file = "fonts/" + (fontKey.contains(".") ? fontKey : fontKey + ".ttf");
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), file);
                } catch (RuntimeException e) {
                    typeface = Typeface.create(fontKey, Typeface.NORMAL);
                }
                FONTS.put(fontKey, typeface);
            }
            return typeface;
        }
    }

    /**
     * Sets the typeface of the font key; a null or empty key leaves the typeface as it is.
     */
    public TextUtilEngine setFont(@Nullable String fontKey) {
        TextView view = getView();
        if (view != null && !TextUtils.isEmpty(fontKey)) {
            view.setTypeface(getTypeface(view.getContext(), fontKey));
        }
        return this;
    }

    /**
     * Applies the text part of a style: text colour, size (sp), font, gravity, max lines (with an
     * ellipsis at the end), line height (dp added between lines) and letter spacing (ems). Values
     * the style leaves unset, or a null style, leave the view as it is.
     */
    public TextUtilEngine style(@Nullable BelsatroStyle style) {
        TextView view = getView();
        if (view == null || style == null) return this;
        Integer textColor = StyleUtilEngine.parseColor(style.getTextColor());
        if (textColor != null) view.setTextColor(textColor);
        if (style.getTextSize() > 0) setTextSizePx(spToPx(style.getTextSize()));
        setFont(style.getFontKey());
        Integer gravity = getGravityFromStyle(style, null);
        if (gravity != null) view.setGravity(gravity);
        if (style.getMaxLines() > 0) {
            view.setMaxLines(style.getMaxLines());
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (style.getTextLineHeight() > 0) view.setLineSpacing(dpToPx(style.getTextLineHeight()), 1f);
        if (style.getTextLetterSpacing() > 0) view.setLetterSpacing(style.getTextLetterSpacing());
        return this;
    }

    /**
     * Sets the text colour of the view, when it is a TextView, and of every TextView inside it.
     * With animate and a previousColor, each fades from previousColor over 300 ms.
     */
    public void setViewGroupTextColor(@Nullable View view, int color, boolean animate, @Nullable Integer previousColor) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (animate && previousColor != null && previousColor != color) {
                ObjectAnimator animator = ObjectAnimator.ofArgb(textView, "textColor", previousColor, color);
                animator.setDuration(300L);
                animator.start();
            } else {
                textView.setTextColor(color);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewGroupTextColor(group.getChildAt(i), color, animate, previousColor);
            }
        }
    }

    // ---- keyboard ----

    /**
     * Shows (show true) or hides the soft keyboard for the view.
     */
    public void toggleKeyboard(@Nullable View view, boolean show) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (show) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void hideKeyboard(@Nullable View view) {
        toggleKeyboard(view, false);
    }

    /**
     * Shows the soft keyboard for the activity's focused view (its window when nothing has focus).
     */
    public void openKeyboard(@Nullable Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        View focus = activity.getCurrentFocus();
        toggleKeyboard(focus != null ? focus : activity.getWindow().getDecorView(), true);
    }
}
