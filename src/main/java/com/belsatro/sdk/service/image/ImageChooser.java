package com.belsatro.sdk.service.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

/**
 * Chooses which image to load for an image key (or a local path, or a web url) and the size
 * wanted, and how it is shown: {@code image.getImageChooser().setDefaultResource(res).to(view)}.
 * <p>
 * Sources: a server key loads {@link #getImageUrl()} from the backend, in the pixel size of its
 * {@link BelsatroImageSize} (SMALL = BelsatroValues.IMAGE_SIZE_SMALL, LARGE =
 * BelsatroValues.IMAGE_SIZE); a string starting with http:// or https:// is loaded as it is; a
 * string starting with "/" or file:// is a local file; null or empty is no image.
 * <p>
 * {@link #to(ImageView)}: a bitmap already in memory is shown without any animation; otherwise the
 * placeholder is shown (a blurred smaller copy when blur is on and one is in memory, else the
 * default resource), the bitmap is loaded off the UI thread by {@link BelsatroImageService} and set
 * on the UI thread with the cross-fade or the exit/enter animations. No image, or a failed load,
 * shows the default resource. The view remembers the last request made for it, so a late result
 * for an earlier request (a recycled row) is not shown; {@link BelsatroImageService#clearTag}
 * forgets it.
 */
public class ImageChooser {

    /**
     * Told on the UI thread when a {@link #to(ImageView)} load has ended, whether the view still
     * wants the image or not.
     */
    public interface ImageServiceListener {
        /**
         * @param imageKey the key, url or path of the image
         * @param bitmap   the loaded bitmap; null when there is no image or the load failed
         * @param chooser  this chooser
         */
        void onImageReady(String imageKey, @Nullable Bitmap bitmap, ImageChooser chooser);
    }

    private final String imageKey;
    private final String url;
    private final String localPath;
    private final BelsatroImageSize imageSize;
    /**
     * Width / height given by the image data, 0 when unknown.
     */
    private final double dataRatio;

    private boolean blur = true;
    private boolean useDefaultResource = true;
    @DrawableRes
    private int defaultResource = R.drawable.belsatro_image_placeholder;
    private boolean crossFade = false;
    private int crossFadeDuration = BelsatroValues.ANIMATION_DURATION;
    private Animation enterAnimation;
    private Animation exitAnimation;
    private boolean assignImmediately = false;
    private int sampleSize = 0;
    private double imageRatio = 0;
    private ImageServiceListener imageServiceListener;
    private ImageLoadListener imageLoadListener;

    /**
     * @param imageKey the server key of the image, a local file path, a web url, or null for none
     */
    public ImageChooser(String imageKey) {
        this(imageKey, BelsatroImageSize.LARGE, 0);
    }

    public ImageChooser(ImageIdentifierInterface image) {
        this(image, BelsatroImageSize.LARGE);
    }

    public ImageChooser(ImageIdentifierInterface image, BelsatroImageSize imageSize) {
        this(image == null ? null : image.getImageKey(), imageSize, getDataRatio(image));
    }

    private ImageChooser(String source, BelsatroImageSize imageSize, double dataRatio) {
        this.imageSize = imageSize == null ? BelsatroImageSize.LARGE : imageSize;
        this.dataRatio = dataRatio;
        if (CTextUtils.isEmpty(source)) {
            imageKey = null;
            url = null;
            localPath = null;
        } else if (source.startsWith("http://") || source.startsWith("https://")) {
            imageKey = null;
            url = source;
            localPath = null;
        } else if (source.startsWith("file://")) {
            imageKey = null;
            url = null;
            localPath = Uri.parse(source).getPath();
        } else if (source.startsWith("/")) {
            imageKey = null;
            url = null;
            localPath = source;
        } else {
            imageKey = source;
            url = null;
            localPath = null;
        }
        enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(BelsatroValues.ANIMATION_DURATION_FAST);
    }

    /**
     * A chooser for an image on the web, loaded from the url as it is.
     */
    public static ImageChooser url(String url) {
        return new ImageChooser(url, BelsatroImageSize.LARGE, 0);
    }

    private static double getDataRatio(ImageIdentifierInterface image) {
        BelsatroImageData data = image == null ? null : image.getImage();
        return data == null ? 0 : data.getRatio();
    }

    // ---- settings, each returning this ----

    /**
     * On (the default): while a LARGE image loads, a blurred SMALL copy of it already in memory is
     * shown in its place.
     */
    public ImageChooser setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }

    /**
     * On (the default): the default resource is shown while loading, for no image and when the
     * load fails. Off: the view keeps what it shows until the image arrives.
     */
    public ImageChooser useDefaultResource(boolean useDefaultResource) {
        this.useDefaultResource = useDefaultResource;
        return this;
    }

    /**
     * The drawable shown while loading, for no image and when the load fails; 0 for none (the
     * view is cleared). Defaults to R.drawable.belsatro_image_placeholder.
     */
    public ImageChooser setDefaultResource(@DrawableRes int defaultResource) {
        this.defaultResource = defaultResource;
        return this;
    }

    /**
     * On: a loaded image fades over what the view shows, in {@link #setCrossFadeDuration(int)} ms,
     * instead of the enter animation. Off by default.
     */
    public ImageChooser setCrossFade(boolean crossFade) {
        this.crossFade = crossFade;
        return this;
    }

    public ImageChooser setCrossFadeDuration(int crossFadeDuration) {
        this.crossFadeDuration = crossFadeDuration;
        return this;
    }

    /**
     * Played on the view when a loaded image is set; null for none. Defaults to a 300 ms fade-in.
     */
    public ImageChooser setEnterAnimation(@Nullable Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    /**
     * The enter animation, and an exit animation played on the old image before the loaded one is
     * set (none by default); null for none.
     */
    public ImageChooser setAnimations(@Nullable Animation enterAnimation, @Nullable Animation exitAnimation) {
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        return this;
    }

    /**
     * On: a bitmap already in memory is set at once inside {@link #to(ImageView)} (when called on
     * the UI thread). Off (the default): it is posted to the UI thread.
     */
    public ImageChooser setAssignImmediately(boolean assignImmediately) {
        this.assignImmediately = assignImmediately;
        return this;
    }

    /**
     * Decodes the image at the smallest power-of-two reduction whose longer side is still at least
     * this many pixels; 0 or less decodes it whole (up to the maximum texture size).
     */
    public ImageChooser sampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
        return this;
    }

    public ImageChooser setImageServiceListener(@Nullable ImageServiceListener listener) {
        this.imageServiceListener = listener;
        return this;
    }

    /**
     * Hears how the image file is fetched: by {@link #to(ImageView)} and by the image service's
     * loadImageInThread / getBitmap for this chooser.
     */
    public ImageChooser setImageLoadListener(@Nullable ImageLoadListener listener) {
        this.imageLoadListener = listener;
        return this;
    }

    /**
     * Overrides the width / height ratio given by the image data; 0 or less keeps that one.
     */
    public ImageChooser setImageRatio(double imageRatio) {
        this.imageRatio = imageRatio;
        return this;
    }

    /**
     * Width / height: the one set with {@link #setImageRatio(double)}, else the image data's, else
     * 0 (unknown).
     */
    public double getImageRatio() {
        return imageRatio > 0 ? imageRatio : dataRatio;
    }

    /**
     * True for a GIF: the url or path ends in ".gif", or the image's local or cached file starts
     * with the GIF signature.
     */
    public boolean isAnimation() {
        String name = url != null ? Uri.parse(url).getPath() : localPath;
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".gif")) return true;
        File file = BelsatroImageService.getInstance().getLocalFile(this);
        return file != null && BelsatroImageService.isGif(file);
    }

    // ---- loading ----

    /**
     * Loads the image into the view (see the class comment). A null view does nothing.
     */
    public void to(ImageView imageView) {
        if (imageView == null) return;
        final BelsatroImageService service = BelsatroImageService.getInstance();
        final String requestTag = hasSource() ? getCacheKey() : null;
        BelsatroImageService.setTag(imageView, requestTag);

        if (requestTag == null) {
            showDefault(imageView);
            BelsatroWorkService.runOnUiThread(() -> notifyReady(null));
            return;
        }

        final Bitmap cached = service.getCachedBitmap(this);
        if (cached != null) {
            if (assignImmediately && Looper.myLooper() == Looper.getMainLooper()) {
                imageView.setImageBitmap(cached);
                BelsatroWorkService.runOnUiThread(() -> notifyReady(cached));
            } else {
                BelsatroWorkService.runOnUiThread(() -> {
                    if (BelsatroImageService.hasTag(imageView, requestTag)) imageView.setImageBitmap(cached);
                    notifyReady(cached);
                });
            }
            return;
        }

        showPlaceholder(imageView, service);
        service.execute(() -> {
            final Bitmap bitmap = service.getBitmap(this);
            final Drawable animated = bitmap != null && isAnimation() ? service.getAnimatedDrawable(this) : null;
            BelsatroWorkService.runOnUiThread(() -> {
                if (BelsatroImageService.hasTag(imageView, requestTag)) {
                    if (bitmap == null) {
                        showDefault(imageView);
                    } else {
                        show(imageView, requestTag, animated != null ? animated : new BitmapDrawable(imageView.getResources(), bitmap));
                    }
                }
                notifyReady(bitmap);
            });
        });
    }

    private void notifyReady(Bitmap bitmap) {
        if (imageServiceListener != null) imageServiceListener.onImageReady(getSource(), bitmap, this);
    }

    private void showDefault(ImageView imageView) {
        if (!useDefaultResource) return;
        if (defaultResource != 0) {
            imageView.setImageResource(defaultResource);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private void showPlaceholder(ImageView imageView, BelsatroImageService service) {
        if (blur && imageKey != null && imageSize == BelsatroImageSize.LARGE) {
            Bitmap small = service.getCachedBitmap(new ImageChooser(imageKey, BelsatroImageSize.SMALL, dataRatio).sampleSize(sampleSize));
            if (small != null) {
                imageView.setImageBitmap(BelsatroImageService.blur(small));
                return;
            }
        }
        showDefault(imageView);
    }

    /**
     * Plays the exit animation on the old image (when set and there is one), then sets the new one
     * with the cross-fade or the enter animation.
     */
    private void show(ImageView imageView, String requestTag, Drawable drawable) {
        if (exitAnimation != null && imageView.getDrawable() != null) {
            exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (BelsatroImageService.hasTag(imageView, requestTag)) setDrawable(imageView, drawable);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            imageView.startAnimation(exitAnimation);
        } else {
            setDrawable(imageView, drawable);
        }
    }

    private void setDrawable(ImageView imageView, Drawable drawable) {
        Drawable old = imageView.getDrawable();
        if (crossFade && old != null && !(drawable instanceof Animatable)) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{old, drawable});
            transition.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transition);
            transition.startTransition(crossFadeDuration);
        } else {
            imageView.setImageDrawable(drawable);
            if (enterAnimation != null) imageView.startAnimation(enterAnimation);
        }
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }

    // ---- what the service reads ----

    boolean hasSource() {
        return imageKey != null || url != null || localPath != null;
    }

    /**
     * The image's key, url or path; null for no image.
     */
    String getSource() {
        if (imageKey != null) return imageKey;
        return url != null ? url : localPath;
    }

    String getLocalPath() {
        return localPath;
    }

    /**
     * Pixel size asked from the server: 420 for SMALL, 720 for LARGE.
     */
    int getImageSizePx() {
        return imageSize == BelsatroImageSize.SMALL ? BelsatroValues.IMAGE_SIZE_SMALL : BelsatroValues.IMAGE_SIZE;
    }

    /**
     * The url the image is downloaded from: a web url as it is; for a server key
     * {server domain}/api/image/{url-encoded key}/file?size={420|720} (R.string.api_get_image_file
     * on BelsatroUtil.api().makeServerXUrl); null for a local file or no image.
     */
    String getImageUrl() {
        if (url != null) return url;
        if (imageKey == null) return null;
        String path = BelsatroSettings.getString(R.string.api_get_image_file, Uri.encode(imageKey));
        return BelsatroUtil.api().makeServerXUrl(path, Collections.singletonMap("size", String.valueOf(getImageSizePx())));
    }

    /**
     * Names the image file on disk: one per key and size, url or path.
     */
    String getFileKey() {
        if (imageKey != null) return "key:" + imageKey + "@" + getImageSizePx();
        return url != null ? "url:" + url : "file:" + localPath;
    }

    /**
     * Names the decoded bitmap in memory and in a view's tag: the file key and the sample size.
     */
    String getCacheKey() {
        return getFileKey() + "#" + Math.max(sampleSize, 0);
    }

    int getSampleSize() {
        return sampleSize;
    }

    ImageLoadListener getImageLoadListener() {
        return imageLoadListener;
    }
}
