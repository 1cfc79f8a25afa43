package com.belsatro.sdk.util.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: closing streams quietly and turning a picked content uri into a local file.
 * Content uris are copied into the app's cache ("uploads/" for picked files, "images/" for
 * picked images), so later writes never touch the user's original.
 */
public class FileUtilEngine {

    private static final String TAG = "FileUtilEngine";
    private static final String UPLOAD_DIR = "uploads";
    private static final String IMAGE_DIR = "images";

    public FileUtilEngine() {
    }

    /**
     * Closes each non-null item in order; a failure is logged and the rest are still closed.
     */
    public void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                QLog.w(e, TAG, "Problem closing %s", closeable);
            }
        }
    }

    /**
     * The file's display name and a readable local copy of it. A file:// uri is used as it is.
     * Null when the uri is null or can't be read. Blocking: call it off the UI thread.
     */
    @Nullable
    public Pair<String, File> getFileAndNameFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            return file.exists() ? Pair.create(file.getName(), file) : null;
        }
        String name = getDisplayName(context, uri);
        File file = copyToCache(context, uri, UPLOAD_DIR, name);
        return file == null ? null : Pair.create(name, file);
    }

    /**
     * A local file path for the image: the path of a file:// uri (or of a plain path), otherwise
     * the path of a copy in the cache. Null when the uri is null or can't be read.
     */
    @Nullable
    public String getLocalImagePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        Context context = BelsatroSettings.getContext();
        File file = copyToCache(context, uri, IMAGE_DIR, getDisplayName(context, uri));
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * OpenableColumns.DISPLAY_NAME, else the uri's last path segment, else "file"; a "/" in it
     * becomes "_".
     */
    private String getDisplayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            QLog.w(e, TAG, "Unable to read the name of %s", uri);
        }
        if (CTextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (CTextUtils.isEmpty(name)) {
            name = "file";
        }
        return name.replace('/', '_');
    }

    @Nullable
    private File copyToCache(Context context, Uri uri, String dirName, String name) {
        File dir = new File(context.getCacheDir(), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            QLog.w(TAG, "Unable to create %s", dir);
            return null;
        }
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return file;
        } catch (IOException | RuntimeException e) {
            QLog.w(e, TAG, "Unable to copy %s", uri);
            close(out);
            out = null;
            if (file.exists() && !file.delete()) {
                QLog.w(TAG, "Unable to delete %s", file);
            }
            return null;
        } finally {
            close(in, out);
        }
    }
}
