/*
 * Requests a password reset for an email with an unauthenticated GET to reset_pass. Because it
 * extends MementoCommandBase directly, it sends no session parameter and no body, only email,
 * client and engine.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class ResetMementoServerPassCommand extends MementoCommandBase<MementoResultBase> {

    private String email;

    public ResetMementoServerPassCommand(String email) {
        this.email = email;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "reset_pass";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
