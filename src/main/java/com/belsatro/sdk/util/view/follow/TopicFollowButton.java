package com.belsatro.sdk.util.view.follow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

/**
 * Follow / unfollow button of one push topic (an article's follow field).
 * <p>
 * It shows the action a tap does: not following (no stored TopicData, or one not following) it
 * shows the follow text and icon (default text "Follow"); following, the unfollow text and icon
 * (default "Unfollow"). A tap follows or unfollows the topic through BelsatroTopicManager and
 * shows the new state at once. Colours come from the follow data's style, then the field's: the
 * background colour (else the SDK's primary colour) and the text colour (else the colour that
 * contrasts with the background). Without follow data or a topic key the button is GONE.
 */
public class TopicFollowButton extends LinearLayout {

    private BelsatroImageView iconView;
    private TextView textView;
    @Nullable
    private BelsatroFollowData follow;
    private boolean following = false;

    public TopicFollowButton(Context context) {
        super(context);
        init();
    }

    public TopicFollowButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopicFollowButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = BelsatroUtil.view().dpToPx(12f);
        setPadding(padding, padding / 2, padding, padding / 2);
        int iconSize = BelsatroUtil.view().dpToPx(24f);
        iconView = new BelsatroImageView(getContext());
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = padding / 2;
        addView(iconView, iconParams);
        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the follow data's topic, styled by its style and then the field style.
     */
    public void update(@Nullable BelsatroFollowData follow, @Nullable BelsatroStyle fieldStyle) {
        this.follow = follow;
        final String topicKey = follow != null ? follow.getTopicKey() : null;
        if (CTextUtils.isEmpty(topicKey)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Set on each update: the article adapter clears its field's click listener before this.
        setOnClickListener(v -> toggle());
        setFocusable(true);

        StyleUtilEngine style = BelsatroUtil.style(follow.getStyle()).addParentStyle(0, fieldStyle);
        int background = style.getBackgroundColor(ContextCompat.getColor(getContext(), R.color.belsatro_primary));
        int contrast = BelsatroUtil.color().getContrastColor(background);
        textView.setTextColor(style.getTextColor(contrast));
        BelsatroUtil.text(textView).setFont(style.getFontKey(null));
        BelsatroUtil.view(this).setupRippleBackground(background, contrast);

        showState(false);
        BelsatroRealmHelper.read(realm -> {
            TopicData topic = TopicData.getTopic(realm, topicKey);
            return topic != null && Boolean.TRUE.equals(topic.isFollowing());
        }).onResult(stored -> {
            // A later update for another topic wins.
            if (this.follow != null && TextUtils.equals(topicKey, this.follow.getTopicKey())) {
                showState(Boolean.TRUE.equals(stored));
            }
        }).runTransactionAsync();
    }

    private void toggle() {
        if (follow == null || CTextUtils.isEmpty(follow.getTopicKey())) return;
        if (following) {
            BelsatroTopicManager.unfollowTopic(follow.getTopicKey());
        } else {
            BelsatroTopicManager.followTopic(follow.getTopicKey());
        }
        showState(!following);
    }

    private void showState(boolean following) {
        this.following = following;
        if (follow == null) return;
        String text = following ? follow.getUnfollowText() : follow.getFollowText();
        if (CTextUtils.isEmpty(text)) {
            text = BelsatroSettings.getString(following ? R.string.belsatro_topic_unfollow : R.string.belsatro_topic_follow);
        }
        textView.setText(text);
        BelsatroImageData icon = following ? follow.getUnfollowIcon() : follow.getFollowIcon();
        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            icon.getImageChooser().to(iconView);
        } else {
            iconView.setVisibility(GONE);
        }
        setSelected(following);
    }
}
