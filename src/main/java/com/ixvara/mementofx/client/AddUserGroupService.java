/*
 * Creates a user group on the cloud server in the background, and the new group becomes the
 * service value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AddUserGroupService extends Service<UserGroupModel3> {
    private String groupName;

    /**
     * The name is stored before restart so that the next createTask reads it.
     */
    public void restart(String groupName) {
        this.groupName = groupName;
        restart();
    }

    @Override
    protected Task<UserGroupModel3> createTask() {
        // The task captures its own copy of the name, so a later restart with another name does
        // not change an earlier task's request.
        String groupName = this.groupName;
        return new Task<UserGroupModel3>() {
            @Override
            protected UserGroupModel3 call() throws Exception {
                return MementoAPI.GET.addUserGroup(groupName).getGroup();
            }
        };
    }
}
