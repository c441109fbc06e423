/*
 * Assigns a list of web pages to a domain in a background JavaFX Service, sending only the page
 * ids.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.web.WebPageModel;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SetDomainWebPagesService extends Service<MementoResultBase3> {
    private String domain;
    private List<WebPageModel> pages;

    /**
     * The task reads domain and pages only when it runs, so they are stored here first; restart
     * then cancels any running task and starts a new one.
     */
    public void restart(String domain, List<WebPageModel> pages){
        this.domain = domain;
        this.pages = pages;
        restart();
    }

    @Override
    protected Task<MementoResultBase3> createTask() {
        return new Task<>() {
            @Override
            protected MementoResultBase3 call() throws Exception {
                return MementoAPI.GET.setWebDomainPages(domain, pages.stream().map(WebPageModel::getId).toList());
            }
        };
    }
}
