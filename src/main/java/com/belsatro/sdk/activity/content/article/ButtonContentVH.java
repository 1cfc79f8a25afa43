/*
 * Shows a button field. update renders the field's HTML text, picks the gravity (center when the
 * style has none) and then applies the text style. Because update runs after the adapter's
 * styling, this gravity replaces the one the adapter set.
 */
package com.belsatro.sdk.activity.content.article;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * View holder for a button article field.
 */
class ButtonContentVH extends ArticleFieldVH {

    public final AppCompatButton button;

    public ButtonContentVH(View containerView) {
        super(containerView);
        this.button = containerView.findViewById(R.id.button_content);
    }

    @Override
    public View getCentralView() {
        return button;
    }

    @Override
    public void update(ArticleFieldData fieldData) {

        BelsatroUtil.text(button).html(fieldData.getText());

        BelsatroStyle style = fieldData.getStyle();
        final int gravity;
        // A null style or an empty gravity string gives CENTER rather than the adapter's default
        // of LEFT.
        if (style == null || TextUtils.isEmpty(style.getGravity())) {
            gravity = Gravity.CENTER;
        } else {
            gravity = BelsatroUtil.view().getGravity(style);
        }
        button.setGravity(gravity);

        // The text style is applied after the text and gravity are set.
        BelsatroUtil.text(button).style(style);

    }

}
