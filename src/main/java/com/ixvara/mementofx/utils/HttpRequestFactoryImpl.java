/*
 * Serves HTTP-backed requests: the last path segment comes from URIUtils, and get performs a
 * blocking OkHttp GET that returns the whole response body as text.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.IHttpRequestFactory;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpRequestFactoryImpl implements IHttpRequestFactory {

    @Override
    public String getLastPathSegment(String path) {
        return URIUtils.getLastUriPath(path);
    }

    @Override
    public String get(String url) throws IOException {
        // A new client is built on each call, so no connection state is shared between calls.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Response result = client.newCall(request).execute();
        // A non-2xx status gives null instead of an exception; network failures still throw
        // IOException.
        if (!result.isSuccessful()) {
            // Closing the unread body releases the connection.
            result.body().close();
            return null;
        }
        return result.body().string();
    }
}
