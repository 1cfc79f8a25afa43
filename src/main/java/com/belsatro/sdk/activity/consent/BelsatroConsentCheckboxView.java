/*
 * A consent row with a title, an optional expandable description and a checkbox, filled from a
 * BelsatroConsentInterface. setConsent first shows the consent's default selection and applies its
 * style, then asynchronously replaces the selection with the user's stored answer from Realm, if
 * one exists. A click on the row either toggles the checkbox or expands and collapses the
 * description, depending on whether the arrow is visible. Every checked-state change, including
 * the programmatic ones in setConsent and in the stored-answer restore, is reported to the
 * listener. setUiLocation has to be called before setConsent, because the style's location filter
 * reads uiLocation only while setConsent runs.
 */
package com.belsatro.sdk.activity.consent;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroConsentCheckboxView extends RelativeLayout{

    /**
     * Last value passed to setConsent; null after the view is cleared.
     */
    private BelsatroConsentInterface consentData;

    public static final String UI_LOCATION_SIGN_UP = "signup";
    public static final String UI_LOCATION_PROFILE = "profile";

    /**
     * Matched as a substring of the style modifier, usually UI_LOCATION_SIGN_UP or
     * UI_LOCATION_PROFILE; when null, no location filtering is done.
     */
    private String uiLocation;

    private TextView titleText, descriptionText;
    private ImageView arrowImage;
    private CheckBox checkBox;

    private BelsatroResultListener<BelsatroConsentCheckboxView> listener;

    public BelsatroConsentCheckboxView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroConsentCheckboxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.belsatro_consent_checkbox_layout, this, true);

        setClipChildren(false);
        setClipToPadding(false);

        titleText = findViewById(R.id.belsatro_consent_checkbox_title_text);

        // The LayoutTransition animates the description appearing and disappearing when the row is
        // expanded or collapsed.
        setBackgroundResource(R.drawable.transparent_button_black);
        setLayoutTransition(new LayoutTransition());

        setFocusable(true);
        setClickable(true);
        setOnClickListener(v -> {
            onBackgroundClick(v);
        });

        arrowImage = findViewById(R.id.belsatro_consent_checkbox_arrow_image);
        descriptionText = findViewById(R.id.belsatro_consent_checkbox_description_text);

        checkBox = findViewById(R.id.belsatro_consent_checkbox_checkbox);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setOnCheckBoxListener(buttonView, isChecked);
        });
    }

    private void onBackgroundClick(View v) {
        // The arrow is visible only when a non-empty description exists and the style did not hide
        // it, so rows without a description act as one large checkbox.
        if (arrowImage.getVisibility() != View.VISIBLE) {
            checkBox.setChecked(!checkBox.isChecked());
        } else {
            // Arrow is shown: clicking expands or collapses the description
            boolean isDescriptionTextVisible = descriptionText.getVisibility() == View.VISIBLE;

            descriptionText.setVisibility(isDescriptionTextVisible ? View.GONE : View.VISIBLE);
            arrowImage.setRotation(isDescriptionTextVisible ? 0 : 180);
        }
    }

    /**
     * The listener receives this view rather than the boolean, so it reads the state through
     * isChecked() and the consent through getConsentData().
     */
    private void setOnCheckBoxListener(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onResult(this);
        }
    }

    private void setStyle(BelsatroStyle style) {
        if (style == null) {
            return;
        }

        String primaryColor = style.getPrimaryColor();
        if (!CTextUtils.isEmpty(primaryColor)) {
            int color = BelsatroUtil.color().hexToColor(primaryColor);
            checkBox.setButtonTintList(ColorStateList.valueOf(color));
        }

        String modifier = style.getModifier();
        if (!CTextUtils.isEmpty(modifier)) {
            // "fixed" pins the description open and removes the arrow, so later clicks on the row
            // toggle the checkbox instead of collapsing it.
            if (modifier.contains("fixed")) {
                arrowImage.setVisibility(View.GONE);
                descriptionText.setVisibility(View.VISIBLE);
            }

            // This check runs after the "fixed" check and overrides it: modifier "fixed signup"
            // with uiLocation "profile" ends with both the description and the arrow hidden.
            if (uiLocation != null && !modifier.contains(uiLocation)) {
                descriptionText.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The Realm read returns null when no stored answer exists for the key, and in that case the
     * default selection that setConsent set is kept.
     */
    private void updateFromSavedConsent(String consentKey) {
        BelsatroRealmHelper.read(realm -> {
            BelsatroUserConsentData consent = RealmQueryHelper.findFirstEqualTo(realm, BelsatroUserConsentData.class, "consentKey", consentKey);
            return consent == null ? null : consent.isConsent();
        }).onResult(consent -> {
            if (consent != null) {
                checkBox.setChecked(consent);
            }
        }).runTransactionAsync();
    }

    public BelsatroConsentInterface getConsentData() {
        return consentData;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * A null consent clears the texts and unchecks the box. The unchecking still notifies the
     * listener if the box was checked.
     */
    public void setConsent(BelsatroConsentInterface consent) {
        this.consentData = consent;

        if (consent == null) {
            titleText.setText(null);
            descriptionText.setText(null);
            checkBox.setChecked(false);
            return;
        }

        BelsatroUtil.text(titleText).html(consent.getTitle());
        String description = consent.getDescription();
        BelsatroUtil.text(descriptionText).html(description);
        // This sets only the arrow. The description itself stays as the layout or the previous
        // click left it until the user expands it.
        arrowImage.setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        checkBox.setChecked(consent.isDefaultSelected());

        setStyle(consent.getStyle());
        // The stored answer arrives later than the default set above, so the listener can fire
        // twice: once for the default and once for the restored value.
        updateFromSavedConsent(consent.getKey());
    }

    public void setListener(BelsatroResultListener<BelsatroConsentCheckboxView> listener) {
        this.listener = listener;
    }

    public void setUiLocation(String uiLocation) {
        this.uiLocation = uiLocation;
    }
}
