/*
 * Writes workplace nodes of a library. SetWorkplaceAttr reuses WorkplaceAttr, so the POST body
 * carries lib, model_version, data_version 0, workplace_version and the nodes map.
 * SetWorkplaceResult reads back the workplace version after MementoResultBase3 has checked for an
 * error.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends changed workplace nodes of a library and gets the new workplace version.
 */
public class MementoSetLibraryWorkplaceCommand3 extends MementoLibraryCommandBase3<MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult, MementoSetLibraryWorkplaceCommand3.SetWorkplaceAttr> {

    public static class SetWorkplaceAttr extends MementoGetLibraryWorkplaceCommand3.WorkplaceAttr {
        @SerializedName("nodes") private Map<String, String> mNodes;

        public SetWorkplaceAttr(String libUUID, long modelVersion, long workplaceVersion, Map<String, String> nodes) {
            super(libUUID, modelVersion, workplaceVersion);
            // Copies the caller's map, so later changes to it do not alter the request; a null map
            // throws NullPointerException here.
            mNodes = new HashMap<String, String>(nodes);
        }
    }

    public static class SetWorkplaceResult extends MementoResultBase3 {
        /**
         * Stays 0 when the reply carried an error.
         */
        private long mWorkplaceVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Required in a successful reply; a missing key throws JSONException.
            mWorkplaceVersion = body.getLong("workplace_version");
        }

        public long getWorkplaceVersion() {
            return mWorkplaceVersion;
        }
    }

    public MementoSetLibraryWorkplaceCommand3(String sessionId, SetWorkplaceAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "set_workplace3";
    }

    @Override
    protected SetWorkplaceResult createResultInstance() {
        return new SetWorkplaceResult();
    }
}
