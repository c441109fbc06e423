/*
 * Builds the request that deletes one catalog template by id. The session id goes to the base
 * class, and the command is sent as a "templ_delete" GET with the id as its only parameter and no
 * body. The reply is read into the plain base result.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class DeleteTemplateCommand extends MementoCommandWithAuthorizeBase<MementoResultBase> {
    private long id;

    public DeleteTemplateCommand(String sessionId, long id) {
        super(sessionId);
        this.id = id;
    }

    @Override
    protected boolean isHaveRequestBody() {
        // The id travels only as a parameter.
        return false;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "templ_delete";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Sent as decimal text, e.g. 42 becomes "42".
        params.put("id", String.valueOf(id));
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
