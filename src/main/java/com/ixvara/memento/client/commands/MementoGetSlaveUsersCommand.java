/*
 * Requests 'get_slave_users' with a session id passed to the authorized base class, sending no
 * body and no extra parameters. SlaveUsersResult accepts a body only for HTTP 200. From that body
 * it fills the user list, group list, storage model and remaining-user count with Gson. SlaveUser
 * is the per-user record, whose single-letter JSON keys map to login, email, deleted flag and
 * group ids.
 */
package com.ixvara.memento.client.commands;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetSlaveUsersCommand extends MementoCommandWithAuthorizeBase<MementoGetSlaveUsersCommand.SlaveUsersResult> {

    public MementoGetSlaveUsersCommand(String sessionId) {
        super(sessionId);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_slave_users";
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
    protected SlaveUsersResult createResultInstance() {
        return new SlaveUsersResult();
    }

    /**
     * Its title is the login, so titled lists of these users show logins.
     */
    public static class SlaveUser implements ITitledObject {
        @SerializedName("l") private String login;
        @SerializedName("e") private String email;
        @SerializedName("d") private boolean deleted;
        /**
         * Gson builds users through the no-argument constructor, so a JSON user without a 'g' key
         * keeps this empty list.
         */
        @SerializedName("g") private List<Long> groups = new ArrayList<Long>();

        public SlaveUser(String login, String email) {
            this.login = login;
            this.email = email;
        }
        public SlaveUser() {
        }
        public void setGroups(List<Long> groups) {
            this.groups = groups;
        }
        public List<Long> getGroups() {
            return groups;
        }
        public String getLogin() {
            return login;
        }
        public String getEmail() {
            return email;
        }
        public boolean isDeleted() {
            return deleted;
        }
        /**
         * Setters return this, so calls can be chained.
         */
        public SlaveUser setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }
        public SlaveUser setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public String getTitle() {
            return login;
        }
    }

    public static class SlaveUsersResult extends MementoResultBase {
        /**
         * Empty until setBody runs.
         */
        private List<SlaveUser> users = new ArrayList<SlaveUser>();
        private List<UserGroupModel3> groups = new ArrayList<UserGroupModel3>();
        private UserStorageModel3 storage;
        private Integer leftSlaveUser;

        @Override
        public boolean haveResponseBody(int responseCode) {
            return responseCode == 200;
        }

        @Override
        public void setBody(JSONObject body) throws JSONException {
            Gson gson = new Gson();
            // Each array is parsed from its JSON text into a fixed-size list. 'users', 'groups'
            // and 'storage' are required, so a missing key throws JSONException.
            users = Arrays.asList(gson.fromJson(body.getJSONArray("users").toString(), SlaveUser[].class));
            groups = Arrays.asList(gson.fromJson(body.getJSONArray("groups").toString(), UserGroupModel3[].class));
            storage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // 'left_users' is optional; when it is absent the count is null rather than zero.
            leftSlaveUser = body.has("left_users") ? body.getInt("left_users") : null;
        }

        public Integer getLeftSlaveUser() {
            return leftSlaveUser;
        }
        public List<SlaveUser> getUsers() {
            return users;
        }
        public UserStorageModel3 getStorage() {
            return storage;
        }
        public List<UserGroupModel3> getGroups() {
            return groups;
        }
    }
}
