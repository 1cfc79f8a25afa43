/*
 * Renders one navigation button (an icon above or beside a text label) and decides what happens
 * when it is tapped. setButtonConfig and setParentStyle trigger a full updateContent, which syncs
 * selection with the hosting screen, loads the normal and alternate images, runs stylize and sets
 * the label. setSelected goes through internalSetSelected, which sets hasChanged so that
 * updateContent(false) proceeds; setupIconTint later consumes and clears that flag. A tap runs
 * onRootClick, which re-announces an already selected item, asks an enclosing
 * BelsatroNavigationLayout to select this view, or calls navigate to resolve the configured link
 * into a frame or screen.
 */
package com.belsatro.sdk.util.view.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.HexColors;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import org.json.JSONObject;

public class BelsatroNavigationView extends FrameLayout {

    private static final String TAG = "BelsatroNavigationView";

    private static final int HORIZONTAL_TEXT_SIZE = 16;
    private static final int VERTICAL_TEXT_SIZE = 10;

    /**
     * Inner container from the inflated layout; the view's orientation lives here, and
     * getOrientation reads it back.
     */
    LinearLayout linearLayout;
    /**
     * Style of the enclosing container; stylize applies it before the button's own style, so the
     * button style wins wherever it sets a value.
     */
    private BelsatroStyle parentStyle;

    /**
     * Kept here rather than registered on the view, because setOnClickListener is overridden;
     * onRootClick calls it first on every tap.
     */
    private View.OnClickListener onClickListener;

    private BelsatroImageView imageView;
    private TextView textView;

    /**
     * Receives navigation aimed at a target frame; when it is null, navigate logs a warning and
     * opens the screen from the nav data instead.
     */
    private OnNavigationDataListener onNavigationDataListener;

    /**
     * When the link is not a screen type and the nav data names neither a frame nor a screen, true
     * makes navigate target frame "main" instead of the fallback screen key.
     */
    private boolean defaultToMainFrame = false;
    /**
     * Set only when the selected state actually flips; it lets updateContent(false) run and is
     * handed once to the icon tint change before being cleared.
     */
    private boolean hasChanged = false;

    private boolean isDebug = true;
    /**
     * Together with the config's hide-text flag, this hides the label while the button sits in a
     * toolbar.
     */
    private boolean isInToolbar = false;

    /**
     * Chooses an animated switch between the selected and unselected text sizes in stylize.
     */
    private boolean textHeightIncreaseOnSelect = false;

    private BelsatroButtonConfig config;

    /**
     * Both stay -1 until set and are passed to the accessibility position data only when the
     * button style carries accessibility info.
     */
    private int collectionTotal = -1;
    private int collectionIndex = -1;

    public BelsatroNavigationView(Context context) {
        super(context);
        init(null, 0);
    }

    public BelsatroNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BelsatroNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Only acts when the context is a BelsatroScreenActivity; any other context makes this a
     * no-op.
     */
    private void closeDrawer() {
        Context context = getContext();
        if (context instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) context).closeDrawer();
        }
    }

    private void createTestNotification() {
    }

    /**
     * Walks up the parent chain recursively and returns the nearest BelsatroNavigationLayout
     * ancestor, or null on reaching a parent that is not a View or the top of the hierarchy.
     */
    private BelsatroNavigationLayout getParentNavigationLayout(View view) {
        if (view == null) {
            return null;
        }

        ViewParent viewParent = view.getParent();
        if (viewParent == null) {
            return null;
        }

        if (viewParent instanceof BelsatroNavigationLayout) {
            return (BelsatroNavigationLayout) viewParent;
        }

        if (viewParent instanceof View) {
            return getParentNavigationLayout((View) viewParent);
        }
        return null;
    }

    private String getTestInternalUrl(String key) {
        return null;
    }

    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the layout's children children of this FrameLayout, so the
        // findViewById calls below can resolve them.
        layoutInflater.inflate(R.layout.belsatro_navigation_view, this, true);

        linearLayout = findViewById(R.id.belsatro_navigation_view_linear_layout);
        linearLayout.setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        setMinimumHeight(BelsatroUtil.view().dpToPx(16f));

        // Goes to the superclass because the overridden setOnClickListener only stores the
        // listener; this keeps onRootClick as the real handler.
        super.setOnClickListener(this::onRootClick);
        // Lets children draw beyond this view's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);

        imageView = findViewById(R.id.belsatro_navigation_view_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        textView = findViewById(R.id.belsatro_navigation_view_text);

        // Setup style
        setOrientation(getOrientation());
        // Returns at once during construction because config is still null; content is built later
        // by setButtonConfig or setParentStyle.
        updateContent(true);
    }

    private boolean onDebugClick(View v) {
        return false;
    }

    /**
     * Navigation happens only on a real change into the selected state; for example,
     * setSelected(true) on an unselected view sets hasChanged and navigates, while a second
     * setSelected(true) sets doNavigation to false and only restyles.
     */
    private void internalSetSelected(boolean selected, boolean doNavigation) {
        if (isSelected() != selected) {
            hasChanged = true;
            doNavigation = doNavigation && selected;
        } else {
            doNavigation = false;
        }

        // The state must be stored before updateContent, since updateContent and stylize read
        // isSelected to pick images, colors and sizes.
        super.setSelected(selected);
        updateContent(false);
        if (doNavigation) {
            navigate();
        }
    }

    /**
     * Compares the key case-insensitively with the hosting activity's screen key; an empty key or
     * a context of any other type gives false.
     */
    private boolean isCurrentScreen(String screenKey) {
        // Already the active screen
        Context context = getContext();
        if (!CTextUtils.isEmpty(screenKey)) {
            if (context instanceof BelsatroScreenActivity) {
                return screenKey.equalsIgnoreCase(((BelsatroScreenActivity) getContext()).getScreenKey());
            }
        }
        return false;
    }

    private void enableDebug() {
        isDebug = true;
    }

    /**
     * Resolves the config's nav data into an action. An undefined link only closes the drawer, and
     * a browser link opens through the nav data and deselects. Otherwise a frame id takes
     * precedence over a screen key. For screen and altscreen links the target is also stored as
     * the starting screen and the current activity is finished.
     */
    private void navigate() {
        if (config == null) {
            return;
        }

        BelsatroNavigationData navData = config.getNavData();
        if (navData == null) {
            return;
        }

        String frameId = navData.getTargetFrameId();
        String screenKey = navData.getScreenKey();

        LinkEngine link = BelsatroUtil.link(navData.getInternalUrl());
        if (link.isNavigationUndefined()) {
            closeDrawer();
            return;
        }
        String screenType = link.getType();

        if ("browser".equals(screenType)) {
            navData.navigateToScreen();
            setSelected(false);
            return;
        }

        boolean appendScreenskey = "screen".equals(screenType) || "altscreen".equals(screenType);

        // Fallbacks apply only when the nav data names neither frame nor screen. Example: a link
        // of type "screen" with key "news" sets screenKey to "news"; if the activity already shows
        // "news", only the drawer closes.
        if (CTextUtils.isEmpty(frameId) && CTextUtils.isEmpty(screenKey)) {
            if (appendScreenskey) {
                screenKey = link.getKey();

                // Already the active screen, there is no point to reload
                if (isCurrentScreen(screenKey)) {
                    closeDrawer();
                    return;
                }
            } else if (defaultToMainFrame) {
                frameId = "main";
            } else {
                screenKey = BelsatroSettings.config().getFallbackScreenKey();
            }
        }

        // Target frame or screen
        if (!CTextUtils.isEmpty(frameId)) {
            if (onNavigationDataListener != null) {
                onNavigationDataListener.onNavigationClick(frameId, navData);
            } else {
                QLog.w(TAG, "Unable to open target frame, opening default screen instead");
                navData.navigateToScreen();
            }
        } else if (!CTextUtils.isEmpty(screenKey)) {
            navData.navigateToScreen();
            setSelected(false);
        }

        // Store this screen as the starting screen and close the current one
        if (appendScreenskey) {
            // This runs for screen types even when a frame listener handled the click, so the
            // stored starting screen and the finished activity do not depend on which branch above
            // ran.
            setAppDefaultNavigation();

            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * The external listener runs first, then the config listener, and only then the selection
     * logic, so both listeners also fire for taps on an already selected item.
     */
    private void onRootClick(View v) {
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }

        if (config != null && config.getOnClickListener() != null) {
            config.getOnClickListener().onClick(v);
        }

        // Check if already selected
        if (isSelected()) {
            // Notify that the already selected item was clicked again
            Message message = Message.obtain();
            // Event code 52 is dispatched with the link's key, or null when there is no nav data,
            // and the method returns without navigating.
            message.what = 52;
            String key = config.getNavData() != null ? BelsatroUtil.link(config.getNavData().getInternalUrl()).getKey() : null;
            message.obj = key;
            BelsatroEventService.getInstance().dispatchEvent(message);
            return;
        }

        // Set as selected or navigate away from this view
        BelsatroNavigationLayout parentNavigationLayout = getParentNavigationLayout(v);
        BelsatroNavigationData navData = config.getNavData();
        String screenKey = navData != null ? navData.getScreenKey() : null;

        // The goal is not navigating to another view
        if (parentNavigationLayout != null && CTextUtils.isEmpty(screenKey)) {
            parentNavigationLayout.setSelectedView(this);
        } else {
            navigate();
        }
    }

    private void openTestNavigation() {
    }

    private void openTestPopup() {
    }

    /**
     * Stores the starting target from the link: "app" stores an alternate starting app, while
     * "screen" and "altscreen" store an alternate starting screen. A null or other type stores
     * nothing.
     */
    private void setAppDefaultNavigation() {
        if (config == null || config.getNavData() == null) {
            return;
        }

        LinkEngine link = BelsatroUtil.link(config.getNavData().getInternalUrl());
        String screenType = link.getType();
        String screenKey = link.getKey();

        if (screenType == null) {
            return;
        }

        switch (screenType) {
            case "app":
                BelsatroSettings.start().setAltStartingApp(screenKey);
                return;
            case "altscreen":
            case "screen":
                BelsatroSettings.start().setAltStartingScreen(screenKey);
                break;
            default:
                break;
        }
    }

    private void setTextSize(int size) {
        // Uses dp, not sp, so label sizes do not follow the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * The cast requires LinearLayout params, which holds for direct children of linearLayout;
     * setting the params again makes the layout pick up the new weight.
     */
    private static void setWeight(View view, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    private void setupIconTint(Integer normalTint, Integer selectedNormal, Integer selectedContrast) {

        // Store this change temporary
        boolean hasChanged = this.hasChanged;
        if (this.hasChanged) {
            this.hasChanged = false;
        }

        Integer icontColor = normalTint;
        Integer selectedColor = normalTint;
        // With no explicit tint, the two style colors swap by state. Example: primary red and
        // secondary white give icon white with red as the selected color when selected, and icon
        // red with white as the selected color when unselected.
        if (normalTint == null && (selectedNormal != null || selectedContrast != null)) {
            if (isSelected()) {
                icontColor = selectedContrast;
                selectedColor = selectedNormal;
            } else {
                selectedColor = selectedContrast;
                icontColor = selectedNormal;
            }
        }

        // No color at all removes any previous filter instead of leaving an old tint in place.
        if (icontColor == null) {
            imageView.setColorFilter(null);
            return;
        }

        boolean hasAlpha = false;
        if (config != null) {
            BelsatroImageData combo = config.getImage();
            if (combo != null && combo.hasAlpha()) {
                hasAlpha = true;
            }
        }

        // Tinting is applied only to image data that reports alpha or to a resource image; any
        // other image has its filter cleared.
        if (!hasAlpha && (config == null || config.getImageRes() == null)) {
            // Nothing to do since the image can't hold alpha values
            imageView.setColorFilter(null);
            return;
        }

        BelsatroUtil.image(imageView).changeIconTint(hasChanged, icontColor, selectedColor);
    }

    /**
     * An explicit color wins regardless of state; otherwise the third argument applies when
     * selected and the second when unselected. From stylize that means secondary when selected and
     * primary otherwise.
     */
    private void setupTextColor(Integer normalTextColor, int unselectedColor, int selectedColor) {
        int color;
        if (normalTextColor != null) {
            color = normalTextColor;
        } else if (isSelected()) {
            color = selectedColor;
        } else {
            color = unselectedColor;
        }

        textView.setTextColor(color);
    }

    /**
     * With a selected size, the text animates to the size for the current state; for example, a
     * selected size of 14 and an unselected size of 10 animate to 14 while selected. Without one,
     * the unselected size is set directly.
     */
    private void setupTextSize(Integer selectedSize, Integer unselectedSize) {
        int textSize = 0;
        if (selectedSize != null) {
            textSize = isSelected() ? selectedSize : unselectedSize;
        }

        // Animate if possible
        if (selectedSize != null) {
            BelsatroUtil.text(textView).animateTextSizeChangeDp(textSize);
        } else {
            setTextSize(unselectedSize);
        }
    }

    /**
     * Merges colors, font, sizes, padding and margin in three layers: the config values, then the
     * parent style, then the button style. Each applies only where its value is non-empty. Colors
     * are parsed from hex strings with HexColors.
     */
    private void stylize() {
        Integer iconTint = null;

        Integer textColor = null;
        Integer styleTextColor = null;

        Integer primaryColor = null;
        Integer secondaryColor = null;

        Integer backgroundColor = null;

        String fontKey = null;
        Integer textSize = null;
        Integer selectedTextSize = null;
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;

        if (config != null) {
            iconTint = config.getIconTint();
            textColor = config.getTextColor();
        }

        if (parentStyle != null) {
            String cTextColor = parentStyle.getTextColor();
            String cIconTint = parentStyle.getIconTint();

            String cPrimaryColor = parentStyle.getPrimaryColor();
            String cSecondaryColor = parentStyle.getSecondaryColor();

            fontKey = parentStyle.getFontKey();

            if (!CTextUtils.isEmpty(cTextColor)) {
                // A parent text color replaces the config text color and also becomes the
                // selected-state color.
                styleTextColor = textColor = HexColors.parseHexColor(cTextColor);
            }

            if (!CTextUtils.isEmpty(cIconTint)) {
                iconTint = HexColors.parseHexColor(cIconTint);
            }

            if (!CTextUtils.isEmpty(cPrimaryColor)) {
                primaryColor = HexColors.parseHexColor(cPrimaryColor);
            }

            if (!CTextUtils.isEmpty(cSecondaryColor)) {
                secondaryColor = HexColors.parseHexColor(cSecondaryColor);
            }

            textSize = parentStyle.getTextSize();
        }

        if (config != null) {
            BelsatroStyle buttonStyle = config.getStyle();
            if (buttonStyle != null) {
                String cTextColor = buttonStyle.getTextColor();
                String cIconTint = buttonStyle.getIconTint();
                String cBgColor = buttonStyle.getBgColor();

                String cPrimaryColor = buttonStyle.getPrimaryColor();
                String cSecondaryColor = buttonStyle.getSecondaryColor();

                String cFontKey = buttonStyle.getFontKey();

                if (!CTextUtils.isEmpty(cTextColor)) {
                    // The button's text color always sets the selected-state color but fills the
                    // unselected color only when neither the config nor the parent style gave one.
                    styleTextColor = HexColors.parseHexColor(cTextColor);
                    if (textColor == null) {
                        textColor = styleTextColor;
                    }
                }

                if (!CTextUtils.isEmpty(cIconTint)) {
                    iconTint = HexColors.parseHexColor(cIconTint);
                }

                if (!CTextUtils.isEmpty(cBgColor)) {
                    backgroundColor = HexColors.parseHexColor(cBgColor);
                }

                if (!CTextUtils.isEmpty(cPrimaryColor)) {
                    primaryColor = HexColors.parseHexColor(cPrimaryColor);
                }

                if (!CTextUtils.isEmpty(cSecondaryColor)) {
                    secondaryColor = HexColors.parseHexColor(cSecondaryColor);
                }

                // Text size used in selected state, only if provided
                if (buttonStyle.getTextSize() > 5) {
                    selectedTextSize = buttonStyle.getTextSize();
                }

                // Use button font if not empty
                if (!CTextUtils.isEmpty(cFontKey)) {
                    fontKey = cFontKey;
                }

                padding = buttonStyle.getPadding();
                margin = buttonStyle.getMargin();

                if (buttonStyle.getAccessibility() != null) {
                    BelsatroUtil.accessibility(this).setCollectionPositionData(collectionIndex, collectionTotal)
                            .setAccessibilityData(buttonStyle.getAccessibility());
                }
            }
        }

        // Set icon color
        setupIconTint(iconTint, primaryColor, secondaryColor);

        // Default text colors
        if (primaryColor == null) {
            primaryColor = Color.BLACK;
        }

        if (secondaryColor == null) {
            secondaryColor = Color.BLACK;
        }

        // Set font
        if (CTextUtils.isEmpty(fontKey)) {
            // Without a font key, the selected state is shown in bold.
            textView.setTypeface(isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        } else {
            BelsatroUtil.text(textView).setFont(fontKey);
        }

        // Apply the config background color
        setupBackgroundColor(Color.TRANSPARENT, backgroundColor);

        // Set text color
        setupTextColor(isSelected() ? styleTextColor : textColor, primaryColor, secondaryColor);

        // A missing parent size or one under 6 falls back to 10 for vertical and 16 for
        // horizontal.
        if (textSize == null || textSize < 6) {
            textSize = getOrientation() == LinearLayout.VERTICAL ? VERTICAL_TEXT_SIZE : HORIZONTAL_TEXT_SIZE;
        }

        // Without animation, a selected size is applied in both states; with neither, the size set
        // by setOrientation stays.
        if (textHeightIncreaseOnSelect) {
            setupTextSize(selectedTextSize, textSize);
        } else if (selectedTextSize != null) {
            setTextSize(selectedTextSize);
        }

        if (padding != null) {
            BelsatroUtil.view(this).applyPadding(padding);
        }

        if (margin != null) {
            BelsatroUtil.view(this).applyMargin(margin);
        }
    }

    /**
     * Keeps selection in step with the hosting activity for horizontal buttons whose link is of
     * type "screen" (not "altscreen"), without triggering navigation.
     */
    private void updateAppDefaultNavigation() {
        // Do not update if container is vertically oriented or is not available
        if (config == null || getOrientation() == LinearLayout.VERTICAL) {
            return;
        }

        BelsatroNavigationData navData = config.getNavData();
        if (navData == null) {
            return;
        }

        LinkEngine link = BelsatroUtil.link(navData.getInternalUrl());
        String screenType = link.getType();
        if (CTextUtils.isEmpty(screenType)) {
            return;
        }

        String appOrScreenKey = link.getKey();
        if ("screen".equals(screenType)) {
            boolean shouldBeSelected = isCurrentScreen(appOrScreenKey);
            if (shouldBeSelected != isSelected()) {
                // This re-enters updateContent; with hasChanged now set, the inner call runs a
                // full update before the outer one continues.
                internalSetSelected(shouldBeSelected, false);
            }
        }
    }

    /**
     * With saveAllChanges false, the update runs only after a selection change; true forces it, as
     * from setButtonConfig and setParentStyle.
     */
    private void updateContent(boolean saveAllChanges) {
        if (config == null) {
            return;
        }

        if (!saveAllChanges && !hasChanged) {
            return;
        }

        updateAppDefaultNavigation();

        String text = config.getText();
        Integer resourceImage = config.getImageRes();
        ImageIdentifierInterface combo = config.getImage();

        if (isInToolbar && config.isHideTextInToolbar()) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(CTextUtils.isEmpty(text) ? GONE : VISIBLE);
        }

        boolean crossFade = true;
        int crossFadeDuration = 400;

        BelsatroNavigationData navData = config.getNavData();
        if (navData != null) {
            JSONObject customDataJson = navData.getCustomData();
            if (customDataJson != null) {
                // Missing custom data or keys keep a cross-fade of 400 ms.
                crossFade = customDataJson.optBoolean("cross_fade", true);
                crossFadeDuration = customDataJson.optInt("cross_fade_duration", 400);
            }
        }

        // Show selected
        ImageIdentifierInterface altCombo = config.getAltImage();

        // Start loading both resources
        BelsatroImageService imageService = BelsatroImageService.getInstance();
        // Both images start loading in the background so a later state switch can show the other
        // one.
        if (combo != null) {
            imageService.loadImageInThread(combo.getImageChooser());
        }

        if (altCombo != null) {
            imageService.loadImageInThread(altCombo.getImageChooser());
        }

        // Start using the correct resource
        if (isSelected() && altCombo != null) {
            altCombo.getImageChooser()
                    .useDefaultResource(false)
                    .setBlur(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(crossFadeDuration)
                    .to(imageView);
        } else if (combo != null) {
            combo.getImageChooser()
                    .useDefaultResource(false)
                    .setBlur(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(crossFadeDuration)
                    .to(imageView);
        }

        // A resource image is used only when no image data is configured.
        if (combo == null && resourceImage != null) {
            imageView.setImageResource(resourceImage);
        }

        imageView.setVisibility(combo != null || resourceImage != null ? View.VISIBLE : View.GONE);

        stylize();
        setText(text);
    }

    public int getOrientation() {
        return linearLayout.getOrientation();
    }

    /**
     * Flips between LTR and RTL, then reapplies the orientation so the label's left or right
     * gravity follows the new direction.
     */
    public void reverseLayout() {
        int direction = getLayoutDirection();
        setLayoutDirection(direction == LAYOUT_DIRECTION_LTR ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setOrientation(getOrientation());
    }

    public void setButtonConfig(BelsatroButtonConfig config) {
        this.config = config;
        // Forces a full update, since hasChanged may be false.
        updateContent(true);
    }

    /**
     * Collection index and total take effect at the next stylize, and only through the
     * accessibility data.
     */
    public void setCollectionIndex(int collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

    public void setCollectionTotal(int collectionTotal) {
        this.collectionTotal = collectionTotal;
    }

    public void setDefaultToMainFrameIfNoScreenOrFrame(boolean defaultToMainFrame) {
        this.defaultToMainFrame = defaultToMainFrame;
    }

    /**
     * Bypasses the config; the next full updateContent resets the image visibility from the config
     * and may reload its image.
     */
    public void setImage(BelsatroImageData combo) {
        imageView.setVisibility(combo == null ? GONE : VISIBLE);
        if (combo != null) {
            combo.getImageChooser().setBlur(false).to(imageView);
        }
    }

    public void setImage(int resourceId) {
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(resourceId);
    }

    public void setImageTint(Integer color) {
        // Passing one color three times makes the tint non-null, so the state-based swap in
        // setupIconTint never applies.
        setupIconTint(color, color, color);
    }

    public void setInToolbar(boolean isInToolbar) {
        this.isInToolbar = isInToolbar;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Only stores the listener; the view's real click handler stays onRootClick, which calls
        // this one first.
        onClickListener = listener;
    }

    public void setOnNavigationClickListener(OnNavigationDataListener listener) {
        onNavigationDataListener = listener;
    }

    /**
     * Lays out image and text for the orientation and resets the text size to that orientation's
     * default, which stylize may later override.
     */
    public void setOrientation(int orientation) {
        linearLayout.setOrientation(orientation);
        // During init this is called before the image and text views are found; at that point only
        // the orientation is stored.
        if (textView == null || imageView == null) {
            // Skip until fully initialized
            return;
        }

        linearLayout.setGravity(orientation == LinearLayout.VERTICAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);

        int direction = getLayoutDirection();
        Resources res = getResources();
        setTextSize(orientation == LinearLayout.VERTICAL ? VERTICAL_TEXT_SIZE : HORIZONTAL_TEXT_SIZE);

        // Set linear layout specific values
        LinearLayout.MarginLayoutParams ownImageLayoutParams = (LinearLayout.MarginLayoutParams) imageView.getLayoutParams();
        LinearLayout.MarginLayoutParams ownTextLayoutParams = (LinearLayout.MarginLayoutParams) textView.getLayoutParams();

        // Horizontal: a 36 dp square icon, and the label takes the remaining width through weight
        // 1. The label's margins are margin_normal on each side when the image is the first child,
        // otherwise half of it.
        if (orientation == LinearLayout.HORIZONTAL) {
            int margin = res.getDimensionPixelSize(R.dimen.margin_normal);
            int innerMargin = res.getDimensionPixelSize(R.dimen.margin_normal);

            // Text alignment
            if (direction == LAYOUT_DIRECTION_LTR) {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Image bounds
            ownImageLayoutParams.height = BelsatroUtil.view().dpToPx(36f);
            ownImageLayoutParams.width = BelsatroUtil.view().dpToPx(36f);

            View child = linearLayout.getChildAt(0);

            if (child.equals(imageView)) {
                ownTextLayoutParams.leftMargin = ownTextLayoutParams.rightMargin = innerMargin;
            } else {
                ownTextLayoutParams.leftMargin = ownTextLayoutParams.rightMargin = margin / 2;
            }

            setWeight(textView, 1);
            setWeight(imageView, 0);
        } else {
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            setWeight(textView, 0);

            // Vertical: a height of 0 with weight 1 lets the image fill the height left over after
            // the wrapped label at the bottom.
            ownImageLayoutParams.height = 0;
            ownImageLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ownTextLayoutParams.leftMargin = ownTextLayoutParams.rightMargin = 0;

            setWeight(imageView, 1);
        }
    }

    public void setParentStyle(BelsatroStyle style) {
        this.parentStyle = style;
        // Forces a full update so the new parent style is applied.
        updateContent(true);
    }

    @Override
    public void setSelected(boolean selected) {
        // Public selection goes through internalSetSelected with navigation allowed, so selecting
        // an unselected button also navigates.
        internalSetSelected(selected, true);
    }

    public void setText(String text) {
        // The text is set through the HTML helper, so markup in the configured text can affect the
        // rendering.
        BelsatroUtil.text(textView).html(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextIncreaseOnSelect(boolean increaseSizeOnFocus) {
        this.textHeightIncreaseOnSelect = increaseSizeOnFocus;
    }

    /**
     * The ripple color is the contrast of whichever background is used; the accent background
     * replaces the base one only when it is non-null and the view is selected.
     */
    public void setupBackgroundColor(int baseBackgroundColor, Integer accentBackground) {
        if (accentBackground == null || !isSelected()) {
            BelsatroUtil.view(this).setupRippleBackground(baseBackgroundColor, BelsatroUtil.color().getContrastColor(baseBackgroundColor));
        } else {
            BelsatroUtil.view(this).setupRippleBackground(accentBackground, BelsatroUtil.color().getContrastColor(accentBackground));
        }

        clearAnimation();
    }

}
