/*
 * Reads in the background every right set on the library with the UUID given at construction. Each
 * restart asks again for the same library, and the list returned becomes the service value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Every right set on a library.
 */
public class GetLibraryPermissionsService extends Service<List<LibraryRightModel3>> {
    private final String libUUID;

    public GetLibraryPermissionsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<LibraryRightModel3>> createTask() {
        return new Task<List<LibraryRightModel3>>() {
            @Override
            protected List<LibraryRightModel3> call() throws Exception {
                return MementoAPI.GET.getRights(libUUID).getRights();
            }
        };
    }
}
