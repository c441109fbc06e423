/*
 * Sends a list of web pages for the library fixed at construction and yields the server's result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.web.WebPageModel;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Saves web pages of a library; a page with status 2 is deleted.
 */
public class UpdateWebPagesService extends Service<MementoResultBase3> {
    private final String libUUID;
    private final List<WebPageModel> pages;

    public UpdateWebPagesService(String libUUID, List<WebPageModel> pages) {
        this.libUUID = libUUID;
        // The list is kept by reference, not copied, so whatever it holds when the task runs is
        // what gets sent.
        this.pages = pages;
    }

    @Override
    protected Task<MementoResultBase3> createTask() {
        return new Task<MementoResultBase3>() {
            @Override
            protected MementoResultBase3 call() throws Exception {
                return MementoAPI.GET.updateWebPages(libUUID, pages);
            }
        };
    }
}
