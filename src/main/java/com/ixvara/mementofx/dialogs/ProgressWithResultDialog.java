/*
 * Status dialog for a background service: a spinner beside a wrapped message that starts as a
 * please-wait text. When the service ends, the message changes to a success or failure text, and
 * Close stays disabled until then.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

/**
 * Shows a spinner while a service runs, then whether it succeeded or why it failed. Close is
 * enabled once the service has ended.
 */
public class ProgressWithResultDialog<T> extends Dialog<Void> {

    public ProgressWithResultDialog(Service<T> service) {
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(24, 24);
        progress.visibleProperty().bind(service.runningProperty());
        // Binding managed to visible lets the message take the spinner's place once the service
        // stops.
        progress.managedProperty().bind(progress.visibleProperty());
        Label message = new Label(CommonStrings.getString("please_wait"));
        message.setWrapText(true);
        message.setPrefWidth(350);

        getDialogPane().setContent(new HBox(10, progress, message));
        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(service.runningProperty());

        // addEventHandler is used instead of setOnSucceeded or setOnFailed, so handlers the caller
        // set on the service still run.
        service.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, event -> message.setText(CommonStrings.getString("operation.success")));
        // The failure text is used as a format string, filled with the exception's message or with
        // an empty string when there is no exception.
        service.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, event ->
                message.setText(String.format(CommonStrings.getString("operation.fail"), service.getException() != null ? service.getException().getLocalizedMessage() : "")));
    }
}
