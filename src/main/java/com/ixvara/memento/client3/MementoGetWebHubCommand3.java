/*
 * Sends an authorized GET with no body or parameters and turns the reply into a page list and two
 * limit counts. The result object comes from createResultInstance and is filled by setBody, which
 * first defers to MementoResultBase3 for the error check.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.web.WebPageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every web page and site of the user, with the account's page and domain limits.
 */
public class MementoGetWebHubCommand3 extends MementoCommandWithAuthorizeBase<MementoGetWebHubCommand3.GetWebHubResult> {

    public static class GetWebHubResult extends MementoResultBase3 {
        /**
         * Public and mutable; holds an empty list when the reply had an error.
         */
        public List<WebPageModel> pages = new ArrayList<WebPageModel>();
        public int maxDomains;
        public int maxPages;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Gson reads the array into WebPageModel[], and copying the Arrays.asList view into a
            // new ArrayList gives a list that can grow or shrink. A reply without the pages key
            // throws JSONException.
            pages = new ArrayList<WebPageModel>(Arrays.asList(new Gson().fromJson(body.getJSONArray("pages").toString(), WebPageModel[].class)));
            // Absent limits read as 0. For example, a reply with only max_pages 50 gives
            // maxDomains 0 and maxPages 50.
            maxDomains = body.optInt("max_domains", 0);
            maxPages = body.optInt("max_pages", 0);
        }
    }

    public MementoGetWebHubCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_webhub3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    protected GetWebHubResult createResultInstance() {
        return new GetWebHubResult();
    }
}
