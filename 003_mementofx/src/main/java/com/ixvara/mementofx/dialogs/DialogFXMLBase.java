/*
 * Base for dialogs whose content comes from an FXML layout. The constructor loads the layout with
 * the app's string bundle and keeps the controller FXML created, so subclasses can configure it
 * through getController. It then installs the layout, theme and icon.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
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
            if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
                // Applied only in THIN builds, and before load, so the customised loader is the
                // one that builds this layout.
                new ThinFXMLLoaderCustomizer().customize(loader);
            }
            layout = loader.load();

            controller = loader.getController();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so a missing or unreadable layout makes the
            // constructor fail.
            throw new RuntimeException(e);
        }

        getDialogPane().setContent(layout);
        MementoApp.app.initTheme(this);
        UIUtils.setDialogIcon(this, "/images/ui/ic_launcher.png");
    }
}
