package com.belsatro.sdk.service.web.ok;

/**
 * The {@link SimpleResponseHandler} under the name the requests use with OkWeb: hands the OkHttp
 * response itself to the request.
 */
public class OkSimpleResponseHandler extends SimpleResponseHandler {
}
