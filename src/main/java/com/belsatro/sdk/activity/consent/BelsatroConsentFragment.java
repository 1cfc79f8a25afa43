/*
 * A full-screen consent dialog for one BelsatroConsentData, looked up by the "intent_belsatro_key"
 * argument. updateContent loads a detached copy in a Realm transaction and hands it to
 * bindConsentData, which fills texts, fonts and buttons. It also sets the primary and interest
 * flags that drive the ViewPager2 page count and the tab bar. Yes and No store one answer for the
 * parent and for every sub-consent through saveConsent. Close, back, up and Confirm (once the
 * detail pages are shown) go through saveConsents, which merges the answers from the
 * SubConsentFragment pages. Both paths refresh the user consents and then finish the screen.
 */
package com.belsatro.sdk.activity.consent;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentButton;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class BelsatroConsentFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * Shows the article named by the consent's articleKey; hidden when that key is empty.
     */
    public BelsatroArticleView articleView;

    /**
     * Detached copy set by bindConsentData; while null, every save path just finishes without
     * writing.
     */
    public BelsatroConsentData consentData;

    public ImageView topImage;

    public TextView titleText, descriptionText;

    /**
     * These start as the resource defaults, and bindConsentData replaces them with non-empty texts
     * from the consent's buttons and tab titles. updateButtonTexts writes them to the views.
     */
    public String noText = BelsatroSettings.getString(R.string.belsatro_consent_no);
    public String yesText = BelsatroSettings.getString(R.string.belsatro_consent_yes);
    public String confirmText = BelsatroSettings.getString(R.string.belsatro_consent_confirm);
    public String moreText = BelsatroSettings.getString(R.string.belsatro_consent_more);

    public String consentTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_consent_tab);
    public String interestsTabTitle = BelsatroSettings.getString(R.string.belsatro_consent_interests_tab);

    public Button noButton, yesButton, confirmButton, moreButton;

    public ViewGroup tabLayoutCard, viewPagerLayout;
    public CardView tabSelectedCard;

    public TextView consentTabText;
    public TextView interestsTabText;

    public ViewPager2 viewPager;
    public FragmentStateAdapter pagerAdapter;

    /**
     * Set by bindConsentData and read by the pager adapter to decide the page count and each
     * page's consent_type.
     */
    public boolean hasPrimaryConsent = false, hasInterestConsent = false;

    /**
     * Page position to fragment, filled only by createFragment. saveConsents collects answers from
     * these fragments and from pages restored from saved state; a page never created contributes nothing.
     */
    public final HashMap<Integer, SubConsentFragment> subConsentFragments = new HashMap<>();

    @Override
    public final int getLayout() {
        return R.layout.belsatro_consent_fragment;
    }

    /**
     * Leaving by back saves the edited answers and consumes the event; the screen closes when the
     * save finishes.
     */
    @Override
    public boolean onBackPressed() {
        saveConsents();
        return true;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        articleView = findViewById(R.id.consent_fragment_article_view);
        articleView.setThumbnails(false);

        topImage = findViewById(R.id.consent_fragment_top_image);

        ImageButton closeButton = findViewById(R.id.consent_fragment_close_button);

        titleText = findViewById(R.id.consent_fragment_title_text);
        descriptionText = findViewById(R.id.consent_fragment_description_text);

        confirmButton = findViewById(R.id.consent_fragment_bottom_confirm_button);
        yesButton = findViewById(R.id.consent_fragment_yes_button);
        moreButton = findViewById(R.id.consent_fragment_more_button);
        moreButton.setOnClickListener(this::onMoreClick);
        noButton = findViewById(R.id.consent_fragment_no_button);
        noButton.setOnClickListener(this::onNoClick);

        tabLayoutCard = findViewById(R.id.consent_fragment_tab_layout_card);
        tabSelectedCard = findViewById(R.id.consent_fragment_tab_selected_card);
        consentTabText = findViewById(R.id.consent_fragment_consent_tab_text);
        interestsTabText = findViewById(R.id.consent_fragment_interests_tab_text);

        // The tab indicator moves at once, and the page change is posted 10 ms later;
        // onPageSelected then sets the same gravity again.
        findViewById(R.id.consent_fragment_consent_tab_text).setOnClickListener(v -> {
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.LEFT);
            viewPager.postDelayed(() -> {
                viewPager.setCurrentItem(0);
            }, 10);
        });
        findViewById(R.id.consent_fragment_interests_tab_text).setOnClickListener(v -> {
            BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.RIGHT);
            viewPager.postDelayed(() -> {
                viewPager.setCurrentItem(1);
            }, 10);
        });

        viewPagerLayout = findViewById(R.id.consent_fragment_view_pager_layout);
        viewPager = findViewById(R.id.consent_fragment_view_pager);
        // With at most two pages, a limit of 2 keeps the page that is not shown alive, so its
        // answers are still there for saveConsents.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                SubConsentFragment fragment = new SubConsentFragment();

                Bundle bundle = new Bundle();

                // When both types exist, page 0 holds primary and page 1 holds interest, matching
                // the tab order. When only one type exists, its single page at position 0 gets
                // that type.
                if (hasInterestConsent && hasPrimaryConsent) {
                    if (position == 1) {
                        bundle.putString("consent_type", "interest");
                    } else {
                        bundle.putString("consent_type", "primary");
                    }
                } else if (hasPrimaryConsent) {
                    bundle.putString("consent_type", "primary");
                } else if (hasInterestConsent) {
                    bundle.putString("consent_type", "interest");
                }

                Bundle args = getArguments();
                // The same consent key is forwarded so the page can load the matching sub-consents
                // itself.
                String key = args == null ? null : args.getString("intent_belsatro_key");
                bundle.putString("intent_belsatro_key", key);

                fragment.setArguments(bundle);

                subConsentFragments.put(position, fragment);
                return fragment;
            }

            @Override
            public int getItemCount() {
                // Stays 0 until bindConsentData sets the flags and calls notifyDataSetChanged, so
                // no page is created before the data has loaded.
                int count = 0;
                if (hasPrimaryConsent) {
                    count += 1;
                }
                if (hasInterestConsent) {
                    count += 1;
                }

                return count;
            }
        };

        // Keeps the tab indicator in line with swipes, not just with tab clicks.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (position == 1) {
                    BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.RIGHT);
                } else {
                    BelsatroUtil.view(tabSelectedCard).setGravity(Gravity.LEFT);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);

        closeButton.setOnClickListener(v -> {
            saveConsents();
        });

        confirmButton.setOnClickListener(this::onConfirmClick);
        yesButton.setOnClickListener(this::onYesClick);

        // Shows the resource default texts until bindConsentData supplies overrides.
        updateButtonTexts();
    }

    @Override
    public boolean onUpClick() {
        saveConsents();
        return true;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        BelsatroRealmHelper.read(this::loadConsentData)
                .onResult(this::bindConsentData)
                .runTransactionAsync();
    }

    /**
     * Callback after saveConsent (Yes or No). It refreshes the user consent state and closes the
     * screen whether or not anything changed.
     */
    public final void onConsentUpdated(boolean hasChanges) {
        BelsatroSettings.consent().updateUserConsents();

        finish();
    }

    /**
     * Saves the parent consent as accepted, and for each sub-consent the page answer when there is
     * one, otherwise the stored answer, otherwise its default.
     */
    public final void saveConsents() {
        if (consentData == null) {
            finish();
            return;
        }

        HashMap<String, Boolean> editedConsent = new HashMap<>();

        // The child fragment manager also holds pages restored from saved state, which
        // createFragment never put into subConsentFragments. Both sources are merged, and the same
        // fragment may be read twice with identical values.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SubConsentFragment) {
                editedConsent.putAll(((SubConsentFragment) child).getSubConsentMap());
            }
        }

        for (Integer key : subConsentFragments.keySet()) {
            SubConsentFragment subConsentFragment = subConsentFragments.get(key);
            logDebug("subConsentFragment: %s: %s", key, subConsentFragment != null);

            if (subConsentFragment != null) {
                Map<String, Boolean> map = subConsentFragment.getSubConsentMap();
                editedConsent.putAll(map);
            }
        }

        BelsatroRealmHelper.transaction(realm -> {
            // The parent is saved as accepted with updateNestedConsents false, so the sub-consents
            // keep the values written in the loop below.
            BelsatroSettings.consent().saveConsentInTransaction(consentData, true, false, realm);

            for (BelsatroSubConsentData subConsentData : consentData.getSubConsents()) {
                boolean defaultValue = subConsentData.isDefaultSelected();

                String consentKey = subConsentData.getKey();

                // Edited values win, otherwise keep the previously saved consent
                if (editedConsent.containsKey(consentKey)) {
                    Boolean value = editedConsent.get(consentKey);
                    // A null entry in the map counts as declined.
                    defaultValue = Boolean.TRUE.equals(value);
                    logDebug("editedConsent[%s]: %s", consentKey, defaultValue);
                } else {
                    BelsatroUserConsentData consent = RealmQueryHelper.findFirstEqualTo(realm, BelsatroUserConsentData.class, "consentKey", consentKey);
                    if (consent != null) {
                        defaultValue = consent.isConsent();
                        logDebug("oldConsent[%s]: %s", consentKey, defaultValue);
                    }
                }


                BelsatroSettings.consent().saveConsentInTransaction(subConsentData, defaultValue, false, realm);
            }
        }).onAfterTransaction(this::onConsentUpdatedAfterSave)
                .runTransactionAsync();
    }

    /**
     * showExtraButtons is true once More has revealed the detail pages, or when styleButton hid
     * More. Then Confirm saves the detail answers and is labelled confirmText. Otherwise Confirm
     * behaves like Yes and shows yesText.
     */
    public final void updateButtonTexts() {
        boolean showExtraButtons = moreButton.getVisibility() != View.VISIBLE;

        noButton.setText(noText);
        yesButton.setText(yesText);
        moreButton.setText(moreText);
        if (showExtraButtons) {
            confirmButton.setText(confirmText);
        } else {
            confirmButton.setText(yesText);
        }

        consentTabText.setText(consentTabTitle);
        interestsTabText.setText(interestsTabTitle);
    }

    /**
     * All buttons are disabled first so that repeated taps cannot start several saves; the screen
     * finishes when the save completes.
     */
    public final void onYesClick(View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consentData == null) {
            finish();
            return;
        }

        saveConsent(true, true);
    }

    /**
     * Declines the parent and every sub-consent. updateNestedConsents is false here, unlike the
     * true passed for Yes.
     */
    public final void onNoClick(View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (consentData == null) {
            finish();
            return;
        }

        saveConsent(false, false);
    }

    /**
     * Reveals the detail pages and the separate Yes and No buttons; calling it again while More is
     * hidden only refreshes the texts.
     */
    public final void onMoreClick(View view) {
        if (moreButton.getVisibility() == View.VISIBLE) {
            moreButton.setVisibility(View.GONE);

            viewPagerLayout.setVisibility(View.VISIBLE);

            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }

        updateButtonTexts();
    }

    /**
     * This follows the same rule as updateButtonTexts. While More is still visible, Confirm means
     * accept-all. After More, it saves the per-item answers from the pages.
     */
    public final void onConfirmClick(View view) {
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        moreButton.setEnabled(false);
        confirmButton.setEnabled(false);

        if (moreButton.getVisibility() == View.VISIBLE) {
            onYesClick(view);
        } else {
            saveConsents();
        }
    }

    /**
     * The parent and each sub-consent get the same value. With a null consentData nothing is saved
     * and the screen is not closed here; the click handlers finish before calling this.
     */
    public final void saveConsent(boolean accepted, boolean updateNestedConsents) {
        if (consentData == null) {
            return;
        }

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroSettings.consent().saveConsentInTransaction(consentData, accepted, updateNestedConsents, realm);

            for (BelsatroSubConsentData subConsentData : consentData.getSubConsents()) {
                BelsatroSettings.consent().saveConsentInTransaction(subConsentData, accepted, updateNestedConsents, realm);
            }
        }).onAfterTransaction(this::onConsentUpdated)
                .runTransactionAsync();
    }

    /**
     * Completion callback for saveConsents, and it does the same as onConsentUpdated: refresh the
     * user consents, then finish.
     */
    public final void onConsentUpdatedAfterSave(boolean hasChanges) {
        BelsatroSettings.consent().updateUserConsents();

        finish();
    }

    /**
     * Runs inside the Realm read transaction. copyFromRealm returns an unmanaged copy that
     * bindConsentData can still use after the transaction has ended.
     */
    public final BelsatroConsentData loadConsentData(Realm realm) {
        Bundle args = getArguments();
        String key = args == null ? null : args.getString("intent_belsatro_key");

        BelsatroConsentData consentData = realm.where(BelsatroConsentData.class).equalTo("key", key).findFirst();
        return consentData != null ? realm.copyFromRealm(consentData) : null;
    }

    /**
     * Called with the loaded copy. A null result leaves the screen unfilled, and any later save
     * only finishes the screen.
     */
    public final void bindConsentData(BelsatroConsentData consentData) {
        this.consentData = consentData;

        if (consentData == null) {
            return;
        }

        // The flags are reset before counting so that a repeated bind cannot keep a type that is
        // no longer present.
        hasPrimaryConsent = false;
        hasInterestConsent = false;

        for (BelsatroSubConsentData subConsentData : consentData.getSubConsents()) {
            if ("primary".equals(subConsentData.getConsentType())) {
                hasPrimaryConsent = true;
            }

            if ("interest".equals(subConsentData.getConsentType())) {
                hasInterestConsent = true;
            }
        }

        // The tab bar appears only when both types exist; with a single type, the pager shows one
        // page without tabs.
        if (hasPrimaryConsent && hasInterestConsent) {
            tabLayoutCard.setVisibility(View.VISIBLE);
        } else {
            tabLayoutCard.setVisibility(View.GONE);
        }

        pagerAdapter.notifyDataSetChanged();

        String articleKey = this.consentData.getArticleKey();
        articleView.update(articleKey);
        articleView.setVisibility(CTextUtils.isEmpty(articleKey) ? View.GONE : View.VISIBLE);

        BelsatroUtil.text(titleText).html(this.consentData.getTitle()).makeLinksClickable();

        String description = this.consentData.getDescription();
        BelsatroUtil.text(descriptionText).html(description).makeLinksClickable().setVisibility(CTextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        BelsatroStyle style = this.consentData.getStyle();
        if (style != null) {
            BelsatroFontUtil fontUtil = BelsatroFontUtil.getInstance();
            String fontKey = style.getFontKey();

            fontUtil.setFont(titleText, fontKey);
            fontUtil.setFont(descriptionText, fontKey);

            // A text size of 0 or less keeps the layout's size. Positive values are in sp and are
            // converted to pixels.
            if (style.getTextSize() > 0) {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
                descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            }

            if (!CTextUtils.isEmpty(style.getGravity())) {
                Integer gravity = BelsatroUtil.view().getGravityFromStyle(style, null);

                // A gravity string that getGravityFromStyle cannot map falls back to centered
                // text.
                if (gravity == null) {
                    gravity = Gravity.CENTER;
                }

                BelsatroUtil.text(titleText).setGravity(gravity);
                BelsatroUtil.text(descriptionText).setGravity(gravity);
            }
        }

        if (this.consentData.getImage() != null) {
            this.consentData.getImage().getImageChooser()
                    .to(topImage);
        }

        // The local ConsentButton shadows the Button field, which is therefore reached through
        // this. Button text is replaced only by non-empty server text, and styleButton may hide
        // the button entirely.
        ConsentButton noButton = this.consentData.getNoButton();
        if (noButton != null) {
            String text = noButton.getText();
            this.noText = CTextUtils.isEmpty(text) ? this.noText : text;
            styleButton(this.noButton, noButton);
        }

        ConsentButton moreButton = this.consentData.getMoreButton();
        if (moreButton != null) {
            String text = moreButton.getText();
            this.moreText = CTextUtils.isEmpty(text) ? this.moreText : text;
            styleButton(this.moreButton, moreButton);
        }

        ConsentButton confirmButton = this.consentData.getConfirmButton();
        if (confirmButton != null) {
            String text = confirmButton.getText();
            this.confirmText = CTextUtils.isEmpty(text) ? this.confirmText : text;
            styleButton(this.confirmButton, confirmButton);
        }

        ConsentButton yesButton = this.consentData.getYesButton();
        if (yesButton != null) {
            String text = yesButton.getText();
            this.yesText = CTextUtils.isEmpty(text) ? this.yesText : text;
            styleButton(this.yesButton, yesButton);
        }

        // Tab titles are replaced only by non-empty values; otherwise the resource defaults stay.
        String primaryConsentTitle = this.consentData.getPrimaryConsentTitle();
        if (!CTextUtils.isEmpty(primaryConsentTitle)) {
            this.consentTabTitle = CTextUtils.isEmpty(primaryConsentTitle) ? this.consentTabTitle : primaryConsentTitle;
        }

        String legitimateInterestTitle = this.consentData.getLegitimateInterestTitle();
        if (!CTextUtils.isEmpty(legitimateInterestTitle)) {
            this.interestsTabTitle = CTextUtils.isEmpty(legitimateInterestTitle) ? this.interestsTabTitle : legitimateInterestTitle;
        }

        // Reapplies the texts, since the overrides above change only the fields and not the views.
        updateButtonTexts();
    }

    /**
     * A disabled ConsentButton hides the view; if that view is More, Confirm switches to saving
     * the page answers. The "hasSolidBG" tag marks filled buttons. Background: the style's bgColor
     * if set, else primary for filled buttons and black for the others. Filled buttons use the
     * style text color with a contrast color for the background as fallback; the others get black
     * text. With a null style, only visibility is touched.
     */
    public static void styleButton(Button button, ConsentButton consentButton) {
        boolean hasSolidBG = "hasSolidBG".equals(button.getTag());

        if (!consentButton.isEnabled()) {
            button.setVisibility(View.GONE);
            return;
        }

        BelsatroStyle style = consentButton.getStyle();
        if (style != null) {
            StyleUtilEngine su = BelsatroUtil.style().setStyle(style);

            int color;
            if (!CTextUtils.isEmpty(style.getBgColor())) {
                color = su.getBackgroundColor();
            } else if (hasSolidBG) {
                color = BelsatroSettings.getColor(R.color.belsatro_primary);
            } else {
                color = BelsatroSettings.getColor(R.color.belsatro_black);
            }

            button.setBackgroundTintList(ColorStateList.valueOf(color));
            if (hasSolidBG) {
                button.setTextColor(su.getTextColor(BelsatroUtil.color().getContrastColor(color)));
            } else {
                button.setTextColor(Color.BLACK);
            }
            BelsatroFontUtil.getInstance().setFont(button, style.getFontKey());
            if (style.getTextSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(style.getTextSize()));
            }
        }
    }
}
