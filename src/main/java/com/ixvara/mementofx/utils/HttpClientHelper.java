/*
 * Sends HTTP GET requests through one shared transport, with exponential back-off retries, the
 * app's user agent and a JSON parser set on each request. The caller owns the returned response.
 */
package com.ixvara.mementofx.utils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;

public class HttpClientHelper {
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    public static HttpResponse get(String url) throws IOException {
        return get(url, new HttpHeaders());
    }


    public static HttpResponse get(String url, HttpHeaders headers) throws IOException {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
        request.setUnsuccessfulResponseHandler(
                new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
        request.setIOExceptionHandler(
                new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        // Three retries allow up to four attempts in all.
        request.setNumberOfRetries(3);
        // The user agent is written into the caller's headers object, so a headers instance that
        // is reused keeps it.
        headers.setUserAgent(SystemUtils.getUserAgent());
        request.setHeaders(headers);
        // The parser lets callers read the body with parseAs into JSON-mapped classes.
        request.setParser(new JsonObjectParser(new GsonFactory()));
        return request.execute();
    }
}
