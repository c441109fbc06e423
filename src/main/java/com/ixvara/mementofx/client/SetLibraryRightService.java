/*
 * Sends one access right for the library fixed at construction and yields the right returned in
 * the server's reply; restart(right) stores the right and restarts the service.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Saves one right on a library; the value is the right as the server stored it.
 */
public class SetLibraryRightService extends Service<LibraryRightModel3> {
    private final String libUUID;
    private LibraryRightModel3 right;

    public SetLibraryRightService(String libUUID) {
        this.libUUID = libUUID;
    }

    public void restart(LibraryRightModel3 right) {
        this.right = right;
        restart();
    }

    @Override
    protected Task<LibraryRightModel3> createTask() {
        // The right is read into a local when the task is built, so a later restart with another
        // right cannot change what an already running task sends.
        LibraryRightModel3 right = this.right;
        return new Task<LibraryRightModel3>() {
            @Override
            protected LibraryRightModel3 call() throws Exception {
                return MementoAPI.GET.setRight(libUUID, right).getRight();
            }
        };
    }
}
