/*
 * Edits a library's triggers in a resizable dialog. OK and Apply both run saveTriggers. It stores
 * the triggers as JSON in the library options, persists the library, saves the current permissions
 * and clears the trigger cache. It then records the options as a cloud commit, starts a push and
 * posts a change event. OK's filter does not consume the event, so the dialog still closes after
 * saving.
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
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class LibraryTriggersDialog extends DialogFXMLBase<ButtonType, TriggersController > {

    public LibraryTriggersDialog(final LocalLibrary library) {
        super("/views/triggers.fxml");
        this.setResizable(true);
        setTitle(CommonStrings.getString("library.scripts"));
        getController().init(library);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // A save runs on each press, so Apply followed by OK saves and pushes twice.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveTriggers(library);
        });
        // Apply saves but keeps the dialog open
        Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveTriggers(library);
            ae.consume();
        });

    }

    private void saveTriggers(final LocalLibrary library) {
        List<Trigger> triggers = getController().getTriggers();

        // The JSON is written into the options before persist and before they are wrapped below,
        // so both carry the same trigger text.
        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.persist();

        TriggersManager.INSTANCE.savePermissions(library.getUuid(), getController().getCurrentPermissions());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // The updated options are queued as a cloud commit for this library before
        // PushModelService starts, so the push runs after the commit is recorded.
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer = new MementoPushCommand3.PushAttr.LibraryModelContainer(18);
        modelContainer.setOptions(library.getOptions());
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);

        PushModelService pushModelService = new PushModelService(library);
        pushModelService.start();

        // The event is posted after each save, so views that listen for it see the new triggers.
        MementoApp.postEvent(new ChangeLibraryEvent(library, true));
    }

}
