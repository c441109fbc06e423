/*
 * Publishes one template item, fixed at construction, through the API and yields the server's
 * result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.controllers.ShareTemplateController;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Publishes a library's templates in the catalog.
 */
public class ShareLibraryTemplateService extends Service<MementoResultBase> {
    /**
     * Fixed at construction, so every start or restart of this service publishes the same item
     * again.
     */
    private final ShareTemplateController.ShareTemplateItem templateItem;

    public ShareLibraryTemplateService(ShareTemplateController.ShareTemplateItem templateItem) {
        this.templateItem = templateItem;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.shareTemplate(templateItem);
            }
        };
    }
}
