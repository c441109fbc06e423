package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a version-3 command: a JSON body on 200, which may still carry an "error".
 */
public class MementoResultBase3 extends MementoResultBase {

    @Override
    public void setBody(JSONObject body) throws JSONException {
        String error = body.optString("error", null);
        if (error != null) setError(error);
    }

    public boolean isHaveError() {
        return getError() != null;
    }

    @Override
    public boolean haveResponseBody(int responseCode) {
        return responseCode == 200;
    }
}
