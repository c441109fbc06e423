/*
 * Base class for response results. It stores the status code and error text. Its setBody,
 * setHeaders and haveResponseBody are no-op defaults that subclasses override to read a response.
 */
package com.ixvara.memento.client.results;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoResultBase {
    private int _responseCode;
    private String _error;


    public MementoResultBase() {
    }

    public int getResponseCode() {
        return this._responseCode;
    }

    public void setResponseCode(int responseCode) {
        this._responseCode = responseCode;
    }

    public void setBody(JSONObject body) throws JSONException {
    }

    public void setHeaders(Map<String, String> headers) {
    }

    public String getError() {
        return this._error;
    }

    public void setError(String error) {
        this._error = error;
    }

    public boolean haveResponseBody(int responseCode) {
        return false;
    }

    @Override
    public String toString() {
        // Produces the code, plus the error when it is non-empty, e.g. '403 error:denied'.
        String str = String.valueOf(_responseCode);
        if (this._error != null && this._error.length() > 0) {
            str += " error:" + this._error;
        }
        return str;
    }
}
