/*
 * Sends "templ_list_my" as a GET with no parameters and no body. The session id handed to the base
 * class decides whose templates are listed. The reply is read into the same ListTemplatesResult
 * type as the catalog listing.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the templates the signed-in user shared.
 */
public class ListMyTemplatesCommand extends MementoCommandWithAuthorizeBase<ListTemplatesResult> {

    public ListMyTemplatesCommand(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    protected ListTemplatesResult createResultInstance() {
        return new ListTemplatesResult();
    }

    @Override
    public String getCommandName() {
        return "templ_list_my";
    }

    @Override
    public Map<String, String> getCommandParams() {
        // Empty on purpose: the user comes from the session, not from a parameter.
        return new HashMap<String, String>();
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
