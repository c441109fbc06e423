/*
 * Sends set_slave_status as an authorized GET with login, plus delete=1 to delete or delete=0 to
 * restore, and client, engine and session. The result is a plain MementoResultBase holding only
 * what execute sets on it.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks a team user deleted, or restores one.
 */
public class MementoDeleteSlaveUserCommand extends MementoCommandWithAuthorizeBase<MementoResultBase> {

    private String login;
    private boolean delete;

    public MementoDeleteSlaveUserCommand(String sessionId, String login, boolean delete) {
        super(sessionId);
        this.login = login;
        this.delete = delete;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "set_slave_status";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        // A null login is left out of the URL by buildURL rather than sent empty.
        params.put("login", login);
        params.put("delete", delete ? "1" : "0");
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
