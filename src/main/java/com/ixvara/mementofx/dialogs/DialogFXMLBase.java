/*
 * Base for FXML-backed dialogs. The constructor loads the given layout with the shared string
 * bundle and keeps the controller FXMLLoader created. It then sets the layout as the pane content,
 * so subclass constructors can call getController right after super.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.utils.UIUtils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;

public class DialogFXMLBase<R, C> extends Dialog<R> {
    private C controller;

    public C getController() {
        return controller;
    }

    public DialogFXMLBase(String resource) {
        Pane layout;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
            loader.setResources(UIUtils.getStringResourceBundle());
            // The FXML root must be a Pane, or the assignment fails with a ClassCastException.
            layout = loader.load();
            controller = loader.getController();
        } catch (IOException e) {
            // A load failure is rethrown unchecked, so subclass constructors need no throws
            // clause.
            throw new RuntimeException(e);
        }

        getDialogPane().setContent(layout);
    }

}
