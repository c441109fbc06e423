/*
 * Replaces a team user's group ids on the server by login; restart(user, groups) stores the
 * arguments and restarts the service, whose value is the passed user.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Sets the groups of a team user; the value is that user.
 */
public class SetUserGroupsService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private List<Long> groups;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, Collection<Long> groups) {
        this.user = user;
        // The groups are copied into a new list, so changes the caller makes to its collection
        // after restart do not alter the request.
        this.groups = new ArrayList<>(groups);
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        // Captured when the task is built, so a later restart cannot swap the user or groups under
        // a running task.
        MementoGetSlaveUsersCommand.SlaveUser user = this.user;
        List<Long> groups = this.groups;
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setUserGroups(user.getLogin(), groups);
                return user;
            }
        };
    }
}
