/*
 * Requests one catalog template by id without a session, unlike the delete and my-templates
 * commands, which hand one to their base class. The reply is read into a GetTemplateResult whose
 * body holds the template's JSON text.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandBase;

import java.util.HashMap;
import java.util.Map;

public class GetTemplateCommand extends MementoCommandBase<GetTemplateResult> {
    private long id;

    public GetTemplateCommand(long id) {
        this.id = id;
    }

    @Override
    protected GetTemplateResult createResultInstance() {
        return new GetTemplateResult();
    }

    @Override
    public String getCommandName() {
        return "templ_get";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
