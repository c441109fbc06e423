/*
 * Marks a team user as deleted or restored on the server by login; restart(user, delete) stores
 * both arguments and restarts the service.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes or restores a team user; the value is that user.
 */
public class SetSlaveUserStatusService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private boolean delete;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, boolean delete) {
        this.user = user;
        this.delete = delete;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        // Both fields are captured when the task is built, so a restart with new arguments leaves
        // a running task's request unchanged.
        MementoGetSlaveUsersCommand.SlaveUser user = this.user;
        boolean delete = this.delete;
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setSlaveUserStatus(user.getLogin(), delete);
                // The value is the same object that was passed in, not a copy from the server, so
                // its fields do not reflect the new status.
                return user;
            }
        };
    }
}
