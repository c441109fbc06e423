/*
 * Sends a user name and a list of group ids through the library POST flow. The reply is only
 * checked for an error, so the plain MementoResultBase3 serves as the result type.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Replaces the groups a team user belongs to.
 */
public class MementoSetUserGroupsCommand3 extends MementoLibraryCommandBase3<MementoResultBase3, MementoSetUserGroupsCommand3.SetUserGroupsAttr> {

    public static class SetUserGroupsAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("user") private String mUser;
        @SerializedName("groups") private List<Long> mGroups;

        public SetUserGroupsAttr(String user, Collection<Long> groups) {
            // The null library UUID is left out of the body by Gson, and both versions are sent as
            // 0.
            super(null, 0, 0);
            mUser = user;
            // Copied into a new list, so the caller's collection can change afterwards; a null
            // collection throws NullPointerException.
            mGroups = new ArrayList<Long>(groups);
        }
    }

    public MementoSetUserGroupsCommand3(String sessionId, String user, Collection<Long> groups) {
        super(sessionId, new SetUserGroupsAttr(user, groups));
    }

    @Override
    public String getCommandName() {
        return "set_user_groups3";
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }
}
