/*
 * Result of the template fetch: only a 200 reply is treated as having a body, and setBody copies
 * its "body" string. getString throws JSONException when the key is missing.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.results.MementoResultBase;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTemplateResult extends MementoResultBase {
    private String templateBody;

    @Override
    public boolean haveResponseBody(int responseCode) {
        return responseCode == 200;
    }

    @Override
    public void setBody(JSONObject body) throws JSONException {
        templateBody = body.getString("body");
    }

    /**
     * JSON text of the template: its field templates and entry pages.
     */
    public String getTemplateBody() {
        return templateBody;
    }
}
