/*
 * Adds the session id as the "session" parameter, put after the base parameters so it overrides
 * one of that name. It is read at each execute, so setSessionId affects later runs of the same
 * object. It defaults isHaveRequestBody to true, though execute still skips the body for GET.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.Map;

/**
 * A command sent with the session of the signed-in user.
 */
public abstract class MementoCommandWithAuthorizeBase<T extends MementoResultBase> extends MementoCommandBase<T> {

    private String sessionId;

    public MementoCommandWithAuthorizeBase(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    protected String getSessionId() {
        return sessionId;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected Map<String, String> getAllParams() {
        Map<String, String> params = super.getAllParams();
        params.put("session", sessionId);
        return params;
    }
}
