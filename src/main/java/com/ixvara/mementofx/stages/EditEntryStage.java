/*
 * Opens the edit form for a single entry, whether the entry is not yet stored or already exists.
 * Construction fires an open-form trigger, loads the edit view through an EditEntryController,
 * builds the scene with the shared edit-scene helper and subscribes to the event bus for autofill.
 * When the window hides, it unsubscribes and drops the controller. showCloseNotificationDialog
 * asks whether to save before closing, then sends the answer either to close or to the
 * controller's save action.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditEntryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class EditEntryStage extends EntryStageBase implements IEditEntryLayoutBuilderStage {
    private EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;
    private EditEntryController controller;

    public EditEntryStage(LocalLibrary library, Entry entry) {
        super(library, entry);
        this.entry = entry;

        // An entry counts as new when its UUID is absent from the library's stored entries. A new
        // entry fires CREATE_ENTRY and an existing one fires MODIFY_ENTRY. This trigger runs
        // before the form is built.
        boolean newEntry = !Database.DB.entries(library.getUuid()).containsKey(entry.getUUID());
        TriggersManager.INSTANCE.event(
                newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY,
                TriggerMoments.OPEN_FORM,
                new TriggerScriptScope(library).setEntry(entry, false)
        );

        FXMLLoaderHelper<EditEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml", new EditEntryController());
        controller = loaderHelper.getController();
        this.entryLayoutBuilder = controller.init(library, entry);
        setScene(createEditScene(library, loaderHelper.getLayout()));

        MementoApp.app.getEventBus().subscribe(this);
        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(this);
            controller = null;
        });
    }

    @Handler
    public void onAutoFillEvent(AutoFillEvent event) {
        autofill(event, entry);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }

    public void showCloseNotificationDialog() {
        toFront();

        // An empty or null title falls back to the localized untitled label, which is used both in
        // the message and as the dialog title.
        String title = entry.getTitle();
        if (StringUtils.isEmpty(title)) {
            title = CommonStrings.getString("untitled");
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, String.format(CommonStrings.getString("close_edit_entry_dialog"), title),
                new ButtonType(CommonStrings.getString("save"), ButtonBar.ButtonData.YES),
                new ButtonType(CommonStrings.getString("dont_save"), ButtonBar.ButtonData.NO));
        alert.setTitle(title);
        // Only the two button types are handled. An empty result, or any other button data, leaves
        // the window open.
        alert.showAndWait().ifPresent(b -> {
            if (b.getButtonData() == ButtonBar.ButtonData.NO) {
                close();
            } else if (b.getButtonData() == ButtonBar.ButtonData.YES) {
                controller.onClickSave(null);
            }
        });
    }

    public Entry getEntry() {
        return entry;
    }
}
