/*
 * Shared contest popup. It shows either a participant image with formatted title and description
 * text, or an article loaded by key, above a positive and a negative button. Chained setters only
 * store values; refreshContent turns them into views, and BelsatroContestConfirmPopupFragment and
 * BelsatroContestThanksPopupFragment call it after setStyle. Button clicks go to the overridable
 * onPositiveButtonClick and onNegativeButtonClick hooks, which do nothing here. When TalkBack was
 * on at layout time, focus moves to the content, and for articles to the first accessible item.
 */
package com.belsatro.sdk.activity.content.popup;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroButtonView;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroContentWildcardFormatter;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroContestPopupFragment extends BelsatroBasePopupFragment {

    public BelsatroParticipantData participant;
    public String articleKey;
    public BelsatroButtonData positiveButtonData;
    public BelsatroButtonData negativeButtonData;
    public String title;
    public String description;

    public BelsatroButtonView positiveButtonView;
    public BelsatroButtonView negativeButtonView;
    public ImageView participantImage;
    public ProgressBar articleProgressBar;
    public LinearLayout container;
    public LinearLayout contentHolder;
    public LinearLayout textHolder;
    public CardView cardView;

    public BelsatroResultListener<Boolean> positiveListener;
    public BelsatroResultListener<Boolean> negativeListener;
    public StyleUtilEngine styleEngine;

    /**
     * Read once in onLayoutCreated; later TalkBack changes are not seen by the code that uses this
     * field.
     */
    public boolean talkBackEnabled = false;

    /**
     * Once the article's list has laid out, this walks its children in order and focuses the first
     * one that either has focusable accessibility data or is a BelsatroTextView with none. Child i
     * is matched with adapter item i. By precedence the check reads (data non-null and focusable)
     * or showTalkBackFocus. Example: an image child with no accessibility data is skipped, and a
     * following text child with none is focused.
     */
    public static void focusAccessibleItem(BelsatroArticleView viewToPinFocus) {
        if (viewToPinFocus == null) return;
        viewToPinFocus.onRecycleGlobalLayoutListener(() -> {
            ViewGroup childRoot = viewToPinFocus.getRecyclerView();
            if (childRoot == null) return;

            for (int i = 0; i < childRoot.getChildCount(); i++) {
                View view = childRoot.getChildAt(i);

                BelsatroAccessibilityData accessibilityData = viewToPinFocus.getAdapterItem(i).getStyle().getAccessibility();

                boolean showTalkBackFocus = false;
                if (view instanceof BelsatroTextView && accessibilityData == null) {
                    showTalkBackFocus = true;
                }

                if (accessibilityData != null && accessibilityData.isFocusable() || showTalkBackFocus) {
                    view.requestFocus();
                    // The explicit event informs accessibility services of the new focus, and
                    // break keeps focus on a single item.
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        });
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_popup_fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width depends on the window, which changes on rotation, so the ninety percent width
        // is applied again.
        setPopupWidth(cardView);
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        participantImage = findViewById(R.id.belsatro_contest_popup_participant_image);
        container = findViewById(R.id.belsatro_contest_popup_container);
        contentHolder = findViewById(R.id.belsatro_contest_popup_content_holder);
        textHolder = findViewById(R.id.belsatro_contest_popup_text_holder);
        positiveButtonView = findViewById(R.id.belsatro_contest_popup_positive_button_container);
        negativeButtonView = findViewById(R.id.belsatro_contest_popup_negative_button_container);

        // Clicks go to the overridable hooks, so subclasses decide what each button does.
        positiveButtonView.setOnClickListener(this::onPositiveButtonClick);
        negativeButtonView.setOnClickListener(this::onNegativeButtonClick);

        articleProgressBar = findViewById(R.id.belsatro_contest_popup_article_progress_bar);

        cardView = findViewById(R.id.belsatro_contest_popup_card);
        this.talkBackEnabled = BelsatroUtil.accessibility(contentHolder).isTalkBackEnabled();
        setPopupWidth(cardView);
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // The only base behavior. Subclasses call super first, so focus lands on the content
        // holder before they fill it.
        if (this.talkBackEnabled) {
            contentHolder.requestFocus();
        }
    }

    public final void refreshContent() {
        // Text mode, used when there is no article key.
        if (CTextUtils.isEmpty(this.articleKey)) {
            if (this.participant != null && this.participantImage != null) {
                this.participant.getImage().getImageChooser().to(this.participantImage);
            }

            // Cleared first so repeated refreshes do not stack duplicate text views.
            textHolder.removeAllViews();
            if (!CTextUtils.isEmpty(this.title)) {
                String titleFormat = this.title;
                String r = titleFormat;
                // With a participant, the participant_title template in the text is filled with
                // the participant's title; without one the text is shown unchanged.
                if (this.participant != null) {
                    r = new BelsatroContentWildcardFormatter()
                            .addTemplate("participant_title", participant.getTitle())
                            .format(titleFormat);
                }
                AppCompatTextView descriptionView = createDescriptionView(textHolder, r);
                // Index 0 keeps the title above the description, which is appended after it.
                textHolder.addView(descriptionView, 0);
            }

            if (!CTextUtils.isEmpty(this.description)) {
                String descriptionFormat = this.description;
                String r = descriptionFormat;
                if (this.participant != null) {
                    r = new BelsatroContentWildcardFormatter()
                            .addTemplate("participant_title", participant.getTitle())
                            .format(descriptionFormat);
                }

                AppCompatTextView descriptionView = createDescriptionView(textHolder, r);
                textHolder.addView(descriptionView);
            }

            if (this.talkBackEnabled) {
                this.textHolder.requestFocus();
            }
        } else {
            // Article mode: the progress bar stays visible until the article view reports data.
            articleProgressBar.setVisibility(View.VISIBLE);
            final BelsatroArticleView articleView = new BelsatroArticleView(articleProgressBar.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            articleView.setLayoutParams(params);
            articleView.setThumbnails(false);
            articleView.setPadding(10, 10, 10, 10);
            articleView.update(this.articleKey);
            // Every existing child of contentHolder is replaced by the new article view.
            contentHolder.removeAllViews();
            contentHolder.addView(articleView, 0);
            articleView.setOnDataListener(chArticleData -> {
                articleProgressBar.setVisibility(View.GONE);

                if (this.talkBackEnabled) {
                    focusAccessibleItem(articleView);
                }
            });
        }
    }

    /**
     * Setters like this one only store values and return this for chaining; views change on the
     * next refreshContent.
     */
    public BelsatroContestPopupFragment setParticipant(BelsatroParticipantData newParticipant) {
        this.participant = newParticipant;
        return this;
    }

    public BelsatroContestPopupFragment setArticleKey(String contentKey) {
        this.articleKey = contentKey;
        return this;
    }

    public BelsatroContestPopupFragment setPositiveButton(BelsatroButtonData buttonData) {
        this.positiveButtonData = buttonData;
        return this;
    }

    /**
     * No-op hook; subclasses override it to act on clicks.
     */
    public void onPositiveButtonClick(View v) {
    }

    public BelsatroContestPopupFragment setNegativeButton(BelsatroButtonData buttonData) {
        this.negativeButtonData = buttonData;
        return this;
    }

    public void onNegativeButtonClick(View v) {
    }

    public BelsatroContestPopupFragment setTitle(String titleText) {
        this.title = titleText;
        return this;
    }

    public BelsatroContestPopupFragment setDescription(String descriptionText) {
        this.description = descriptionText;
        return this;
    }

    public BelsatroContestPopupFragment onPositiveButtonClickListener(BelsatroResultListener<Boolean> listener) {
        this.positiveListener = listener;
        return this;
    }

    public BelsatroContestPopupFragment onNegativeButtonClickListener(BelsatroResultListener<Boolean> listener) {
        this.negativeListener = listener;
        return this;
    }

    /**
     * Unlike the other setters this touches a view at once, so onLayoutCreated must have run. It
     * also sets styleEngine, which createDescriptionView reads. White is passed in as the default
     * background.
     */
    public BelsatroContestPopupFragment setStyle(BelsatroStyle style) {
        this.styleEngine = BelsatroUtil.style(style);
        container.setBackgroundColor(this.styleEngine.getBackgroundColor(Color.WHITE));

        BelsatroAccessibilityData accessibilityData = this.styleEngine.getAccessibility();
        BelsatroUtil.accessibility(container).setAccessibilityData(accessibilityData);
        return this;
    }

    /**
     * Builds a centered text view from an HTML string, using the style's color, size and font,
     * with black, 20 sp and the app's normal font key passed as defaults. The size is converted
     * from sp to pixels. holder only supplies the Context, and the caller adds the view.
     */
    public final AppCompatTextView createDescriptionView(View holder, String html) {
        AppCompatTextView descriptionView = new AppCompatTextView(holder.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionView.setLayoutParams(params);
        BelsatroUtil.text(descriptionView)
                .html(html)
                .setTextColor(this.styleEngine.getTextColor(Color.BLACK))
                .setTextSizePx(BelsatroUtil.text().spToPx(this.styleEngine.getTextSize(20)))
                .setFont(this.styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
                .setGravity(Gravity.CENTER)
                .setPadding(16);
        return descriptionView;
    }

}
