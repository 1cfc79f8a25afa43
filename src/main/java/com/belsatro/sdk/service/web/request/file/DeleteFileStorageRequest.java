/*
 * Sends an authenticated DELETE for the file named by fileKey, with the user key as query
 * parameter "u". The key has to be set through the chainable setFileKey before the request runs.
 * Nothing in the response is read, and both result handlers do nothing.
 */
package com.belsatro.sdk.service.web.request.file;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Deletes an uploaded file from storage by the key FetchUploadFileUrl gave it. Nothing is stored
 * locally for files.
 */
public class DeleteFileStorageRequest extends BaseBelsatroRequest<Response, Response> {

    /**
     * Not final because it comes from setFileKey after construction; null until then.
     */
    private String fileKey;

    public DeleteFileStorageRequest() {
        super(new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    /**
     * Returns this so the key can be set inline where the request is created.
     */
    public DeleteFileStorageRequest setFileKey(String fileKey) {
        this.fileKey = fileKey;
        return this;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        // Without a key the builder gets no url, so the request fails.
        if (fileKey == null) {
            w("No file key to delete");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_delete_file, fileKey), params);
        builder.url(url).delete();
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable Response response) {
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }
}
