/*
 * Applies an article field's text and style to this view, and lets a BelsatroArticleTextTime own
 * the displayed text whenever the field's custom data holds a "belsatro_time" object. Each update
 * call first creates, reuses or destroys that handler, then sets color, font, size, spacing and
 * gravity. The field text is rendered as html only when no handler exists. Line limits and
 * ellipsizing are applied last.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TextUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import org.json.JSONObject;

/**
 * Styles itself from article field data and, when custom data holds "belsatro_time", lets a
 * BelsatroArticleTextTime drive its text.
 */
public class BelsatroTextView extends AppCompatTextView {

    /**
     * Null while the field has no time object; otherwise one instance is kept across update calls,
     * so its lifecycle and scroll listeners are registered only once.
     */
    @Nullable
    public BelsatroArticleTextTime timeHandler;
    /**
     * Raw text of the last field passed to update. It is rendered as html here and checked for
     * anchor tags.
     */
    public String fieldText;

    public BelsatroTextView(Context context) {
        super(context);
    }

    public BelsatroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void update(ArticleFieldData articleFieldData) {
        BelsatroStyle style = articleFieldData.getStyle();
        fieldText = articleFieldData.getText();

        JSONObject customData = articleFieldData.getCustomData();

        // Without custom data, or without a "belsatro_time" object, any existing handler is
        // destroyed so it stops updating this view.
        if (customData == null) {
            if (timeHandler != null) {
                timeHandler.destroy();
                timeHandler = null;
            }
        } else {
            JSONObject timeObject = null;
            // toString(2) may throw after timeObject is already assigned; the exception is only
            // logged, so the handler is still set up with that object.
            try {
                timeObject = customData.optJSONObject("belsatro_time");
                if (timeObject != null) {
                    QLog.d("BelsatroTextView", "BelsatroTime for fieldID[%s] text[%s]:\n%s", articleFieldData.getId(), fieldText, timeObject.toString(2));
                }
            } catch (Exception e) {
                QLog.w(e, "BelsatroTextView", "Error loading Belsatro time");
            }

            if (timeObject != null) {
                if (timeHandler == null) {
                    timeHandler =  new BelsatroArticleTextTime(articleFieldData, timeObject, this);
                } else {
                    // The existing handler clears its repeat times and rereads start, end, format
                    // and cooldown from the new object.
                    timeHandler.update(articleFieldData, timeObject);
                }
            } else if (timeHandler != null) {
                timeHandler.destroy();
                timeHandler = null;
            }
        }

        setEllipsize(TextUtils.TruncateAt.END);

        TextUtilEngine textUtils = BelsatroUtil.text(this);

        int defaultTextColor = Color.BLACK;
        int textColor = defaultTextColor;
        // Default size in pixels, used when there is no style or the style's converted size is
        // zero or negative.
        int textSize = BelsatroSettings.getDimensionPixelSize(R.dimen.default_text_size);
        int textMaxLines = 0;
        int textLineHeight = 0;
        float textLetterSpacing = 0;

        String fontKey = null;

        if (style != null) {
            // An empty color string falls back to black rather than being parsed.
            if (!TextUtils.isEmpty(style.getTextColor()))
                textColor = BelsatroUtil.color().hexToColor(style.getTextColor());
            else
                textColor = defaultTextColor;
            fontKey = style.getFontKey();
            textSize = BelsatroUtil.text().spToPx(style.getTextSize());
            if (textSize <= 0)
                textSize = BelsatroSettings.getDimensionPixelSize(R.dimen.default_text_size);
            textMaxLines = style.getMaxLines();
            textLineHeight = style.getTextLineHeight();
            textLetterSpacing = style.getTextLetterSpacing();
        }

        // The dp line height is converted to pixels and added as extra spacing, with the
        // multiplier kept at 1.
        if (textLineHeight > 0)
            setLineSpacing(BelsatroUtil.view().dpToPx(textLineHeight), 1f);
        if (textLetterSpacing > 0)
            setLetterSpacing(textLetterSpacing);

        setTextColor(textColor);
        BelsatroFontUtil.getInstance().setFont(this, fontKey);
        // textSize already holds pixels, so the PX unit stops a second sp scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setGravity(BelsatroUtil.view().getGravity(style));

        if (timeHandler == null) {
            // Without a time handler the text is set as html; links are clickable only if the text has anchors
            textUtils.html(fieldText);
            if (!CTextUtils.isEmpty(fieldText) && (fieldText.contains("<a") || fieldText.contains("</a>"))) {
                textUtils.makeLinksClickable();
            } else {
                textUtils.makeLinksNotClickable();
            }
        }

        // A positive limit such as 2 cuts the text at two lines with a trailing ellipsis. Zero or
        // a negative value gives unlimited lines and no ellipsis.
        if (textMaxLines > 0) {
            setMaxLines(textMaxLines);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }

}
