package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;

import javafx.fxml.FXML;

/**
 * Settings pane of one web page type (form, view, markdown) in the web pages editor; init gives it
 * the page's library, the editor and the page being edited.
 */
public abstract class WebPageSettingsControllerBase {
    protected LocalLibrary library;
    protected WebPagesController webPagesController;
    protected WebPagesController.WebPageModelObservable page;
    /**
     * The fields chooser included in the view as "fieldSelection" (form and view pages).
     */
    @FXML
    protected FieldsSelectionController fieldSelectionController;

    public void init(LocalLibrary library, WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        this.library = library;
        this.webPagesController = webPagesController;
        this.page = page;
    }
}
