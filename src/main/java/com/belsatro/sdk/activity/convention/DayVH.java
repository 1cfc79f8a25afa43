/*
 * Shows one day of a convention in a day picker row: its title plus top and bottom lines of text,
 * a selection marker, and tap reporting to a listener. update fills each text from the day's own
 * fields. When a field is null or empty it falls back to text formatted from the day's start and
 * end. It then applies the day's style merged with the parent style. The selection marker starts
 * invisible and is switched only by setSelected.
 */
package com.belsatro.sdk.activity.convention;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

class DayVH extends RecyclerView.ViewHolder {
    public final TextView titleText;
    public final TextView topText;
    public final TextView bottomText;
    public final LinearLayout container;
    public final View selectedView;
    public BelsatroConventionDayData day;
    public StyleUtilEngine styleEngine;
    /**
     * Both day and listener are replaced on each update, so the click handler reports whichever
     * day was bound last.
     */
    public BelsatroResultListener<BelsatroConventionDayData> listener;

    public DayVH(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.day_title_text);
        container = itemView.findViewById(R.id.day_container);
        bottomText = itemView.findViewById(R.id.day_bottom_text);
        topText = itemView.findViewById(R.id.day_top_text);
        selectedView = itemView.findViewById(R.id.day_title_selected_view);
        // INVISIBLE rather than GONE keeps the marker's space, so selecting a day does not shift
        // the row's layout.
        selectedView.setVisibility(View.INVISIBLE);
        itemView.setOnClickListener(v -> {
            // Reports null if the last update was given a null day.
            if (listener != null) listener.onResult(day);
        });
    }

    public void setSelected(boolean selected) {
        selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public void update(BelsatroConventionDayData day, BelsatroStyle parentStyle, BelsatroResultListener<BelsatroConventionDayData> listener) {
        this.day = day;
        this.listener = listener;
        // Assigned before the null check, so after a null bind a tap reports null rather than the
        // old day. The old text and style stay on screen.
        if (this.day == null) return;

        String title = this.day.getTitle();
        String topString = this.day.getTopText();
        String bottomString = this.day.getBottomText();

        if (title == null || title.isEmpty()) {
            title = BelsatroUtil.time().formatDayOfWeek(this.day.getStart());
        }

        titleText.setText(title);

        if (bottomString != null && !bottomString.isEmpty()) {
            bottomText.setText(bottomString);
        } else {
            // Without bottom text, the row shows the start and end clock times joined by a dash.
            bottomText.setText(
                    BelsatroUtil.time().formatClockTime(this.day.getStart())
                            + " - "
                            + BelsatroUtil.time().formatClockTime(this.day.getEnd())
            );
        }

        if (topString != null && !topString.isEmpty()) {
            topText.setText(topString);
        } else {
            topText.setText(BelsatroUtil.time().formatDate(this.day.getStart()));
        }

        // The parent style is added to the day's style at position 0 before any value is read from
        // the engine.
        this.styleEngine = BelsatroUtil.style(this.day.getStyle()).addParentStyle(0, parentStyle);

        if (this.styleEngine != null) {
            // The arguments are defaults used when the style gives no value: the app's normal font
            // key, and a text size of 15 in sp, which is converted to pixels below.
            String fontKey = this.styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
            int textSize = this.styleEngine.getTextSize(15);
            int textColor = this.styleEngine.getTextColor();
            int backgroundColor = this.styleEngine.getBackgroundColor();
            // The highlight uses the text colour as its default, so the selection marker matches
            // the text when no secondary colour is set.
            int highlightColor = this.styleEngine.getSecondaryColor(textColor);

            if (fontKey != null && !fontKey.isEmpty())
                BelsatroFontUtil.getInstance().setGroupFont(itemView, fontKey);

            // Colours every text view in the row, not just the title.
            BelsatroUtil.text().setViewGroupTextColor(itemView, textColor, false, null);
            BelsatroUtil.text(titleText).setTextSizePx(BelsatroUtil.text().spToPx(textSize));
            BelsatroUtil.view(container).setBackgroundColor(backgroundColor);
            BelsatroUtil.view(selectedView).setBackgroundColor(highlightColor);
            BelsatroUtil.view(itemView).setupRippleForeground(this.styleEngine.getStyle());
            final BelsatroAccessibilityData accessibilityData = this.styleEngine.getAccessibility();
            BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibilityData);
        }
    }
}
