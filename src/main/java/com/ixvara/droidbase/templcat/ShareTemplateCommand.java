/*
 * Builds the share request's JSON once in the constructor and sends it as the POST body of
 * templ_share. The inherited isHaveRequestBody returns true, so execute writes getRequestBody's
 * text as UTF-8 JSON, while the URL carries only client, engine and session.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Publishes a library's field templates in the catalog.
 */
public class ShareTemplateCommand extends MementoCommandWithAuthorizeBase<MementoResultBase> {
    private final JSONObject body = new JSONObject();

    public ShareTemplateCommand(String sessionId, String templateBody, String title, String desc, int category, String icon, String lang) {
        super(sessionId);
        // org.json drops a key whose value is null, so a null argument leaves that key out of the
        // body rather than sending null.
        body.put("body", templateBody);
        body.put("title", title);
        body.put("desc", desc);
        body.put("cat", category);
        body.put("icon", icon);
        body.put("lang", lang);
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "templ_share";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    protected String getRequestBody() {
        return body.toString();
    }
}
