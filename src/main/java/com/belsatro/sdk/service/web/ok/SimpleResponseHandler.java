package com.belsatro.sdk.service.web.ok;

import okhttp3.Response;

/**
 * Hands the OkHttp response itself to the request, for requests that need only its code and
 * headers or read the body themselves (while they handle it, before the response is closed).
 */
public class SimpleResponseHandler implements OkCommand.ResponseHandler<Response> {

    @Override
    public Response handleResponse(Response response) {
        return response;
    }
}
