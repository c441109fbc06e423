package com.ixvara.mementofx.dialogs;

import javafx.concurrent.Service;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Follows a long service: its progress in a bar and its messages (the running log and the final
 * report) in a text area. Close is enabled once the service has ended; a failure is shown in the
 * log. Handlers the caller sets on the service are kept.
 */
public class ProgressLoggedDialog extends Dialog<Void> {

    public ProgressLoggedDialog(Service<?> service) {
        ProgressBar progressBar = new ProgressBar();
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.progressProperty().bind(service.progressProperty());
        progressBar.visibleProperty().bind(service.runningProperty());

        TextArea log = new TextArea();
        log.setEditable(false);
        log.setPrefSize(450, 200);
        log.textProperty().bind(service.messageProperty());

        getDialogPane().setContent(new VBox(10, progressBar, log));
        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(service.runningProperty());
        setResizable(true);

        service.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, event -> {
            String message = log.getText();
            log.textProperty().unbind();
            Throwable exception = service.getException();
            log.setText((message != null && !message.isEmpty() ? message + "\n" : "")
                    + (exception != null ? exception.getLocalizedMessage() : ""));
        });
    }
}
