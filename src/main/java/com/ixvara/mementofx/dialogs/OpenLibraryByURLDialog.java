/*
 * Address prompt that looks a library up in the background before closing. OK never closes the
 * dialog by itself: its filter consumes the action and restarts the lookup service with the
 * trimmed address. The button stays disabled while the field is empty and while a lookup runs.
 * Success sets the found descriptor as the result and closes the dialog; failure shows a not-found
 * message and leaves the dialog open for another try.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.FindLibraryByURLService;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Finds a public library by its address. OK looks the address up and keeps the dialog open until
 * the library is found; the result is its descriptor.
 */
public class OpenLibraryByURLDialog extends Dialog<LibraryDescriptor3> {
    /**
     * One service per dialog, restarted for each try; its running state drives both the spinner
     * and the OK button.
     */
    private final FindLibraryByURLService findService = new FindLibraryByURLService();

    public OpenLibraryByURLDialog() {
        setTitle(CommonStrings.getString("open_by_url.title"));
        setHeaderText(CommonStrings.getString("open_by_url.text"));

        TextField urlField = new TextField();
        urlField.setPromptText("https://");
        urlField.setPrefColumnCount(40);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(20, 20);
        progress.visibleProperty().bind(findService.runningProperty());
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");
        HBox.setHgrow(urlField, Priority.ALWAYS);
        getDialogPane().setContent(new VBox(5, new HBox(5, urlField, progress), error));

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(urlField.textProperty().isEmpty().or(findService.runningProperty()));
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            error.setText("");
            findService.setUrl(urlField.getText().trim()).restart();
            event.consume();
        });
        findService.setOnSucceeded(event -> {
            setResult(findService.getValue());
            close();
        });
        findService.setOnFailed(event -> error.setText(CommonStrings.getString("open_by_url.not_found")));
        // Closing through Cancel gives null; the only non-null result comes from setResult in the
        // success handler.
        setResultConverter(buttonType -> null);
    }
}
