/*
 * Binds a page's general settings controls to its observable model. The name field edits the
 * model's name in both directions, and every later edit also rewrites the page path to a URL-safe
 * form. The path field shows a read-only URL derived from the cloud descriptor. The status box
 * offers 0 and 1 with localized labels, and each new selection writes the status to the model and
 * saves the page at once. Copy and open act on the displayed URL.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class WebPageCommonSettingsController {

    public ComboBox<Integer> pageStatus;
    public TextField pageName;
    public TextField pagePath;

    public void init(WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        pageName.textProperty().bindBidirectional(page.name());
        pagePath.textProperty().bind(page.url(webPagesController.getCloudDescriptor()));
        pageStatus.setItems(FXCollections.observableArrayList(0, 1));
        pageStatus.setConverter(TextUtils.<Integer>creteStringConverter(s -> CommonStrings.getString("web.page.status."+s)));
        // Any nonzero status maps to the second entry, so a stored 2 displays as 1. The selection
        // is made before the listener exists, so it triggers no save.
        pageStatus.getSelectionModel().select(page.status().get() == 0 ? 0 : 1);
        pageStatus.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            page.status().set(newValue);
            webPagesController.updateWebPage(page);
        });
        // Registered after the binding, so the initial name leaves the existing path untouched and
        // only user edits regenerate it.
        pageName.textProperty().addListener((observableValue, oldValue, newValue) -> page.path().set(URIUtils.toUrlSafe(newValue)));
    }

    public void copyPath(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(pagePath.getText());
        clipboard.setContent(content);
    }

    public void onOpenButton(ActionEvent actionEvent) {
        URIUtils.openURI(pagePath.getText());
    }

    public void onEmbedButton(ActionEvent actionEvent) {

    }
}
