/*
 * Sets or clears the featured flag of a catalog template with an authorized GET to templ_feature;
 * for example id 42 with featured true gives the parameters id=42 and featured=1, besides client,
 * engine and session.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class SetTemplateFeatureCommand extends MementoCommandWithAuthorizeBase<MementoResultBase> {
    private long id;
    private boolean featured;

    public SetTemplateFeatureCommand(String sessionId, long id, boolean featured) {
        super(sessionId);
        this.id = id;
        this.featured = featured;
    }

    @Override
    protected boolean isHaveRequestBody() {
        // A GET alone already keeps execute from writing a body; this also overrides the
        // authorized base's default of true.
        return false;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "templ_feature";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        params.put("featured", featured ? "1" : "0");
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
