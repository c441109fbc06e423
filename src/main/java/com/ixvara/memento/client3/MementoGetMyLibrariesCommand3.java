/*
 * Requests 'get_libs3' with no body or extra parameters and parses the reply into
 * GetMyLibrariesResult. That result lets MementoResultBase3 handle the body first and stops if it
 * reports an error. Otherwise it reads the owned and managed library lists, the storage model and
 * an optional master name with Gson. getByUUID then searches the owned libraries.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetMyLibrariesCommand3 extends MementoCommandWithAuthorizeBase<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {

    public static class GetMyLibrariesResult extends MementoResultBase3 {
        private List<LibraryDescriptor3> mLibraries = new ArrayList<LibraryDescriptor3>();
        private List<LibraryDescriptor3> mManagedLibraries = new ArrayList<LibraryDescriptor3>();
        private UserStorageModel3 mUserStorage;
        private String master;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On an error the lists stay empty, and storage and master stay null.
            if(isHaveError()) return;
            Gson gson = new Gson();
            // 'libraries' and 'storage' are required and throw JSONException when missing, while
            // 'managed_libraries' and 'master' are optional.
            mLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("libraries").toString(), LibraryDescriptor3[].class));

            if(body.has("managed_libraries")) {
                mManagedLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("managed_libraries").toString(), LibraryDescriptor3[].class));
            }
            mUserStorage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // The null fallback leaves master null when the key is absent.
            master = body.optString("master", null);
        }

        public List<LibraryDescriptor3> getManagedLibraries() {
            return mManagedLibraries;
        }

        public List<LibraryDescriptor3> getLibraries() {
            return mLibraries;
        }

        public String getMaster() {
            return master;
        }

        public UserStorageModel3 getUserStorage() {
            return mUserStorage;
        }

        /**
         * Searches linearly through the owned list only, not the managed one. It returns null when
         * no UUID matches, including when uuid is null.
         */
        public LibraryDescriptor3 getByUUID(String uuid){
            for(LibraryDescriptor3 d : mLibraries){
                if(d.mModel.mUUID.equals(uuid)){
                    return d;
                }
            }
            return null;
        }
    }

    public MementoGetMyLibrariesCommand3(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_libs3";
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
    protected GetMyLibrariesResult createResultInstance() {
        return new GetMyLibrariesResult();
    }
}
