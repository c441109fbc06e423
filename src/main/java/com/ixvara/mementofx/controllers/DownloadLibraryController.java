/*
 * Shows a cloud library's title, icon, entry count and info, and downloads it when asked.
 * setCloudDescriptor must be called first, since the download handler uses the stored descriptor,
 * and setMainController supplies the controller that opens the library after a successful
 * download. The download runs in DownloadLibraryService, watched by a ProgressDialog; every
 * failure is logged, and a failure reporting an outdated client also gets a dedicated message.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.OldVersionMessageDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.dialog.ProgressDialog;

public class DownloadLibraryController extends AnchorPane implements Initializable, MainController.IMainControllerChildren {

    private static final Logger log = Logger.getLogger(DownloadLibraryController.class.getName());

    @FXML
    Label libraryEntriesLabel;
    @FXML
    Label libraryTitleLabel;
    @FXML
    ImageView libraryIconImage;

    /**
     * Set by setCloudDescriptor and read by the download handler and its callbacks.
     */
    private LibraryDescriptor3 cloudDescriptor;

    private MainController mainController;
    private ProgressDialog downloadDialog;
    @FXML
    LibraryInfoController libraryInfoController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void setCloudDescriptor(LibraryDescriptor3 cloudDescriptor) {
        this.cloudDescriptor = cloudDescriptor;
        libraryTitleLabel.setText(cloudDescriptor.mModel.mTitle);
        // The icon is loaded at 96 pixels for this view.
        libraryIconImage.setImage(LibraryIconLoader.GET.loadLibraryIcon(cloudDescriptor, 96));
        libraryInfoController.option(cloudDescriptor);
        // TextUtils.plural picks the wording of "entries.count" for the entry count.
        libraryEntriesLabel.setText(TextUtils.plural("entries.count", cloudDescriptor.mEntries));
    }

    public void OnDownloadLibrary(ActionEvent actionEvent) {

        // A fresh service is created for each click, tied to the descriptor current at that
        // moment.
        DownloadLibraryService service = new DownloadLibraryService(cloudDescriptor);
        service.setOnFailed(event -> {
            Throwable e = event.getSource().getException();
            log.log(Level.SEVERE, "Can't download library", e);
            // Only the "template_engine_old" error gets a message dialog; any other failure is
            // only logged.
            if (MementoAPI.MementoRequestException.thisError(e, "template_engine_old")) {
                OldVersionMessageDialog.showMessage(CommonStrings.getString("library.download"), cloudDescriptor.mModel.mTitle, CommonStrings.getString("download.error.old_version.text"));
            }
        });
        // On success the main controller opens the library that was just downloaded.
        service.setOnSucceeded(event -> mainController.openLibrary(cloudDescriptor));
        // The dialog is attached before start so it tracks the service from its first state.
        downloadDialog = new ProgressDialog(service);
        downloadDialog.setTitle(CommonStrings.getString("library.download"));
        downloadDialog.setHeaderText(cloudDescriptor.mModel.mTitle);
        service.start();

        // start returns immediately, so this feature event is sent for every attempt, whatever the
        // download's outcome.
        MementoApp.app.gaEventHit("feature", "download_library", null);

    }
}
