/*
 * Binds one venue row of the convention view: a separate left-column view holds the venue image,
 * name and a click overlay, while itemView holds the lane for the venue's time slots and a title
 * text. bindVenue loads or clears the image, then applies the style chain of the venue style over
 * the parent style to font, colours and text size. It wires the overlay to navigation data or an
 * article link and hides the overlay when neither applies.
 */
package com.belsatro.sdk.activity.convention;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

class VenueVH extends RecyclerView.ViewHolder {

    public final View venueView;
    public final ImageView venueImage;
    public final TextView venueText;
    public final View venueClickView;

    public final ViewGroup timeSlotsLane;

    public final TextView venueTitleText;

    public StyleUtilEngine styleEngine;

    /**
     * venueView may lie outside itemView, so its children are looked up separately from the lane
     * and title.
     */
    public VenueVH(View itemView, View venueView) {
        super(itemView);

        this.venueView = venueView;
        venueImage = venueView.findViewById(R.id.convention_view_left_venue_image);
        venueText = venueView.findViewById(R.id.convention_view_left_venue_text);
        venueClickView = venueView.findViewById(R.id.convention_view_left_venue_click_view);
        timeSlotsLane = itemView.findViewById(R.id.venue_timeslots_lane);
        venueTitleText = itemView.findViewById(R.id.venue_title_text);

        // The title text starts hidden but still receives the venue title and a contrasting colour
        // in bindVenue.
        venueTitleText.setVisibility(View.GONE);
    }

    public final void bindVenue(BelsatroStyle parentStyle, BelsatroVenueData venue) {
        if (venue.getImage() != null) {
            venue.getImageChooser().to(venueImage);
        } else {
            // Clearing the tag and drawable keeps a recycled holder from showing the previous
            // venue's image.
            BelsatroImageService.clearTag(venueImage);
            venueImage.setImageDrawable(null);
        }

        venueText.setText(venue.getTitle());
        venueTitleText.setText(venue.getTitle());

        this.styleEngine = BelsatroUtil.style(venue.getStyle()).addParentStyle(0, parentStyle);

        if (this.styleEngine != null) {
            StyleUtilEngine styleEngine = this.styleEngine;

            String defaultFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
            String font = styleEngine.getFontKey(defaultFont);
            if(font != null && !font.isEmpty()) {
                BelsatroFontUtil.getInstance().setFont(venueText, font);
            }

            int bgColor = styleEngine.getBackgroundColor();

            int txtColor = styleEngine.getTextColor();

            // Style text size in sp, 15 when unset, converted to pixels below.
            int sp = styleEngine.getTextSize(15);

            BelsatroUtil.text(venueText).setTextColor(txtColor).setTextSizePx(BelsatroUtil.text().spToPx(sp));

            BelsatroUtil.text(venueTitleText).setTextColor(BelsatroUtil.color().getContrastColor(bgColor));

            // The style background colour fills the image area only when no drawable is set at
            // this point.
            if (venueImage.getDrawable() == null) {
                BelsatroUtil.view(venueImage).setBackgroundColor(bgColor);
            }

            BelsatroNavigationData data = venue.getNavigation();
            String key = venue.getArticleKey();
            // Navigation counts only with an internal URL, a stricter rule than for time slots; a
            // non-empty article key is enough on its own.
            boolean clickable = data != null && data.getInternalUrl() != null || !CTextUtils.isEmpty(key);

            if (clickable) {
                if (data != null && data.getInternalUrl() != null) {
                    venueClickView.setOnClickListener(new OnBelsatroContentClick().setData(data));
                } else {
                    venueClickView.setOnClickListener(OnBelsatroContentClick.internalUrl("belsatro://article/" + key));
                }
            }

            venueClickView.setVisibility(clickable ? View.VISIBLE : View.GONE);
            BelsatroUtil.view(venueClickView).setupRippleBackground(0, Color.BLACK);

            BelsatroAccessibilityData accessibilityData = styleEngine.getAccessibility();
            if (accessibilityData != null) {
                BelsatroUtil.accessibility(itemView).setAccessibilityData(accessibilityData);
            }
        }
    }
}
