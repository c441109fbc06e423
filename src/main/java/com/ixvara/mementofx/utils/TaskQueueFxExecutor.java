package com.ixvara.mementofx.utils;

import java.util.ArrayDeque;
import java.util.Queue;

import javafx.application.Platform;

/**
 * Runs tasks on the FX thread one at a time in the order added, each in its own runLater, so the
 * UI stays responsive between them.
 */
public class TaskQueueFxExecutor {
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean scheduled;

    public synchronized void addTask(Runnable task) {
        tasks.add(task);
        if (!scheduled) {
            scheduled = true;
            Platform.runLater(this::runNext);
        }
    }

    private void runNext() {
        Runnable task;
        synchronized (this) {
            task = tasks.poll();
            if (task == null) {
                scheduled = false;
                return;
            }
        }
        try {
            task.run();
        } finally {
            Platform.runLater(this::runNext);
        }
    }
}
