/*
 * Sends get_team3 with only the library UUID and reads the user list and team version in
 * GetLibraryTeamResult after the inherited setBody. A "users" array is required, so a success body
 * without it throws JSONException.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.UserProfileModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users who take part in a library: its owner and those given a right on it.
 */
public class MementoGetLibraryTeamCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryTeamCommand3.GetLibraryTeamResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public static class GetLibraryTeamResult extends MementoResultBase3 {
        private List<UserProfileModel3> mTeamUsers = new ArrayList<UserProfileModel3>();
        private long mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // Arrays.asList gives a fixed-size list: adding to or removing from getTeamUsers
            // throws UnsupportedOperationException.
            mTeamUsers = Arrays.asList(new Gson().fromJson(body.getJSONArray("users").toString(), UserProfileModel3[].class));
            // A missing "team_version" gives 0, as does an error reply, which returns before this
            // line.
            mTeamVersion = body.optLong("team_version", 0);
        }

        public List<UserProfileModel3> getTeamUsers() {
            return mTeamUsers;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }
    }

    public MementoGetLibraryTeamCommand3(String sessionId, String libUUID) {
        super(sessionId, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "get_team3";
    }

    @Override
    protected GetLibraryTeamResult createResultInstance() {
        return new GetLibraryTeamResult();
    }
}
