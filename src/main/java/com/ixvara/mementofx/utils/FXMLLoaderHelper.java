package com.ixvara.mementofx.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Loads a view with the strings bundle. T is the view's controller: the one the FXML names, or the
 * one passed in (then the FXML names none).
 */
public class FXMLLoaderHelper<T> {
    private final Parent layout;
    private final T controller;

    public FXMLLoaderHelper(String resource) {
        this(resource, null);
    }

    public FXMLLoaderHelper(String resource, T controller) {
        FXMLLoader loader = new FXMLLoader(FXMLLoaderHelper.class.getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        if (controller != null)
            loader.setController(controller);
        try {
            layout = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Can't load " + resource, e);
        }
        this.controller = loader.getController();
    }

    public Parent getLayout() {
        return layout;
    }

    public T getController() {
        return controller;
    }
}
