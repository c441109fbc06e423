/*
 * Builds a resizable dialog, loaded from an FXML view, for editing a library's scripts and their
 * permissions, with Cancel, Apply and OK buttons. OK and Apply both run saveTriggers from event
 * filters, so the save happens before the dialog's own button handling. saveTriggers copies the
 * controller's triggers and permissions into the library options and persists them. It then
 * updates TriggersManager, queues a cloud commit of the options, starts a push and posts a change
 * event.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.controllers.TriggersController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class LibraryTriggersDialog extends DialogFXMLBase<ButtonType, TriggersController> {

    public LibraryTriggersDialog(LocalLibrary library) {
        super("/views/triggers.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("library.scripts") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this,"/images/toolbar/source-code-32.png");

        // The controller must be initialised with the library before any save, because
        // saveTriggers reads both the trigger list and the permissions back from it.
        getController().init(library);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // This filter does not consume the event, so after saving, the dialog still closes
        // normally with OK as its result.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveTriggers(library));

        // The minimum sizes go on the dialog's window, which is cast to a Stage.
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(500);
        stage.setMinWidth(800);

        Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        // Apply saves but consumes the event so the dialog stays open
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveTriggers(library);
            ae.consume();
        });

        UIUtils.createHelpButton(this, "adding-scripts", ButtonBar.ButtonData.LEFT);
    }

    private void saveTriggers(LocalLibrary library) {
        List<Trigger> triggers = getController().getTriggers();

        // The options object is changed in place and only then persisted, so the local copy and
        // the cloud commit below carry the same serialized triggers and permissions.
        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.getOptions().mScriptsPermissions = getController().getCurrentPermissions().toJson();
        library.persist();

        TriggersManager.INSTANCE.savePermissions(library.getUuid(), getController().getCurrentPermissions());
        // Permissions are stored in the manager and its cache entry for this library's uuid is
        // cleared, so it does not keep data from before this save.
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // The container holds only the library options; it is queued under the library uuid before
        // the push service starts, so the push has the commit to send.
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                new MementoPushCommand3.PushAttr.LibraryModelContainer(26);
        modelContainer.setOptions(library.getOptions());

        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);

        new PushModelService(library).start();
        MementoApp.app.postEvent(new ChangeLibraryEvent(library, true));
    }
}
