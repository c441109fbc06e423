/*
 * Pulls a library model from the server by POSTing PullModelAttr, which adds the engine number to
 * the library UUID and versions. PullModelResult.setBody then fills the version, title, icon,
 * options, field templates and key, in that order, but only when MementoResultBase3 found no
 * error. After an error the getters return the initial defaults.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a library model: title, icon, options, field templates and key. Versions 0/0 ask for
 * the whole model.
 */
public class MementoPullModelCommand3 extends MementoLibraryCommandBase3<MementoPullModelCommand3.PullModelResult, MementoPullModelCommand3.PullModelAttr> {

    public static class PullModelAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("engine") private int mEngine;

        public PullModelAttr(String libUUID, long modelVersion, long dataVersion, int engine) {
            super(libUUID, modelVersion, dataVersion);
            mEngine = engine;
        }
    }

    public static class PullModelResult extends MementoResultBase3 {
        private long mModelVersion;
        private String mTitle;
        private String mIcon;
        private LibraryOptions3 mOptions;
        /**
         * Keyed by each template's UUID; starts empty, so an error reply or a reply without fields
         * gives an empty map.
         */
        private Map<String, FieldTemplateModel3> mFieldTemplates = new HashMap<String, FieldTemplateModel3>();
        private String mAESKey;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;

            Gson gson = new Gson();
            // model_version, title and icon are required: getLong and getString throw
            // JSONException when the key is missing.
            mModelVersion = body.getLong("model_version");
            mTitle = body.getString("title");
            mIcon = body.getString("icon");
            // Without options the result still holds a default LibraryOptions3, so
            // getLibraryOptions is non-null after a successful parse.
            mOptions = body.has("options")
                    ? gson.fromJson(body.getJSONObject("options").toString(), LibraryOptions3.class)
                    : new LibraryOptions3();
            JSONArray fields = body.optJSONArray("fields");
            // The null check in the loop condition makes a missing fields array skip the loop
            // entirely.
            for (int i = 0; fields != null && i < fields.length(); i++) {
                FieldTemplateModel3 field = gson.fromJson(fields.getJSONObject(i).toString(), FieldTemplateModel3.class);
                // When two templates share a UUID, only the later one is kept. For example,
                // templates A, B, A2 with UUIDs a, b, a give a map of a to A2 and b to B.
                mFieldTemplates.put(field.mTemplateUUID, field);
            }
            // Null when the reply has no aes_key.
            mAESKey = body.optString("aes_key", null);
        }

        public long getModelVersion() {
            return mModelVersion;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getIcon() {
            return mIcon;
        }

        public LibraryOptions3 getLibraryOptions() {
            return mOptions;
        }

        public Map<String, FieldTemplateModel3> getFieldTemplates() {
            return mFieldTemplates;
        }

        public String getAESKey() {
            return mAESKey;
        }
    }

    public MementoPullModelCommand3(String sessionId, PullModelAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "pull_model3";
    }

    @Override
    protected PullModelResult createResultInstance() {
        return new PullModelResult();
    }
}
