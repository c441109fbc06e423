/*
 * Holds the outcome of an authorization request, read entirely from the response headers rather
 * than from a body.
 */
package com.ixvara.memento.client.results;

import java.util.Map;

public class AuthorizeResult extends MementoResultBase {

    private String _sessionId;
    private boolean _corporate;
    private boolean _catalogModerator;
    private String _username;
    private String _cloudFeatures;

    public AuthorizeResult() {
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        super.setHeaders(headers);
        // Fields are filled only on status 200, so the response code must be set before the
        // headers are passed in; on any other status they stay null or false.
        if (this.getResponseCode() == 200) {
            _sessionId = headers.get("session");
            // A flag is true only when its header is exactly 'true'; a missing header or any other
            // text, such as 'TRUE', gives false.
            _corporate = headers.get("corporate") != null && headers.get("corporate").equals("true");
            _catalogModerator = headers.get("catalog_moderator") != null && headers.get("catalog_moderator").equals("true");
            _username = headers.get("username");
            _cloudFeatures = headers.get("features");
        }
    }

    public String getUsername() {
        return _username;
    }
    public String getSessionId() {
        return _sessionId;
    }
    public boolean isCorporate() {
        return _corporate;
    }
    public String getCloudFeatures() {
        return _cloudFeatures;
    }
    public boolean isCatalogModerator() {
        return _catalogModerator;
    }

    @Override
    public String toString() {
        String str = super.toString();
        if (this._sessionId != null) {
            str += " session " + this._sessionId;
        }
        return str;
    }
}
