/*
 * Uploads a local file with a PUT to a given url, streaming it from disk through ProgressBody.
 * Before the request runs, the caller sets the file, the url and optionally a listener through the
 * chainable setters. setupRequest then picks the media type and attaches the body. While the body
 * is written, each change in whole percent goes through notifyProgress, which posts the call to
 * the UI thread.
 */
package com.belsatro.sdk.service.web.request.file;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Sends a file's bytes (PUT) to the storage url that FetchUploadFileUrl gave. The url is signed
 * by the server, so no auth headers go with it. While the bytes are written the progress
 * listener gets the percentage sent (0 to 100) on the UI thread.
 */
public class UploadFileStorageRequest extends BaseBelsatroRequest<Response, Response> {

    private File file;
    private String url;
    private BelsatroResultListener<Float> progressListener;

    public UploadFileStorageRequest() {
        super(new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(false);
    }

    public UploadFileStorageRequest setFile(File file) {
        this.file = file;
        return this;
    }

    public UploadFileStorageRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public UploadFileStorageRequest setProgressListener(@Nullable BelsatroResultListener<Float> progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // Without a file or url the builder gets no url, so the request fails.
        if (file == null || url == null) {
            w("No file or url to upload");
            return;
        }
        // The type is guessed from the file name's extension; an unknown one falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
        builder.url(url).put(new ProgressBody(file, mediaType));
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable Response response) {
        d("Uploaded %s", file.getName());
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    private void notifyProgress(float percent) {
        // The listener is read once into a local. The posted call therefore uses the listener
        // present when progress was reported, even if setProgressListener changes it before the UI
        // thread runs the call.
        final BelsatroResultListener<Float> listener = progressListener;
        if (listener != null) {
            BelsatroWorkService.runOnUiThread(() -> listener.onResult(percent));
        }
    }

    /**
     * The file as a request body, reporting each whole percent written.
     */
    private class ProgressBody extends RequestBody {

        private final File file;
        private final MediaType mediaType;

        ProgressBody(File file, MediaType mediaType) {
            this.file = file;
            this.mediaType = mediaType;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = file.length();
            long sent = 0;
            // Starting at -1 guarantees the first chunk reports, whatever its percent.
            int lastPercent = -1;
            byte[] buffer = new byte[8 * 1024];
            try (InputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    sent += read;
                    // sent is a long, so sent * 100 does not overflow an int. For example, a
                    // 20000-byte file read in 8192-byte chunks reports 40, 81 and 100. A zero
                    // total yields 100 rather than dividing by zero.
                    int percent = total > 0 ? (int) (sent * 100 / total) : 100;
                    // Only a changed percent is reported, so the listener is called about once per
                    // percent rather than once per chunk.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }
            }
        }
    }
}
