/*
 * Wraps one web hub fetch in a JavaFX Service: each start or restart calls
 * MementoAPI.GET.getWebHub on a background thread and exposes its result as the value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetWebHubCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetWebHubService extends Service<MementoGetWebHubCommand3.GetWebHubResult>  {
    @Override
    protected Task<MementoGetWebHubCommand3.GetWebHubResult> createTask() {
        return new Task<>() {
            @Override
            protected MementoGetWebHubCommand3.GetWebHubResult call() throws Exception {
                return MementoAPI.GET.getWebHub();
            }
        };
    }
}
