/*
 * A clickable view that shows the signed-in user's picture and name, or a sign-in prompt, and
 * opens the profile screen when tapped. init inflates the layout, registers profileListener for
 * user updates and loads the current profile, so both paths end in showProfile. The name falls
 * back to the default profile label when it is empty or when the app's profile settings turn names
 * off; loadNameSetting reads that setting from Realm asynchronously. The text colour comes from
 * the style given through setParentStyle, and the listener is removed in setOnDestroy.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class BelsatroUserLoginAndProfileView extends BelsatroLifecycleFrameLayout {
    public BelsatroModifiableImageView imageView;
    public TextView nameText;
    public BelsatroStyle style;

    /**
     * Kept in a field so the same instance can be removed later, since a new method reference
     * would not equal the registered one.
     */
    public final BelsatroResultListener<BelsatroMyProfile> profileListener = this::showProfile;

    /**
     * It starts true, so a full name is shown until the setting has been read.
     */
    public boolean nameEnabled = true; //updated once the app's profile settings are loaded.

    public BelsatroUserLoginAndProfileView(Context context) {
        super(context);
        init();
    }

    public BelsatroUserLoginAndProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroUserLoginAndProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void openProfile(View view) {
        new OnBelsatroContentClick()
                .setInternalUrl("belsatro://studio/profile")
                .openContent();
    }

    public final void loadProfile() {
        // Returns early if init has not yet found the views.
        if (nameText == null || imageView == null) {
            return;
        }
        BelsatroSDK.getMyProfile()
                .onData(this::showProfile)
                .load();
    }

    public final void applyStyle() {
        if (style == null) return;

        String textColor = style.getTextColor();
        String bgColor = style.getBgColor();
        String primaryColor = style.getPrimaryColor();

        int contrastColor;
        // Priority is text colour, then primary colour, then the contrast of the background, then
        // black; for example, with only a background colour the name gets the contrast colour of
        // that background.
        if (CTextUtils.isEmpty(textColor)) {
            if (!CTextUtils.isEmpty(primaryColor)) {
                contrastColor = BelsatroUtil.color().hexToColor(primaryColor);
            } else if (!CTextUtils.isEmpty(bgColor)) {
                contrastColor = BelsatroUtil.color().getContrastColor(BelsatroUtil.color().hexToColor(bgColor));
            } else {
                contrastColor = Color.BLACK;
            }
        } else {
            contrastColor = BelsatroUtil.color().hexToColor(textColor);
        }

        BelsatroUtil.text(nameText)
                .textColor(contrastColor);
    }

    public final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_user_login_profile_view, this, true);
        imageView = findViewById(R.id.belsatro_user_view_image);
        imageView.setImageModifiers(1);
        nameText = findViewById(R.id.belsatro_user_view_text);
        setBackgroundResource(R.drawable.transparent_button_black);
        setClickable(true);
        setOnClickListener(this::openProfile);

        BelsatroSettings.user().onUserUpdate(profileListener);
        loadProfile();
    }

    @Override
    public void setOnDestroy(Runnable onPause) {
        // The listener is removed before the superclass call so no user update reaches this view
        // after it is destroyed.
        BelsatroSettings.user().removeOnUserUpdateListener(profileListener);
        super.setOnDestroy(onPause);
    }

    public void setParentStyle(BelsatroStyle style) {
        this.style = style;
        applyStyle();
    }

    public final void showProfile(BelsatroMyProfile profile) {
        // A null or anonymous profile shows the sign-in text and grey icon, and the style is not
        // reapplied in that branch.
        if (profile == null || profile.isAnonymous()) {
            nameText.setText(BelsatroSettings.getString(R.string.belsatro_sign_in));
            imageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
        } else {
            profile.getImageChooser()
                    .setDefaultResource(R.drawable.belsatro_ic_profile_grey)
                    .to(imageView);
            String fullName = profile.getFullName();
            String defaultName = BelsatroSettings.getString(R.string.belsatro_profile);
            // For example, names enabled with an empty full name still gives the default label.
            String name = (!nameEnabled || CTextUtils.isEmpty(fullName)) ? defaultName : fullName;
            nameText.setText(name);
            applyStyle();
            // Runs after the text is set so that a disabled setting can overwrite the name; an
            // enabled setting does not bring back a name that was already replaced.
            loadNameSetting();
        }
    }

    public final void loadNameSetting() {
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroAppData appData = BelsatroAppData.getAppData(realm, BelsatroSettings.getString(R.string.belsatro_app_key));
            if (appData != null && appData.getStudioAppProfile() != null) {
                nameEnabled = appData.getStudioAppProfile().isNameEnabled();
                // The text change is posted to the UI thread because the transaction runs
                // asynchronously.
                BelsatroWorkService.runOnUiThread(() -> {
                    if (!nameEnabled) {
                        nameText.setText(BelsatroSettings.getString(R.string.belsatro_profile));
                    }
                });
            }
        }).runTransactionAsync();
    }
}
