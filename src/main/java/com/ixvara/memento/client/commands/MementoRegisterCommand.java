/*
 * Builds the 'register' request from a login, password and email, with an optional master and a
 * send-password flag set before the request is made. The response is read into a plain
 * MementoResultBase, which holds only the status code and error text.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class MementoRegisterCommand extends MementoCommandBase<MementoResultBase> {

    private String login, pass, email, master;
    private boolean sendPass;

    public MementoRegisterCommand(String login, String pass, String email) {
        this.login = login;
        this.pass = pass;
        this.email = email;
    }

    public MementoRegisterCommand setSendPass(boolean sendPass) {
        this.sendPass = sendPass;
        return this;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "register";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("login", login);
        params.put("pass", pass);
        params.put("email", email);
        // send_pass is added only when requested and master only when non-null, so by default
        // neither parameter is sent.
        if(sendPass) params.put("send_pass", "1");
        if(master != null) params.put("master", master);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

}
