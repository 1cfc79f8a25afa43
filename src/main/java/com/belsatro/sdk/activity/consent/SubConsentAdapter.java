/*
 * Lists sub-consent rows, each with a title, an optional expandable description and an on/off
 * switch, and collects the switch states into a key-to-boolean map. Binding a row resets its arrow
 * and description, then hands the data to the holder. The holder sets the switch from the
 * mandatory and default flags, tints it from the row style and finally overrides it with any saved
 * user consent read asynchronously from Realm. Switch changes on a bound row, whether from the
 * user, a row tap or binding itself, are written into the adapter's map under the sub-consent key,
 * so the map fills as rows are bound or toggled.
 */
package com.belsatro.sdk.activity.consent;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Map;

public class SubConsentAdapter extends AdvancedAbstractAdapter {

    /**
     * Written by every holder bound to this adapter: each switch listener puts its sub-consent key
     * with the new checked state, so a later change to the same key replaces the earlier value.
     */
    public final HashMap consentValues = new HashMap<String, Boolean>();

    /**
     * Returns the live map itself, so callers also see toggles made after the call.
     */
    public Map<String, Boolean> getSubConsentMap() {
        return consentValues;
    }

    /**
     * The application needs to register to handle the binding process for its row models.
     * Handle the binding inside onBindRowHolder by casting the row model to its own type.
     *
     * @param holder   ViewHolder from onCreateHolder.
     * @param position Position on the list.
     * @param model    The item associated to the row holder.
     */
    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, Object model) {
        final SubConsentVH vh = (SubConsentVH) holder;
        final BelsatroSubConsentData data = (BelsatroSubConsentData) model;
        if (data == null) return;

        final String title;
        final String description;
        // With no title the description becomes the title and the description is dropped; e.g. an
        // empty title and the description "Share stats" shows "Share stats" as the title with no
        // arrow, since nothing is left to expand.
        if (CTextUtils.isEmpty(data.getTitle())) {
            title = data.getDescription();
            description = null;
        } else {
            title = data.getTitle();
            description = data.getDescription();
        }

        // Arrow visibility also decides what a row tap does in onBackgroundClick; INVISIBLE keeps
        // the arrow's layout space, unlike GONE.
        if (CTextUtils.isEmpty(description)) {
            vh.getArrowImage().setVisibility(View.INVISIBLE);
        } else {
            vh.getArrowImage().setVisibility(View.VISIBLE);
        }
        // A recycled holder may have been collapsed by an earlier tap, so every bind starts
        // expanded: description visible and arrow at 180 degrees, the same pair onBackgroundClick
        // uses for the expanded state.
        vh.getDescriptionText().setVisibility(View.VISIBLE);
        vh.getArrowImage().setRotation(180f);

        BelsatroUtil.text(vh.getTitleText()).html(title);
        BelsatroUtil.text(vh.getDescriptionText()).html(description).makeLinksClickable();

        // Sets the switch state and style; when this changes the checked state the toggle listener
        // fires, so a bound row records its initial state in consentValues.
        vh.setConsent(data);

    }

    /**
     * Return the ViewHolder subclass for the row.
     *
     * @param parent   ViewGroup where the holder view should be added.
     * @param viewType int giving information about the view type.
     * @return ViewHolder
     */
    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.belsatro_sub_consent_row, parent, false);
        return new SubConsentVH(v);
    }

    // ########## INNER CLASSES ######################################################################

    public static class SubConsentVH extends RecyclerView.ViewHolder {

        private final ImageView arrowImage;
        private final Switch consentToggle;
        private final Drawable defaultThumb;
        private final Drawable defaultTrack;
        private final TextView titleText;
        private final TextView descriptionText;

        /**
         * The bound sub-consent; null until setConsent runs, and both the switch listener and the
         * async saved-consent callback check it.
         */
        private BelsatroSubConsentData consentData;


        public SubConsentVH(@NonNull View itemView) {
            super(itemView);
            arrowImage = itemView.findViewById(R.id.belsatro_sub_consent_row_arrow);

            consentToggle = itemView.findViewById(R.id.belsatro_sub_consent_row_switch);
            // Never tinted: a styled row tints copies of them, so they keep the theme's colours.
            defaultThumb = consentToggle.getThumbDrawable();
            defaultTrack = consentToggle.getTrackDrawable();
            // Registered once per holder, so it stays active across rebinds and fires on
            // programmatic setChecked calls as well as user taps.
            consentToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onConsentToggleChange(buttonView, isChecked));

            titleText = itemView.findViewById(R.id.belsatro_sub_consent_row_title);
            descriptionText = itemView.findViewById(R.id.belsatro_sub_consent_row_description);
            descriptionText.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(v -> onBackgroundClick(v));
        }

        private ImageView getArrowImage() {
            return arrowImage;
        }

        private TextView getDescriptionText() {
            return descriptionText;
        }

        private TextView getTitleText() {
            return titleText;
        }

        /**
         * A row with no visible arrow has no description, so a tap flips the switch; otherwise the
         * tap toggles the description, e.g. visible becomes GONE with the arrow at 0, and GONE
         * becomes visible with the arrow at 180.
         */
        private void onBackgroundClick(View view) {
            boolean visible = false;

            if (arrowImage.getVisibility() != View.VISIBLE) {
                consentToggle.setChecked(!consentToggle.isChecked());
            } else {
                visible = descriptionText.getVisibility() == View.VISIBLE;
                descriptionText.setVisibility(visible ? View.GONE : View.VISIBLE);
                arrowImage.setRotation(visible ? 0f : 180f);
            }
        }

        private void onConsentToggleChange(CompoundButton buttonView, boolean isChecked) {
            // getBindingAdapter is null while the holder is unbound; the instanceof check below
            // also rejects null.
            final RecyclerView.Adapter adapter = getBindingAdapter();

            // Changes made while no data is bound are not recorded.
            if (consentData == null) {
                return;
            }

            if (!(adapter instanceof SubConsentAdapter)) {
                return;
            }

            QLog.d("SubConsentAdapter", "onConsentToggleChange() key[%s] isChecked[%s]", consentData.getKey(), isChecked);
            ((SubConsentAdapter) adapter).consentValues.put(consentData.getKey(), isChecked);

        }

        /**
         * Without a style or with an empty primary colour the untinted defaults are restored,
         * which also clears a tint left from a previous row this holder showed.
         */
        private void setConsentToggleStyle(@Nullable BelsatroStyle style) {
            if (style == null || CTextUtils.isEmpty(style.getPrimaryColor())) {
                consentToggle.setThumbDrawable(defaultThumb);
                consentToggle.setTrackDrawable(defaultTrack);
                return;
            }

            int checkedColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            int disabledCheckedColor = BelsatroSettings.getColor(R.color.belsatro_red);
            int disabledColor = BelsatroSettings.getColor(R.color.belsatro_lightest_gray);

            // ColorStateList uses the first matching state set, so order matters: disabled wins
            // even when checked, so mandatory rows, which are checked and disabled, take the
            // red-based colour; then checked takes the style colour, and the empty set catches the
            // remaining enabled, unchecked state.
            ColorStateList thumbColors = new ColorStateList(
                    new int[][]{ //Setting different thumb colors for on and off states.
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            disabledCheckedColor,
                            checkedColor,
                            disabledColor,
                    });
            // Same state order as the thumb, with each colour passed through getDarkerColor with
            // 0.9f for the track.
            ColorStateList trackColors = new ColorStateList(
                    new int[][]{ //Setting different track colors for on and off states.
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            BelsatroUtil.color().getDarkerColor(disabledCheckedColor, 0.9f),
                            BelsatroUtil.color().getDarkerColor(checkedColor, 0.9f),
                            BelsatroUtil.color().getDarkerColor(disabledColor, 0.9f),
                    });

            // mutate() gives each copy its own state, so setting the tint does not spread to other
            // drawables built from the same constant state.
            Drawable thumb = defaultThumb.getConstantState().newDrawable(itemView.getResources()).mutate();
            Drawable track = defaultTrack.getConstantState().newDrawable(itemView.getResources()).mutate();
            thumb.setTintList(thumbColors);
            track.setTintList(trackColors);
            consentToggle.setThumbDrawable(thumb);
            consentToggle.setTrackDrawable(track);
        }

        /**
         * Looks up the stored consent for the key in an async Realm read, returning null when none
         * exists, and applies the result in the callback.
         */
        private void updateFromSavedConsent(final String consentKey) {
            BelsatroRealmHelper.read(realm -> {
                            BelsatroUserConsentData d = RealmQueryHelper.findFirst(realm, BelsatroUserConsentData.class,
                                    "consentKey", consentKey);
                            if (d == null) return null;
                            return d.isConsent();
                        })
                        .onResult(b -> {
                            // The holder may be rebound to another row before the read finishes,
                            // so the result is dropped unless the bound key still matches; a null
                            // result leaves the mandatory or default state set in setConsent.
                            if (b == null || consentData == null || !consentKey.equals(consentData.getKey())) return;
                            consentToggle.setChecked(b);
                        })
                        .runTransactionAsync();
        }

        public void setConsent(BelsatroSubConsentData data) {
            // Assigned before touching the switch so the listener fired by setChecked records the
            // state under this key.
            consentData = data;

            if (consentData == null) {
                return;
            }
            // Mandatory consents are forced on and locked; others start at their default and stay
            // enabled; the saved value read afterwards may replace either.
            if (consentData.isMandatory()) {
                consentToggle.setChecked(true);
                consentToggle.setEnabled(false);
            } else {
                consentToggle.setChecked(consentData.isDefaultSelected());
                consentToggle.setEnabled(true);
            }

            setConsentToggleStyle(consentData.getStyle());

            // Find and update saved consent. If consent is not found, use default from consent data.
            updateFromSavedConsent(consentData.getKey());
        }
    }
}
