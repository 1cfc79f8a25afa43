package com.belsatro.sdk.service.web.request.file;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the server where to upload a file: the answer, {"upload_url": "...", "file_key": "...",
 * "file_name": "..."}, gives the storage url the file is then sent to (UploadFileStorageRequest)
 * and the key it is known by afterwards (survey answers, DeleteFileStorageRequest).
 */
public class FetchUploadFileUrl extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * The file's name: the one asked for until the server answers with its own.
     */
    public String fileName;

    /**
     * Null until the request has succeeded.
     */
    public String uploadUrl;
    public String fileKey;

    public FetchUploadFileUrl(String fileName) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.fileName = fileName;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_file_upload_url), params);

        JsonObject payload = new JsonObject();
        payload.addProperty("file_name", fileName);

        builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        JsonObject json = BelsatroUtil.api().readJsonObject(reader);
        String url = getString(json, "upload_url");
        String key = getString(json, "file_key");
        // Without both there is nowhere to upload to: the request fails.
        if (CTextUtils.isEmpty(url) || CTextUtils.isEmpty(key)) {
            throw new IllegalStateException("No upload url or file key in the response");
        }
        uploadUrl = url;
        fileKey = key;
        String name = getString(json, "file_name");
        if (!CTextUtils.isEmpty(name)) {
            fileName = name;
        }
    }

    @Nullable
    private static String getString(@Nullable JsonObject json, String name) {
        JsonElement value = json != null ? json.get(name) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
