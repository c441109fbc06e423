package com.ixvara.mementofx.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Error alert with the exception message and its stack trace in the expandable details. It reads
 * no strings bundle, so it also works when start-up failed before the bundle was set up.
 */
public class ExceptionDialog extends Alert {

    public ExceptionDialog(Throwable exception) {
        super(AlertType.ERROR);
        setTitle("Error");
        setHeaderText(exception.getClass().getSimpleName());
        setContentText(exception.getLocalizedMessage());

        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        TextArea details = new TextArea(stackTrace.toString());
        details.setEditable(false);
        details.setWrapText(false);
        details.setPrefSize(600, 300);
        getDialogPane().setExpandableContent(details);
        setResizable(true);
    }
}
