/*
 * Asks the server, through MementoAPI, to delete the library with the UUID given at construction.
 * The server's result becomes the service value, and exceptions fail the service.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoResultBase3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class DeleteLibraryService extends Service<MementoResultBase3>
{
    private String libUUID;

    public DeleteLibraryService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<MementoResultBase3> createTask()
    {
        return new Task<MementoResultBase3>() {
            @Override
            protected MementoResultBase3 call() throws Exception {
                return MementoAPI.GET.deleteLibrary(libUUID);
            }
        };
    }
}
