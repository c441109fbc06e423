/*
 * Deletes a catalog template by id in the background. The id is fixed at construction, so every
 * restart sends the same delete, and the server's result becomes the service value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Removes a template from the catalog.
 */
public class DeleteLibraryTemplateService extends Service<MementoResultBase> {
    private final long id;

    public DeleteLibraryTemplateService(long id) {
        this.id = id;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.deleteTemplate(id);
            }
        };
    }
}
