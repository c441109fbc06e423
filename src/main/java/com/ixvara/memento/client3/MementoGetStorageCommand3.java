/*
 * Reads the user's storage description with an authorized GET that carries no body and no
 * parameters. After the response, GetStorageResult.setBody first lets MementoResultBase3 record
 * any "error". Only on success does it map the "storage" object into a UserStorageModel3 with
 * Gson.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetStorageCommand3 extends MementoCommandWithAuthorizeBase<MementoGetStorageCommand3.GetStorageResult> {

    public static class GetStorageResult extends MementoResultBase3 {
        /**
         * Stays null when the reply carried an error.
         */
        private UserStorageModel3 mStorage;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // The storage key is required: a successful reply without it makes getJSONObject throw
            // JSONException instead of leaving the field null.
            mStorage = new Gson().fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
        }

        public UserStorageModel3 getStorage() {
            return mStorage;
        }
    }

    public MementoGetStorageCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_storage3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    protected GetStorageResult createResultInstance() {
        return new GetStorageResult();
    }
}
