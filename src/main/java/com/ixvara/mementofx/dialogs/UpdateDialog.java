/*
 * Shows a modal notice about a new build, with the layout and controller loaded from FXML through
 * DialogFXMLBase. The open method first checks a stored snooze record, then shows the dialog and
 * hands the chosen button to processResult. Ignore and Remind later store the record under the
 * option "update_ignore" as "<build>_<epoch millis until>". The Changelog button opens its URL
 * without closing the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.controllers.UpdateDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.Date;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.apache.commons.lang3.time.DateUtils;

public class UpdateDialog extends DialogFXMLBase<ButtonType, UpdateDialogController> {

    private final ButtonType downloadButton;
    private final ButtonType changelogButton;
    private final ButtonType ignoreButton;
    private final ButtonType remindLaterButton;

    private CheckUpdateService.UpdateInfo updateInfo;

    public UpdateDialog(CheckUpdateService.UpdateInfo updateInfo) {
        super("/views/update_dialog.fxml");
        this.updateInfo = updateInfo;
        initModality(Modality.APPLICATION_MODAL);

        getController().setUpdateInfo(updateInfo);

        setTitle(CommonStrings.getString("update.title"));
        downloadButton = new ButtonType(CommonStrings.getString("update.download"));
        changelogButton = new ButtonType(CommonStrings.getString("update.changelog"));
        ignoreButton = new ButtonType(CommonStrings.getString("update.ignore"));
        remindLaterButton = new ButtonType(CommonStrings.getString("update.remind_later"));

        getDialogPane().getButtonTypes().addAll(downloadButton, changelogButton, ignoreButton, remindLaterButton);

        // Consuming the action keeps the dialog open after the changelog is shown.
        UpdateDialog.this.getDialogPane().lookupButton(changelogButton).addEventFilter(ActionEvent.ACTION, ae -> {
            MementoApp.app.getHostServices().showDocument(updateInfo.getChangelogURL());
            ae.consume();
        });
    }

    /**
     * Download opens the download URL. Ignore snoozes this build for 100 years, and Remind later
     * snoozes it for one day. For example, Remind later on build 42 stores "42_" plus now +
     * 86400000. An empty result does nothing.
     */
    public void processResult(Optional<ButtonType> result) {
        if (!result.isPresent()) return;
        ButtonType buttonType = result.get();
        if (buttonType == downloadButton) {
            MementoApp.app.getHostServices().showDocument(updateInfo.getDownloadURL());
        } else if (buttonType == ignoreButton) {
            Database.DB.mainOptionsString().put("update_ignore", String.valueOf(updateInfo.getBuildNumber()) + "_" + DateUtils.addYears(new Date(), 100).getTime());
            Database.DB.commit();
        } else if (buttonType == remindLaterButton) {
            Database.DB.mainOptionsString().put("update_ignore", String.valueOf(updateInfo.getBuildNumber()) + "_" + DateUtils.addDays(new Date(), 1).getTime());
            Database.DB.commit();
        }
    }

    /**
     * Returns false only while the record names this exact build and its time is not yet past. A
     * record "42_T" hides build 42 until T, but never hides build 43.
     */
    public static boolean isShow(int buildNumber) {
        String updateIgnore = Database.DB.mainOptionsString().get("update_ignore");
        if (updateIgnore == null)
            return true;

        // Relies on the exact "<build>_<millis>" format written by processResult.
        String[] updateIgnoreParts = updateIgnore.split("_");
        int ignoreNumber = Integer.parseInt(updateIgnoreParts[0]);
        long ignoreTime = Long.parseLong(updateIgnoreParts[1]);
        if (buildNumber == ignoreNumber && ignoreTime >= new Date().getTime())
            return false;
        return true;
    }

    public static void open(CheckUpdateService.UpdateInfo updateInfo) {
        if (!isShow(updateInfo.getBuildNumber()))
            return;

        UpdateDialog dialog = new UpdateDialog(updateInfo);
        // showAndWait blocks until the dialog closes, so processResult sees the final button.
        Optional<ButtonType> result = dialog.showAndWait();
        dialog.processResult(result);
    }
}
