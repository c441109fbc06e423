/*
 * Wraps a Callable as a JavaFX Service. Each start or restart runs the same command again in a new
 * Task, and its result or exception becomes the service's value or failure.
 */
package com.ixvara.mementofx.client;

import java.util.concurrent.Callable;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs one cloud call in the background.
 */
public class CloudCommandService<T> extends Service<T> {
    private final Callable<T> command;

    public CloudCommandService(Callable<T> command) {
        this.command = command;
    }

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                return command.call();
            }
        };
    }
}
