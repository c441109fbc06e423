/*
 * Reads the account's storage in the background. On success it posts an UpdateStorageEvent
 * carrying the value; a failure posts nothing.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.UpdateStorageEvent;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Reads the account's storage and tells the main window.
 */
public class GetStorageService extends Service<UserStorageModel3> {

    @Override
    protected Task<UserStorageModel3> createTask() {
        return new Task<UserStorageModel3>() {
            @Override
            protected UserStorageModel3 call() throws Exception {
                return MementoAPI.GET.getStorage().getStorage();
            }
        };
    }

    @Override
    protected void succeeded() {
        // The storage is published only here, after the task has finished well, so a listener
        // never gets a missing value from a failed read.
        MementoApp.postEvent(new UpdateStorageEvent(getValue()));
    }
}
