/*
 * Link editor for markdown: two fields, prefilled with the caller's text and address, in a
 * labelled two-row grid. OK is disabled while the address is empty, but the text may stay blank.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/**
 * Asks for a link's text and address; the result is (text, url).
 */
public class InsertWebLinkDialog extends Dialog<Pair<String, String>> {

    public InsertWebLinkDialog(String text, String url) {
        setTitle(CommonStrings.getString("markdown.link.insert"));
        TextField textField = new TextField(text);
        TextField urlField = new TextField(url);
        urlField.setPrefColumnCount(30);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label(CommonStrings.getString("markdown.link.text")), textField);
        grid.addRow(1, new Label(CommonStrings.getString("markdown.link.url")), urlField);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(urlField.textProperty().isEmpty());
        // Cancel or closing the window gives null, which showAndWait turns into an empty Optional.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? new Pair<>(textField.getText(), urlField.getText()) : null);
    }

    /**
     * Builds the dialog and blocks until it closes; for example, showDialog("docs", "") opens with
     * OK disabled until an address is typed.
     */
    public static Optional<Pair<String, String>> showDialog(String text, String url) {
        return new InsertWebLinkDialog(text, url).showAndWait();
    }
}
