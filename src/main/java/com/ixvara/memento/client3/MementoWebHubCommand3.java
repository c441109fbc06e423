/*
 * One command class serves several web hub operations: the caller picks the server command name
 * and fills only the WebHubAttr values that operation uses. The POST body holds lib, zero versions
 * and whichever of pages, page and domain are non-null. WebHubResult returns an optional value
 * string.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;
import com.ixvara.web.WebPageModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web hub changes: a library's pages, a site, a domain's pages, taking and deleting a
 * domain. Each sends only the attributes it needs.
 */
public class MementoWebHubCommand3 extends MementoLibraryCommandBase3<MementoWebHubCommand3.WebHubResult, MementoWebHubCommand3.WebHubAttr> {

    public static class WebHubAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Typed List<?> so any element type can be passed; Gson writes each element according to
         * its runtime type.
         */
        @SerializedName("pages") private List<?> mPages;
        @SerializedName("page") private WebPageModel mPage;
        @SerializedName("domain") private String mDomain;

        /**
         * Pass null for the values an operation does not need; Gson omits null fields from the
         * body.
         */
        public WebHubAttr(String libUUID, List<?> pages, WebPageModel page, String domain) {
            super(libUUID, 0, 0);
            mPages = pages;
            mPage = page;
            mDomain = domain;
        }
    }

    public static class WebHubResult extends MementoResultBase3 {
        private String mValue;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Null when the reply has no value key.
            mValue = body.optString("value", null);
        }

        public String getValue() {
            return mValue;
        }
    }

    private final String commandName;

    public MementoWebHubCommand3(String sessionId, String commandName, WebHubAttr attr) {
        super(sessionId, attr);
        this.commandName = commandName;
    }

    @Override
    public String getCommandName() {
        // Returns whatever name was passed to the constructor, without any check.
        return commandName;
    }

    @Override
    protected WebHubResult createResultInstance() {
        return new WebHubResult();
    }
}
