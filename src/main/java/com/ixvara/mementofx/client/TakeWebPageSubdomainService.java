package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Takes a subdomain for the user's web pages; the value is the domain.
 */
public class TakeWebPageSubdomainService extends Service<String> {
    private String subdomain;

    public void take(String subdomain) {
        this.subdomain = subdomain;
        restart();
    }

    @Override
    protected Task<String> createTask() {
        String subdomain = this.subdomain;
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                return MementoAPI.GET.takeWebDomain(subdomain);
            }
        };
    }
}
