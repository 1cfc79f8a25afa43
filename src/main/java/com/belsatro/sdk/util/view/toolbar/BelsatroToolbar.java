package com.belsatro.sdk.util.view.toolbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;

/**
 * The screen's toolbar: title and subtitle, the navigation icon (the drawer toggle's arrow when a
 * drawer is set), one button at the end (BelsatroButtonConfig), and the colour of the view behind
 * the status bar.
 * <p>
 * Colours come from the toolbar data's style: the background is its bg colour (else the SDK's
 * primary colour); title, subtitle, icons and the end button use its text colour, else the
 * colour that contrasts with the background; the icons use its icon tint when given. The view
 * behind the status bar takes the background colour, until setStatusBarColor sets another.
 * <p>
 * Attached to an AppCompatActivity that has no action bar, the toolbar becomes its support action
 * bar, so the home/up button and the drawer toggle work through the activity.
 */
public class BelsatroToolbar extends Toolbar {

    @Nullable
    private ActionBarDrawerToggle drawerToggle;
    @Nullable
    private View statusBarBackground;
    @Nullable
    private BelsatroNavigationView rightButton;
    @Nullable
    private BelsatroButtonConfig rightButtonConfig;

    private int backgroundColor;
    private int contentColor;
    private int iconColor;

    public BelsatroToolbar(Context context) {
        super(context);
        init();
    }

    public BelsatroToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        applyColors(null);
    }

    /**
     * Applies the screen's toolbar data (its style's colours); null gives the default colours.
     */
    public void setupToolbar(@Nullable BelsatroToolbarData toolbarData) {
        applyColors(toolbarData != null ? toolbarData.getStyle() : null);
    }

    private void applyColors(@Nullable BelsatroStyle style) {
        int background = ContextCompat.getColor(getContext(), R.color.belsatro_primary);
        if (style != null && !CTextUtils.isEmpty(style.getBgColor())) {
            background = BelsatroUtil.color().hexToColor(style.getBgColor(), background);
        }
        int content = BelsatroUtil.color().getContrastColor(background);
        if (style != null && !CTextUtils.isEmpty(style.getTextColor())) {
            content = BelsatroUtil.color().hexToColor(style.getTextColor(), content);
        }
        int icons = content;
        if (style != null && !CTextUtils.isEmpty(style.getIconTint())) {
            icons = BelsatroUtil.color().hexToColor(style.getIconTint(), content);
        }
        contentColor = content;
        iconColor = icons;
        setBackgroundColor(background);
        setTitleTextColor(content);
        setSubtitleTextColor(content);
        tintNavigationIcon();
        tintRightButton();
    }

    /**
     * The toolbar's current background colour.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
        if (statusBarBackground != null) statusBarBackground.setBackgroundColor(color);
    }

    /**
     * The view drawn behind the status bar; it takes the toolbar's background colour.
     */
    public void setStatusBarBackground(@Nullable View statusBarBackground) {
        this.statusBarBackground = statusBarBackground;
        if (statusBarBackground != null) statusBarBackground.setBackgroundColor(backgroundColor);
    }

    /**
     * Colours the view behind the status bar (until the next toolbar data).
     */
    public void setStatusBarColor(int color) {
        if (statusBarBackground != null) statusBarBackground.setBackgroundColor(color);
    }

    /**
     * The drawer's toggle: its arrow becomes the navigation icon.
     */
    public void setDrawerToggle(@Nullable ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
        if (drawerToggle != null) setNavigationIcon(drawerToggle.getDrawerArrowDrawable());
    }

    @Nullable
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Shows the button at the end of the toolbar, replacing the one shown before; null removes it.
     * The button's text and icon take the toolbar's colours unless the config sets its own.
     */
    public void setRightButton(@Nullable BelsatroButtonConfig config) {
        rightButtonConfig = config;
        if (config == null) {
            if (rightButton != null) {
                removeView(rightButton);
                rightButton = null;
            }
            return;
        }
        if (rightButton == null) {
            rightButton = new BelsatroNavigationView(getContext());
            rightButton.setInToolbar(true);
            rightButton.setOrientation(LinearLayout.HORIZONTAL);
            addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }
        rightButton.setButtonConfig(config);
        tintRightButton();
    }

    private void tintRightButton() {
        if (rightButton == null || rightButtonConfig == null) return;
        // Colours the config sets are applied by the button itself; only missing ones are set.
        if (rightButtonConfig.getTextColor() == null) rightButton.setTextColor(contentColor);
        if (rightButtonConfig.getIconTint() == null) rightButton.setImageTint(iconColor);
    }

    private void tintNavigationIcon() {
        if (drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(iconColor);
            return;
        }
        Drawable icon = getNavigationIcon();
        if (icon != null) icon.mutate().setTint(iconColor);
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon) {
        super.setNavigationIcon(icon);
        tintNavigationIcon();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCompatActivity activity = findActivity(getContext());
        if (activity != null && activity.getSupportActionBar() == null) {
            activity.setSupportActionBar(this);
        }
    }

    @Nullable
    private static AppCompatActivity findActivity(Context context) {
        while (context != null) {
            if (context instanceof AppCompatActivity) return (AppCompatActivity) context;
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
