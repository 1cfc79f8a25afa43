package com.belsatro.sdk.util.engine;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroGradient;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sizes, margins, padding, backgrounds and other view helpers. Made with a view, the setters work
 * on that view and return this engine for chaining; they do nothing when the view is null. Made
 * without one, only the measuring helpers (dpToPx, window sizes, gravity parsing…) are of use.
 * Sizes given as int are pixels unless the method name or a BelsatroStyle says dp.
 */
public class ViewUtilEngine<T extends View> {

    private static final String TAG = "ViewUtilEngine";

    // The background animator last started on each view.
    private static final Map<View, ObjectAnimator> BACKGROUND_ANIMATORS = new WeakHashMap<>();

    /**
     * Corner radius of the style backgrounds drawn by {@link #applyRadiusBackground}, in dp.
     */
    private static final int RADIUS_DP = 8;

    /**
     * How many times the normal touch slop a ViewPager2 drag must travel before it pages.
     */
    private static final int VIEW_PAGER_SLOP_FACTOR = 3;

    @Nullable
    private final T view;

    public ViewUtilEngine() {
        this(null);
    }

    public ViewUtilEngine(@Nullable T view) {
        this.view = view;
    }

    protected T getView() {
        return view;
    }

    // ---- measuring ----

    /**
     * The display metrics of the view's context, else of the app's, else of the system.
     */
    protected DisplayMetrics metrics() {
        return resources().getDisplayMetrics();
    }

    private Resources resources() {
        Context context = view != null ? view.getContext() : BelsatroSettings.getContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * dp to pixels, rounded to the nearest pixel: 16 dp at density 2 gives 32.
     */
    public int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    public int getWindowWidth(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getWindowHeight(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The system status bar height in pixels, 0 when the platform does not say.
     */
    public int getStatusBarHeight() {
        Resources resources = resources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public Integer getStatusBarColor(@Nullable Activity activity) {
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getStatusBarColor();
    }

    public Integer getNavigationBarColor(@Nullable Activity activity) {
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getNavigationBarColor();
    }

    /**
     * The laid-out height; a view not laid out yet (height 0) is measured at the window width.
     */
    public int getViewHeight(@NonNull View target) {
        if (target.getHeight() > 0) return target.getHeight();
        int width = target.getWidth() > 0 ? target.getWidth() : getWindowWidth(target.getContext());
        target.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return target.getMeasuredHeight();
    }

    /**
     * True while a view Animation set on the view has started and not ended.
     */
    public boolean isAnimating(@Nullable View target) {
        Animation animation = target != null ? target.getAnimation() : null;
        return animation != null && animation.hasStarted() && !animation.hasEnded();
    }

    /**
     * Draws the view as it is now into a new bitmap; null when it has no size yet.
     */
    public Bitmap loadBitmap() {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- gravity ----

    /**
     * The style's gravity, or top-start when the style is null or gives none that is understood.
     */
    public int getGravity(@Nullable BelsatroStyle style) {
        return getGravityFromStyle(style, Gravity.TOP | Gravity.START);
    }

    /**
     * Parses the style's gravity: words left, right, start, end, top, bottom, center,
     * center_horizontal, center_vertical, joined by "|", "," or spaces (e.g. "top|center_horizontal").
     * Returns defaultGravity when the style or its gravity is missing or holds an unknown word.
     */
    public Integer getGravityFromStyle(@Nullable BelsatroStyle style, @Nullable Integer defaultGravity) {
        String value = style != null ? style.getGravity() : null;
        if (value == null || value.trim().isEmpty()) return defaultGravity;
        int gravity = 0;
        for (String word : value.trim().toLowerCase(Locale.ROOT).split("[|,\\s]+")) {
            switch (word) {
                case "left":
                    gravity |= Gravity.LEFT;
                    break;
                case "right":
                    gravity |= Gravity.RIGHT;
                    break;
                case "start":
                    gravity |= Gravity.START;
                    break;
                case "end":
                    gravity |= Gravity.END;
                    break;
                case "top":
                    gravity |= Gravity.TOP;
                    break;
                case "bottom":
                    gravity |= Gravity.BOTTOM;
                    break;
                case "center":
                    gravity |= Gravity.CENTER;
                    break;
                case "center_horizontal":
                    gravity |= Gravity.CENTER_HORIZONTAL;
                    break;
                case "center_vertical":
                    gravity |= Gravity.CENTER_VERTICAL;
                    break;
                default:
                    return defaultGravity;
            }
        }
        return gravity;
    }

    /**
     * Places the view in its FrameLayout or LinearLayout parent (layout_gravity).
     */
    public ViewUtilEngine<T> setGravity(int gravity) {
        if (view == null) return this;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
        } else {
            return this;
        }
        view.setLayoutParams(lp);
        return this;
    }

    // ---- size ----

    private ViewGroup.LayoutParams layoutParams() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null ? lp : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Height in pixels, or a LayoutParams constant such as MATCH_PARENT.
     */
    public ViewUtilEngine<T> setViewHeight(int height) {
        if (view == null) return this;
        ViewGroup.LayoutParams lp = layoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
        return this;
    }

    public ViewUtilEngine<T> setViewWidth(int width) {
        if (view == null) return this;
        ViewGroup.LayoutParams lp = layoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
        return this;
    }

    public ViewUtilEngine<T> setViewSize(int width, int height) {
        return setViewWidth(width).setViewHeight(height);
    }

    /**
     * The style's width and height (dp); where it gives none (0), match the parent's width and
     * wrap the content's height.
     */
    public ViewUtilEngine<T> setViewSize(@Nullable BelsatroStyle style) {
        return setViewSize(style, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The style's width and height (dp); where it gives none (0), the default in pixels or a
     * LayoutParams constant.
     */
    public ViewUtilEngine<T> setViewSize(@Nullable BelsatroStyle style, int defaultWidth, int defaultHeight) {
        int width = style != null && style.getWidth() > 0 ? dpToPx(style.getWidth()) : defaultWidth;
        int height = style != null && style.getHeight() > 0 ? dpToPx(style.getHeight()) : defaultHeight;
        return setViewSize(width, height);
    }

    /**
     * Height from the view's width and a width/height ratio: ratio 4 on a 1200 px wide view gives
     * 300 px. A view not laid out yet is sized once its first layout gives it a width; until then
     * the window's width stands in for the returned height. Ratios of 0 or less do nothing.
     *
     * @return the height in pixels, 0 when nothing was done
     */
    public int setupViewHeight(double ratio) {
        if (view == null || ratio <= 0) return 0;
        if (view.getWidth() > 0) {
            setupViewHeight(ratio, view.getWidth(), null);
            return view.getLayoutParams() != null ? view.getLayoutParams().height : (int) Math.round(view.getWidth() / ratio);
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() <= 0) return;
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupViewHeight(ratio, view.getWidth(), null);
            }
        });
        return (int) Math.round(getWindowWidth(view.getContext()) / ratio);
    }

    /**
     * Height = width / ratio, rounded, and no more than maxHeight when that is given.
     */
    public ViewUtilEngine<T> setupViewHeight(double ratio, int width, @Nullable Integer maxHeight) {
        if (ratio <= 0) return this;
        int height = (int) Math.round(width / ratio);
        return setViewHeight(maxHeight != null ? Math.min(height, maxHeight) : height);
    }

    /**
     * Width = height * ratio, rounded, and no more than maxWidth when that is given.
     */
    public ViewUtilEngine<T> setupViewWidth(double ratio, int height, @Nullable Integer maxWidth) {
        if (ratio <= 0) return this;
        int width = (int) Math.round(height * ratio);
        return setViewWidth(maxWidth != null ? Math.min(width, maxWidth) : width);
    }

    // ---- margin and padding ----

    /**
     * Margins in pixels; does nothing when the view's parent takes no margins.
     */
    public ViewUtilEngine<T> setMargin(int left, int top, int right, int bottom) {
        if (view == null) return this;
        ViewGroup.LayoutParams lp = layoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return this;
        ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
        view.setLayoutParams(lp);
        return this;
    }

    public ViewUtilEngine<T> setMargin(int margin) {
        return setMargin(margin, margin, margin, margin);
    }

    private ViewGroup.MarginLayoutParams margins() {
        ViewGroup.LayoutParams lp = view != null ? layoutParams() : null;
        return lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;
    }

    public ViewUtilEngine<T> setMarginLeft(int margin) {
        ViewGroup.MarginLayoutParams lp = margins();
        return lp == null ? this : setMargin(margin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    public ViewUtilEngine<T> setMarginTop(int margin) {
        ViewGroup.MarginLayoutParams lp = margins();
        return lp == null ? this : setMargin(lp.leftMargin, margin, lp.rightMargin, lp.bottomMargin);
    }

    public ViewUtilEngine<T> setMarginRight(int margin) {
        ViewGroup.MarginLayoutParams lp = margins();
        return lp == null ? this : setMargin(lp.leftMargin, lp.topMargin, margin, lp.bottomMargin);
    }

    public ViewUtilEngine<T> setMarginBottom(int margin) {
        ViewGroup.MarginLayoutParams lp = margins();
        return lp == null ? this : setMargin(lp.leftMargin, lp.topMargin, lp.rightMargin, margin);
    }

    /**
     * The rectangle's sides are in dp; a null rectangle leaves the margins as they are.
     */
    public ViewUtilEngine<T> applyMargin(@Nullable BelsatroRectangle margin) {
        if (margin == null) return this;
        return setMargin(dpToPx(margin.getLeft()), dpToPx(margin.getTop()), dpToPx(margin.getRight()), dpToPx(margin.getBottom()));
    }

    public ViewUtilEngine<T> setPadding(int left, int top, int right, int bottom) {
        if (view != null) view.setPadding(left, top, right, bottom);
        return this;
    }

    public ViewUtilEngine<T> setPadding(int padding) {
        return setPadding(padding, padding, padding, padding);
    }

    /**
     * The rectangle's sides are in dp; a null rectangle leaves the padding as it is.
     */
    public ViewUtilEngine<T> applyPadding(@Nullable BelsatroRectangle padding) {
        if (padding == null) return this;
        return setPadding(dpToPx(padding.getLeft()), dpToPx(padding.getTop()), dpToPx(padding.getRight()), dpToPx(padding.getBottom()));
    }

    // ---- look ----

    public ViewUtilEngine<T> setVisibility(int visibility) {
        if (view != null) view.setVisibility(visibility);
        return this;
    }

    public ViewUtilEngine<T> setBackgroundColor(int color) {
        if (view != null) view.setBackgroundColor(color);
        return this;
    }

    /**
     * Elevation in pixels.
     */
    public ViewUtilEngine<T> changeViewElevation(float elevation) {
        if (view != null) ViewCompat.setElevation(view, elevation);
        return this;
    }

    public ViewUtilEngine<T> changeViewAlpha(float alpha) {
        if (view != null) view.setAlpha(alpha);
        return this;
    }

    /**
     * Sets a plain background colour, or removes the background when color is null. With animate,
     * fades over 300 ms from previousColor, or when that is null from the view's current plain
     * colour; with no colour to start from, or the same colour, it is set at once.
     */
    public ViewUtilEngine<T> changeViewBackgroundColor(boolean animate, @Nullable Integer color, @Nullable Integer previousColor) {
        if (view == null) return this;
        ObjectAnimator running = BACKGROUND_ANIMATORS.remove(view);
        if (running != null) running.end();
        if (color == null) {
            view.setBackground(null);
            return this;
        }
        Integer from = previousColor;
        if (from == null && view.getBackground() instanceof ColorDrawable) {
            from = ((ColorDrawable) view.getBackground()).getColor();
        }
        if (!animate || from == null || from.equals(color)) {
            view.setBackgroundColor(color);
            return this;
        }
        ObjectAnimator animator = ObjectAnimator.ofArgb(view, "backgroundColor", from, color);
        animator.setDuration(300L);
        BACKGROUND_ANIMATORS.put(view, animator);
        animator.start();
        return this;
    }

    /**
     * Clips the view, and so its content, to a rectangle with rounded corners (radius in px).
     */
    public ViewUtilEngine<T> applyRoundedCorners(int radius) {
        if (view == null) return this;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
        return this;
    }

    /**
     * The style's bg_gradient as the background: its colours from start to end, its angle turned
     * to the nearest multiple of 45 degrees (0 left to right, 90 bottom to top). One colour gives
     * a plain background; no gradient or no colour leaves the background as it is. Colours that
     * can't be parsed are skipped.
     */
    public ViewUtilEngine<T> setBackgroundGradient(@Nullable BelsatroStyle style) {
        BelsatroGradient gradient = style != null ? style.getBgGradient() : null;
        if (view == null || gradient == null || gradient.getColors() == null) return this;
        List<Integer> colors = new ArrayList<>();
        for (String hex : gradient.getColors()) {
            Integer color = StyleUtilEngine.parseColor(hex);
            if (color != null) colors.add(color);
        }
        if (colors.isEmpty()) return this;
        if (colors.size() == 1) {
            view.setBackgroundColor(colors.get(0));
            return this;
        }
        int[] array = new int[colors.size()];
        for (int i = 0; i < array.length; i++) array[i] = colors.get(i);
        view.setBackground(new GradientDrawable(getGradientOrientation(gradient.getAngle()), array));
        return this;
    }

    private static GradientDrawable.Orientation getGradientOrientation(int angle) {
        int step = Math.floorMod(Math.round(angle / 45f), 8);
        switch (step) {
            case 1:
                return GradientDrawable.Orientation.BL_TR;
            case 2:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 3:
                return GradientDrawable.Orientation.BR_TL;
            case 4:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 5:
                return GradientDrawable.Orientation.TR_BL;
            case 6:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
            default:
                return GradientDrawable.Orientation.LEFT_RIGHT;
        }
    }

    /**
     * The style's background colour (bg_color, its alpha multiplied by the style's alpha when that
     * is between 0 and 1) with corners of 8 dp, and the style's elevation (dp). A CardView gets
     * them as its card colour and radius; another view gets a rounded shape, or no background when
     * the style has no colour.
     */
    public ViewUtilEngine<T> applyRadiusBackground(@Nullable BelsatroStyle style) {
        if (view == null) return this;
        Integer color = style != null ? StyleUtilEngine.parseColor(style.getBgColor()) : null;
        if (color != null && style.getAlpha() > 0 && style.getAlpha() < 1) {
            color = Color.argb((int) Math.round(Color.alpha(color) * style.getAlpha()), Color.red(color), Color.green(color), Color.blue(color));
        }
        float radius = dpToPx(RADIUS_DP);
        if (view instanceof CardView) {
            CardView card = (CardView) view;
            if (color != null) card.setCardBackgroundColor(color);
            card.setRadius(radius);
        } else if (color != null) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(radius);
            view.setBackground(shape);
        } else {
            view.setBackground(null);
        }
        if (style != null && style.getElevation() > 0) {
            ViewCompat.setElevation(view, dpToPx(style.getElevation()));
        }
        return this;
    }

    /**
     * Opaque ripple colours are drawn at 20% so the touch feedback does not hide the content;
     * colours that already carry alpha are kept.
     */
    private static ColorStateList rippleColor(int color) {
        return ColorStateList.valueOf(Color.alpha(color) == 255 ? (color & 0x00FFFFFF) | 0x33000000 : color);
    }

    public ViewUtilEngine<T> setupRippleBackground(int backgroundColor, int rippleColor) {
        return setupRippleBackground(backgroundColor, rippleColor, Color.TRANSPARENT, 0, 0);
    }

    /**
     * A touch ripple over a plain background with rounded corners and an optional border (pixels;
     * width 0 for none).
     */
    public ViewUtilEngine<T> setupRippleBackground(int backgroundColor, int rippleColor, int strokeColor, int strokeWidth, int cornerRadius) {
        if (view == null) return this;
        GradientDrawable content = new GradientDrawable();
        content.setColor(backgroundColor);
        content.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) content.setStroke(strokeWidth, strokeColor);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(cornerRadius);
        view.setBackground(new RippleDrawable(rippleColor(rippleColor), content, mask));
        return this;
    }

    /**
     * A touch ripple drawn over the view's content; color tints the foreground (0 for none).
     */
    public ViewUtilEngine<T> setupRippleForeground(int color, int rippleColor) {
        if (view == null) return this;
        Drawable content = color != Color.TRANSPARENT ? new ColorDrawable(color) : null;
        view.setForeground(new RippleDrawable(rippleColor(rippleColor), content, new ColorDrawable(Color.WHITE)));
        return this;
    }

    /**
     * A ripple in the colour contrasting with the style's background colour, black without one.
     */
    public ViewUtilEngine<T> setupRippleForeground(@Nullable BelsatroStyle style) {
        Integer background = style != null ? StyleUtilEngine.parseColor(style.getBgColor()) : null;
        int ripple = background != null ? new ColorUtilEngine().getContrastColor(background) : Color.BLACK;
        return setupRippleForeground(Color.TRANSPARENT, ripple);
    }

    // ---- accessibility ----

    /**
     * Applies the content description (when not empty) and, when the data asks for it, makes the
     * view focusable for accessibility. A field of type "button" is announced as a button.
     */
    public ViewUtilEngine<T> applyAccessibility(@Nullable BelsatroAccessibilityData data, @Nullable String type) {
        if (view == null) return this;
        if (data != null) {
            if (data.getContentDescription() != null && !data.getContentDescription().isEmpty()) {
                view.setContentDescription(data.getContentDescription());
            }
            if (data.isFocusable()) {
                view.setFocusable(true);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        if ("button".equals(type)) {
            ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        }
        return this;
    }

    // ---- view pagers ----

    /**
     * Makes a ViewPager2 need a longer horizontal drag (3 times the touch slop) before it pages,
     * so slightly slanted vertical scrolls stay with the content.
     */
    public void reduceViewPager2dragSensitivity(@Nullable ViewPager2 viewPager) {
        if (viewPager == null || !(viewPager.getChildAt(0) instanceof RecyclerView)) return;
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        try {
            Field slopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            slopField.setAccessible(true);
            int slop = (int) slopField.get(recyclerView);
            slopField.set(recyclerView, slop * VIEW_PAGER_SLOP_FACTOR);
        } catch (Exception e) {
            QLog.w(e, TAG, "Could not change the ViewPager2 touch slop");
        }
    }

    /**
     * For a ViewPager2 inside another scrolling container: while a drag is mostly horizontal and
     * the pager can still page that way, the parents are asked not to take the touch.
     */
    public void handleInnerViewPagerTouchIntercept(@Nullable ViewPager2 viewPager) {
        if (viewPager == null || !(viewPager.getChildAt(0) instanceof RecyclerView)) return;
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                ViewParent parent = viewPager.getParent();
                if (parent == null) return false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startX = e.getX();
                    startY = e.getY();
                    parent.requestDisallowInterceptTouchEvent(true);
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getX() - startX;
                    float dy = e.getY() - startY;
                    boolean horizontal = Math.abs(dx) > Math.abs(dy);
                    // Dragging to the left moves to the next page.
                    parent.requestDisallowInterceptTouchEvent(horizontal && rv.canScrollHorizontally(dx < 0 ? 1 : -1));
                }
                return false;
            }
        });
    }
}
