/*
 * Builds the 'auth' request from a login and password and supplies an AuthorizeResult to receive
 * the response.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.AuthorizeResult;

import java.util.HashMap;
import java.util.Map;

public class MementoAuthorizeCommand extends MementoCommandBase<AuthorizeResult> {

    private String login, pass;

    public MementoAuthorizeCommand(String login, String pass) {
        this.login = login;
        this.pass = pass;
    }

    @Override
    protected AuthorizeResult createResultInstance() {
        return new AuthorizeResult();
    }

    @Override
    public String getCommandName() {
        return "auth";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        // A login containing '@' is sent under the 'email' key and any other login under 'login',
        // e.g. 'a@b' goes out as email.
        params.put(login.contains("@") ? "email" : "login", login);
        params.put("pass", pass);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
