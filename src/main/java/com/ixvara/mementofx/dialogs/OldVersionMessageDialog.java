/*
 * Warning alert that offers to download a newer build. showMessage fills in the title, header and
 * text and waits for the user. Only when Download is pressed does it open the download page
 * through the application's HostServices.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class OldVersionMessageDialog extends Alert {

    private final ButtonType downloadButton = new ButtonType(CommonStrings.getString("update.download"), ButtonBar.ButtonData.OK_DONE);

    public OldVersionMessageDialog() {
        super(AlertType.WARNING);
        // setAll replaces the alert's default buttons with exactly Cancel and Download.
        getButtonTypes().setAll(ButtonType.CANCEL, downloadButton);
    }

    public static void showMessage(String title, String header, String message) {
        OldVersionMessageDialog alert = new OldVersionMessageDialog();
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);

        Optional<ButtonType> result = alert.showAndWait();

        // The result is compared with this alert's own button instance. Closing the window maps to
        // the Cancel button, so the Optional holds a value here.
        if (result.get() == alert.downloadButton) {
            MementoApp.app.getHostServices().showDocument("http://app-downloads.example/#desktop");
        }
    }
}
