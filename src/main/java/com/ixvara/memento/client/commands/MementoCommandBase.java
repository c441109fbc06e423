/*
 * Runs one server command synchronously and fills a new result object. execute builds the URL from
 * the command name and parameters plus shared client settings and sends the request. It then gives
 * the result the status code, lower-cased headers, and either an error text or, for code 200, the
 * parsed JSON body through setBody. Subclasses supply the name, parameters, method and result
 * type; the body, read timeout and parameter set have defaults that can be overridden.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.MementoClientSettings;
import com.ixvara.memento.client.results.MementoResultBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the cloud server: GET or POST to serverURL/commandName with the command's
 * parameters in the query string and, if it has one, a JSON body.
 */
public abstract class MementoCommandBase<T extends MementoResultBase> {

    protected abstract T createResultInstance();

    public abstract String getCommandName();

    public abstract Map<String, String> getCommandParams();

    public abstract String getRequestMethod();

    protected boolean isHaveRequestBody() {
        return false;
    }

    protected String getRequestBody() {
        return null;
    }

    protected int getReadTimeout() {
        return 30000;
    }

    /**
     * An insertion-ordered copy with client and engine added last, so a command parameter with
     * either name is overwritten; subclasses append theirs after calling this.
     */
    protected Map<String, String> getAllParams() {
        Map<String, String> params = new LinkedHashMap<>(getCommandParams());
        params.put("client", MementoClientSettings.MEMENTO_CLIENT_ID);
        params.put("engine", String.valueOf(MementoClientSettings.getInstance().getEngineVersion()));
        return params;
    }

    protected String buildURL() {
        StringBuilder url = new StringBuilder(MementoClientSettings.getInstance().getServerURL())
                .append('/').append(getCommandName());
        char sep = '?';
        for (Map.Entry<String, String> p : getAllParams().entrySet()) {
            // Null values are left out; keys and values are form-encoded in UTF-8, so email "a
            // b@c" becomes email=a+b%40c.
            if (p.getValue() == null) continue;
            url.append(sep).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return url.toString();
    }

    public T execute() throws IOException {
        String url = buildURL();
        String method = getRequestMethod();
        if (MementoClientSettings.debugLogger != null) {
            // An anonymous subclass has an empty simple name, so its superclass name is logged
            // instead.
            Class<?> type = getClass().isAnonymousClass() ? getClass().getSuperclass() : getClass();
            MementoClientSettings.debugLogger.log(type.getSimpleName() + " " + method + " " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(getReadTimeout());
            // A GET never carries a body, even when isHaveRequestBody is true, as it is in the
            // authorized base.
            if (isHaveRequestBody() && !"GET".equals(method)) {
                byte[] body = String.valueOf(getRequestBody()).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }

            T result = createResultInstance();
            int code = connection.getResponseCode();
            result.setResponseCode(code);

            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    // The null key is the status line; names are lower-cased so the "error" lookup
                    // ignores case, and the first one seen among case variants wins.
                    headers.putIfAbsent(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            result.setHeaders(headers);

            // getErrorStream may return null, which readBody turns into an empty string.
            String body = readBody(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            try {
                // Every code but 200, other 2xx codes included, is an error: a body starting with
                // "{" gives its "error" field, other text is used whole, and an empty result falls
                // back to the "error" header; for example 404 with {"error":"no lib"} sets "no
                // lib".
                if (code != HttpURLConnection.HTTP_OK) {
                    String error = body;
                    if (body.startsWith("{")) {
                        error = new JSONObject(body).optString("error", null);
                    }
                    if (error == null || error.isEmpty()) {
                        error = headers.get("error");
                    }
                    result.setError(error);
                } else if (result.haveResponseBody(code)) {
                    result.setBody(new JSONObject(body));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // Trimmed so leading whitespace cannot hide the "{" test in execute.
            return out.toString(StandardCharsets.UTF_8).trim();
        }
    }
}
