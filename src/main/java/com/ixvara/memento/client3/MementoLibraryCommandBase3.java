/*
 * Base for commands that act on one library: each subclass supplies its own attribute object and
 * result type. This class sends an authorized POST with no query parameters, whose body is that
 * object serialized by Gson. Subclass attribute classes extend MementoLibraryAttrBase, so their
 * own fields and the base lib, model_version and data_version end up in one flat JSON object.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A command on one library: POST with the Gson JSON of its attributes as the body.
 */
public abstract class MementoLibraryCommandBase3<R extends MementoResultBase3, A extends MementoLibraryCommandBase3.MementoLibraryAttrBase> extends MementoCommandWithAuthorizeBase<R> {

    public static class MementoLibraryAttrBase {
        @SerializedName("lib") private String mLibUUID;
        @SerializedName("model_version") private long mModelVersion;
        @SerializedName("data_version") private long mDataVersion;

        public MementoLibraryAttrBase(String libUUID, long modelVersion, long dataVersion) {
            mLibUUID = libUUID;
            mModelVersion = modelVersion;
            mDataVersion = dataVersion;
        }
    }

    /**
     * Read only when the body is built, so changes made to this object after construction still
     * reach the request.
     */
    protected A attr;

    public MementoLibraryCommandBase3(String sessionId, A attr) {
        super(sessionId);
        this.attr = attr;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<String, String>();
    }

    @Override
    protected String getRequestBody() {
        // Gson leaves out null fields by default, so an attribute with a null library UUID, for
        // example, is sent without lib.
        return new Gson().toJson(attr);
    }
}
