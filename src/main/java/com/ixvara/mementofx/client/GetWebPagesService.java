/*
 * Wraps the web page list request for one library in a JavaFX Service, running
 * MementoAPI.GET.getWebPages on a background thread on each start.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetWebPagesCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetWebPagesService extends Service<MementoGetWebPagesCommand3.GetWebPagesResult> {
    /**
     * Set once in the constructor, so every run queries the same library.
     */
    private final String libUUID;

    public GetWebPagesService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<MementoGetWebPagesCommand3.GetWebPagesResult> createTask() {
        return new Task<>() {
            @Override
            protected MementoGetWebPagesCommand3.GetWebPagesResult call() throws Exception {
                return MementoAPI.GET.getWebPages(libUUID);
            }
        };
    }
}
