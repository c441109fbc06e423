/*
 * Creates a library on the server by POSTing UploadLibrary, which adds title, icon, color and
 * engine to the UUID and the zero versions. UploadLibraryResult reads the model and data versions
 * returned in the reply.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new, empty library in the cloud.
 */
public class MementoUploadLibraryCommand3 extends MementoLibraryCommandBase3<MementoUploadLibraryCommand3.UploadLibraryResult, MementoUploadLibraryCommand3.UploadLibrary> {

    public static class UploadLibrary extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("title") private String mTitle;
        @SerializedName("icon") private String mIcon;
        @SerializedName("color") private int mColor;
        @SerializedName("engine") private int mEngine;

        public UploadLibrary(String libUUID, String title, String icon, int color, int engine) {
            // Both versions are always sent as 0 for this command.
            super(libUUID, 0, 0);
            mTitle = title;
            mIcon = icon;
            mColor = color;
            mEngine = engine;
        }
    }

    public static class UploadLibraryResult extends MementoResultBase3 {
        /**
         * Both stay 0 when the reply carried an error.
         */
        private long mModelVersion;
        private long mDataVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Both keys are required in a successful reply; getLong throws JSONException when
            // either is missing.
            mModelVersion = body.getLong("model_version");
            mDataVersion = body.getLong("data_version");
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public long getDataVersion() {
            return mDataVersion;
        }
    }

    public MementoUploadLibraryCommand3(String sessionId, UploadLibrary attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "upload_lib3";
    }

    @Override
    protected UploadLibraryResult createResultInstance() {
        return new UploadLibraryResult();
    }
}
