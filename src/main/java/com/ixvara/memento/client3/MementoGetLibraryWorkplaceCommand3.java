/*
 * Asks the server for the workplace nodes of one library through the POST flow of
 * MementoLibraryCommandBase3, then parses the reply into two maps. Gson serializes WorkplaceAttr
 * as the request body, so the server receives lib, model_version, a data_version of 0 and
 * workplace_version. createResultInstance creates GetWorkplaceResult, and setBody fills it once
 * the response arrives.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the workplace nodes of a library changed since the given workplace version. A node
 * value "ghost" means the node was deleted.
 */
public class MementoGetLibraryWorkplaceCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult, MementoGetLibraryWorkplaceCommand3.WorkplaceAttr> {

    public static class WorkplaceAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("workplace_version") private long mWorkplaceVersion;

        public WorkplaceAttr(String libUUID, long modelVersion, long workplaceVersion) {
            // The data version is always sent as 0; the workplace version is the value the caller
            // chooses.
            super(libUUID, modelVersion, 0);
            mWorkplaceVersion = workplaceVersion;
        }
    }

    public static class GetWorkplaceResult extends MementoResultBase3 {
        /**
         * Both maps start empty and stay empty when the reply has an error or lacks the matching
         * key, so callers get an empty map rather than null in those cases.
         */
        private Map<String, String> mNodes = new HashMap<String, String>();
        private Map<String, String> mSharedNodes = new HashMap<String, String>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            Gson gson = new Gson();
            // The nested object is turned back into text and read again by Gson as a
            // String-to-String map. A key that is present but holds a value that is not an object
            // makes getJSONObject throw JSONException.
            if (body.has("nodes")) mNodes = gson.fromJson(body.getJSONObject("nodes").toString(), new TypeToken<Map<String, String>>(){}.getType());
            if (body.has("shared_nodes")) mSharedNodes = gson.fromJson(body.getJSONObject("shared_nodes").toString(), new TypeToken<Map<String, String>>(){}.getType());
        }

        public Map<String, String> getNodes() {
            return mNodes;
        }

        public Map<String, String> getSharedNodes() {
            return mSharedNodes;
        }
    }

    public MementoGetLibraryWorkplaceCommand3(String sessionId, WorkplaceAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "get_workplace3";
    }

    @Override
    protected GetWorkplaceResult createResultInstance() {
        return new GetWorkplaceResult();
    }
}
