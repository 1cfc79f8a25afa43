package com.belsatro.sdk.service.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.os.Build;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads images for {@link ImageChooser}s: the file of an image comes from its local path, the disk
 * cache (the image directory, one file per key and size or url, kept for good since a key always
 * means the same image) or a download with OkHttp; decoded bitmaps are kept in a memory cache of
 * an eighth of the heap. Loads that {@link ImageChooser#to(ImageView)} starts run on a pool of
 * four "Belsatro-image" threads; the other methods block and belong off the UI thread, except
 * {@link #hasImage}, {@link #setImage} and {@link #clearTag}.
 */
public class BelsatroImageService {

    private static final String TAG = "C-ImageService";

    /**
     * The config of the bitmaps the service makes, also used for placeholder bitmaps.
     */
    public static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private static final String IMAGE_DIRECTORY = "belsatro_images";
    /**
     * Used when the GPU's maximum texture size can't be read.
     */
    private static final int FALLBACK_TEXTURE_SIZE = 2048;
    /**
     * A blurred placeholder is this many times smaller before being scaled up again.
     */
    private static final int BLUR_FACTOR = 8;

    private static final BelsatroImageService instance = new BelsatroImageService();

    private final ExecutorService loadExecutor = Executors.newFixedThreadPool(4, new NamedThreadFactory("Belsatro-image", true));
    private final OkHttpClient httpClient = new OkHttpClient();
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * One lock per image file, so two loads of the same image download it once.
     */
    private final Map<String, Object> fileLocks = new ConcurrentHashMap<>();
    private int maximumTextureSize = 0;

    private BelsatroImageService() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static BelsatroImageService getInstance() {
        return instance;
    }

    // ---- view tags ----

    /**
     * Makes the view forget the image request made for it, so a load still running is not set on
     * it. Call it before showing something else in the view.
     */
    public static void clearTag(ImageView imageView) {
        setTag(imageView, null);
    }

    static void setTag(ImageView imageView, @Nullable String requestTag) {
        if (imageView != null) imageView.setTag(R.id.belsatro_image_request_tag, requestTag);
    }

    static boolean hasTag(ImageView imageView, String requestTag) {
        return requestTag != null && requestTag.equals(imageView.getTag(R.id.belsatro_image_request_tag));
    }

    // ---- loading ----

    /**
     * The same as {@code imageChooser.to(imageView)}; a null chooser does nothing.
     */
    public void setImage(ImageChooser imageChooser, ImageView imageView) {
        if (imageChooser != null) imageChooser.to(imageView);
    }

    /**
     * True when the chooser's bitmap is in memory, so it shows without waiting.
     */
    public boolean hasImage(ImageChooser imageChooser) {
        return getCachedBitmap(imageChooser) != null;
    }

    /**
     * Loads the chooser's image into memory on an image thread, telling its ImageLoadListener how
     * the file was fetched. Used to preload and to get the file of an image.
     */
    public void loadImageInThread(ImageChooser imageChooser) {
        if (imageChooser == null) return;
        execute(() -> getBitmap(imageChooser));
    }

    /**
     * Fetches the chooser's image file (local, cached or downloaded) on this thread and tells the
     * listener: onProgress while downloading, then onSuccess(file) or onFail(code).
     */
    public void loadImageSync(ImageChooser imageChooser, @Nullable ImageLoadListener listener) {
        if (imageChooser == null) {
            if (listener != null) listener.onFail(-1);
            return;
        }
        fetchFile(imageChooser, listener);
    }

    /**
     * The chooser's bitmap: from memory, else its file (fetched as in loadImageSync, telling the
     * chooser's ImageLoadListener) decoded with its sample size and kept in memory. Null when
     * there is no image or it can't be loaded. Blocking.
     */
    @Nullable
    public Bitmap getBitmap(ImageChooser imageChooser) {
        if (imageChooser == null || !imageChooser.hasSource()) return null;
        Bitmap cached = getCachedBitmap(imageChooser);
        ImageLoadListener listener = imageChooser.getImageLoadListener();
        if (cached != null && listener == null) return cached;

        File file = fetchFile(imageChooser, listener);
        if (cached != null) return cached;
        if (file == null) return null;

        Bitmap bitmap = decode(file, imageChooser.getSampleSize());
        if (bitmap != null) memoryCache.put(imageChooser.getCacheKey(), bitmap);
        return bitmap;
    }

    /**
     * The file decoded whole, reduced by powers of two only as far as needed to fit the maximum
     * texture size; null for a null or unreadable file.
     */
    @Nullable
    public Bitmap getBitmap(File imageFile) {
        if (imageFile == null || !imageFile.isFile()) return null;
        return decode(imageFile, 0);
    }

    @Nullable
    Bitmap getCachedBitmap(ImageChooser imageChooser) {
        if (imageChooser == null || !imageChooser.hasSource()) return null;
        return memoryCache.get(imageChooser.getCacheKey());
    }

    /**
     * The chooser's file when it is already on this device (its local file, or the cached
     * download), without fetching; null otherwise.
     */
    @Nullable
    File getLocalFile(ImageChooser imageChooser) {
        if (!imageChooser.hasSource()) return null;
        File file = imageChooser.getLocalPath() != null ? new File(imageChooser.getLocalPath()) : getCacheFile(imageChooser);
        return file.isFile() ? file : null;
    }

    /**
     * An animated drawable of a GIF that is on this device (API 28 and later), started by whoever
     * shows it; null when it is not animated or can't be decoded.
     */
    @Nullable
    Drawable getAnimatedDrawable(ImageChooser imageChooser) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        File file = getLocalFile(imageChooser);
        if (file == null) return null;
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
            return drawable instanceof AnimatedImageDrawable ? drawable : null;
        } catch (IOException | RuntimeException e) {
            QLog.w(e, TAG, "Can't decode animation %s", file);
            return null;
        }
    }

    void execute(Runnable task) {
        loadExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                QLog.e(e, TAG, "Error loading an image");
            }
        });
    }

    private File getCacheFile(ImageChooser imageChooser) {
        return new File(getImageDirectory(), md5(imageChooser.getFileKey()) + ".img");
    }

    /**
     * Local path: the file if it exists. Otherwise the cached download, or a new download of
     * getImageUrl() written to the cache (through a temporary file, so a broken download leaves
     * nothing behind).
     */
    @Nullable
    private File fetchFile(ImageChooser imageChooser, @Nullable ImageLoadListener listener) {
        if (!imageChooser.hasSource()) {
            if (listener != null) listener.onFail(-1);
            return null;
        }
        if (imageChooser.getLocalPath() != null) {
            File file = new File(imageChooser.getLocalPath());
            if (!file.isFile()) {
                QLog.w(TAG, "No image file %s", file);
                if (listener != null) listener.onFail(-1);
                return null;
            }
            if (listener != null) listener.onSuccess(file);
            return file;
        }

        File file = getCacheFile(imageChooser);
        Object lock = fileLocks.computeIfAbsent(file.getPath(), path -> new Object());
        int errorCode;
        synchronized (lock) {
            errorCode = file.isFile() ? 200 : download(imageChooser.getImageUrl(), file, listener);
        }
        if (errorCode != 200) {
            if (listener != null) listener.onFail(errorCode);
            return null;
        }
        if (listener != null) listener.onSuccess(file);
        return file;
    }

    /**
     * @return 200 when written, the HTTP status when refused, 0 when it failed otherwise
     */
    private int download(String url, File target, @Nullable ImageLoadListener listener) {
        if (url == null) return 0;
        File temp = new File(target.getPath() + ".part");
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                QLog.w(TAG, "Image download failed [%d]: %s", response.code(), url);
                return response.isSuccessful() ? 0 : response.code();
            }
            long length = body.contentLength();
            long read = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (listener != null && length > 0) listener.onProgress((float) read / length);
                }
            }
            if (!temp.renameTo(target)) {
                QLog.w(TAG, "Can't keep the image file %s", target);
                temp.delete();
                return 0;
            }
            return 200;
        } catch (IOException | IllegalArgumentException e) {
            QLog.w(e, TAG, "Image download failed: %s", url);
            temp.delete();
            return 0;
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps the longer side at least sampleSize
     * pixels (no reduction for 0), and never larger than the maximum texture size.
     */
    @Nullable
    private Bitmap decode(File file, int sampleSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= 0) {
            QLog.w(TAG, "Not an image: %s", file);
            return null;
        }
        int maxSize = getMaximumTextureSize();
        int inSampleSize = 1;
        while ((sampleSize > 0 && longer / (inSampleSize * 2) >= sampleSize) || longer / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = DEFAULT_BITMAP_CONFIG;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    // ---- files ----

    /**
     * The directory of the app's image files (downloads and saved images), in its cache; made
     * when missing.
     */
    public File getImageDirectory() {
        File directory = new File(BelsatroSettings.getContext().getCacheDir(), IMAGE_DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            QLog.w(TAG, "Can't make the image directory %s", directory);
        }
        return directory;
    }

    /**
     * Writes the bitmap as a JPEG at the config's image compression (BelsatroSettings.config()
     * .getImageCompression()), making the parent directories. False when it can't be written.
     */
    public boolean saveImageToFile(Bitmap bitmap, File file) {
        return writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, BelsatroSettings.config().getImageCompression());
    }

    /**
     * Writes the bitmap in the format and quality given, making the parent directories. False when
     * it can't be written.
     */
    public boolean saveImageToFile(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        return writeBitmap(bitmap, file, format, quality);
    }

    /**
     * Decodes source, turns it upright by its EXIF orientation when rotateByExif is set, scales it
     * so its longer side is at most maxSize (never up), and writes it to target in the format and
     * quality given; source and target may be the same file.
     *
     * @return target, or null when source can't be read or target can't be written
     */
    @Nullable
    public File scaleImageDown(File source, File target, int maxSize, boolean rotateByExif, Bitmap.CompressFormat format, int quality) {
        if (source == null || target == null) return null;
        int rotation = rotateByExif ? getExifRotation(source) : 0;
        Bitmap bitmap = decode(source, maxSize);
        if (bitmap == null) return null;

        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f || rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return writeBitmap(bitmap, target, format, quality) ? target : null;
    }

    private static int getExifRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static boolean writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || file == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            QLog.w(e, TAG, "Can't write the image %s", file);
            return false;
        }
    }

    /**
     * True when the file starts with the GIF signature "GIF8".
     */
    static boolean isGif(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(head) == 4 && "GIF8".equals(new String(head, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A soft copy of the bitmap: shrunk BLUR_FACTOR times and scaled back with filtering.
     */
    static Bitmap blur(Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / BLUR_FACTOR);
        int height = Math.max(1, bitmap.getHeight() / BLUR_FACTOR);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * The GPU's largest texture side (GL_MAX_TEXTURE_SIZE as EGL reports the largest pbuffer),
     * read once; 2048 when it can't be read. A bitmap larger than this can't be drawn.
     */
    public synchronized int getMaximumTextureSize() {
        if (maximumTextureSize > 0) return maximumTextureSize;
        int size = 0;
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) {
                int[] count = new int[1];
                EGL14.eglGetConfigs(display, null, 0, 0, count, 0);
                EGLConfig[] configs = new EGLConfig[count[0]];
                EGL14.eglGetConfigs(display, configs, 0, count[0], count, 0);
                int[] value = new int[1];
                for (EGLConfig config : configs) {
                    EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_MAX_PBUFFER_WIDTH, value, 0);
                    size = Math.max(size, value[0]);
                }
                EGL14.eglTerminate(display);
            }
        } catch (RuntimeException | LinkageError e) {
            QLog.w(TAG, "Can't read the maximum texture size: %s", e);
        }
        maximumTextureSize = size > 0 ? size : FALLBACK_TEXTURE_SIZE;
        return maximumTextureSize;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
