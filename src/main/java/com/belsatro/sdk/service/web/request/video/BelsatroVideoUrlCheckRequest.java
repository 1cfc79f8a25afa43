/*
 * Checks a video URL by sending an HTTP HEAD request, so only the status and headers come back and
 * no body is sent. The request is named after the URL and uses plain OkHttp Response handlers;
 * both result hooks leave the response unused.
 */
package com.belsatro.sdk.service.web.request.video;

import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;

import okhttp3.Request;
import okhttp3.Response;

public class BelsatroVideoUrlCheckRequest extends BaseBelsatroRequest<Response, Response> {

    private final String url;

    public BelsatroVideoUrlCheckRequest(String url) {
        super(RequestNameBuilder.build("CheckVideoUrl[", url, "]"), new OkSimpleResponseHandler(), new OkSimpleResponseHandler());
        this.url = url;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder) {
        requestBuilder
                .url(url)
                .head();
    }

    @Override
    public Request makeRequest() {
        Request.Builder builder = new Request.Builder();
        // A new builder starts with no headers, so only what setupRequest adds is on this request.
        setupRequest(builder);
        return builder.build();
    }

    @Override
    public void handleErrorResult(int responseCode, Response okResponse) {

    }

    @Override
    public void handleSuccessResult(int responseCode, Response okResponse) {

    }
}
