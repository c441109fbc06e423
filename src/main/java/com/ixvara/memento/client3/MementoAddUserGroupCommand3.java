/*
 * Creates a team user group by title through add_group3, whose attribute carries only the title
 * and a null library UUID. AddUserGroupResult reads the returned "group" object with Gson into a
 * UserGroupModel3 after the inherited setBody.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.UserGroupModel3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group of team users.
 */
public class MementoAddUserGroupCommand3 extends MementoLibraryCommandBase3<MementoAddUserGroupCommand3.AddUserGroupResult, MementoAddUserGroupCommand3.AddUserGroupAttr> {

    public static class AddUserGroupAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("title") private String mTitle;

        public AddUserGroupAttr(String title) {
            super(null, 0, 0);
            mTitle = title;
        }
    }

    public static class AddUserGroupResult extends MementoResultBase3 {
        private UserGroupModel3 mGroup;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On error the group stays null; a success body without "group" throws JSONException
            // from getJSONObject.
            if (isHaveError()) return;
            // Converted through its JSON text because Gson reads strings, not org.json objects.
            mGroup = new Gson().fromJson(body.getJSONObject("group").toString(), UserGroupModel3.class);
        }

        public UserGroupModel3 getGroup() {
            return mGroup;
        }
    }

    public MementoAddUserGroupCommand3(String sessionId, String title) {
        super(sessionId, new AddUserGroupAttr(title));
    }

    @Override
    public String getCommandName() {
        return "add_group3";
    }

    @Override
    protected AddUserGroupResult createResultInstance() {
        return new AddUserGroupResult();
    }
}
