/*
 * Sends get_rights3 with only the library UUID and parses the answer in GetLibraryRightResult
 * after the inherited setBody. The "descriptor" object is required, while "rights" is optional:
 * when it is absent, getRights returns the initial empty list.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a library's descriptor and, for its managers, every right set on it.
 */
public class MementoGetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryRightCommand3.GetLibraryRightResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public static class GetLibraryRightResult extends MementoResultBase3 {
        private LibraryDescriptor3 mDescriptor;
        /**
         * Starts empty rather than null, so callers can iterate it when the body has no rights.
         */
        private List<LibraryRightModel3> mRights = new ArrayList<LibraryRightModel3>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On error both fields keep their initial values: a null descriptor and an empty list.
            if (isHaveError()) return;
            Gson gson = new Gson();
            mDescriptor = gson.fromJson(body.getJSONObject("descriptor").toString(), LibraryDescriptor3.class);
            if (body.has("rights")) {
                // Copied into an ArrayList so the list can be changed, unlike the fixed-size
                // Arrays.asList view.
                mRights = new ArrayList<LibraryRightModel3>(Arrays.asList(gson.fromJson(body.getJSONArray("rights").toString(), LibraryRightModel3[].class)));
            }
        }

        public LibraryDescriptor3 getDescriptor() {
            return mDescriptor;
        }

        public List<LibraryRightModel3> getRights() {
            return mRights;
        }
    }

    public MementoGetLibraryRightCommand3(String sessionId, String libUUID) {
        super(sessionId, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "get_rights3";
    }

    @Override
    protected GetLibraryRightResult createResultInstance() {
        return new GetLibraryRightResult();
    }
}
