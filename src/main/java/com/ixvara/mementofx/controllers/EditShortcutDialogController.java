/*
 * Binds one shortcut item to the form so that every change is written straight into the item, with
 * no separate save step. init fills the controls from the item and then attaches listeners.
 * Choosing another action type stores it in the item and rebuilds the options pane through
 * buildActionOptions. That method shows at most one choice box, whose selection is written to
 * whichever item field that type uses.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Edits one shortcut button of a shortcuts widget in place: its action, title and what the action
 * works on (prefilled entry, script action or field).
 */
public class EditShortcutDialogController {
    public ChoiceBox<WidgetActionType> actionType;
    public TextField buttonTitle;
    public VBox actionOptions;

    private ShortcutsWidgetBuilder.ShortcutsWidgetItem item;
    private String libraryUUID;

    public void init(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libraryUUID) {
        this.item = item;
        this.libraryUUID = libraryUUID;
        actionType.getItems().setAll(WidgetActionType.values());
        actionType.setConverter(new TitledObjectStringConverter<>());
        actionType.setValue(item.type);
        // Attached after setValue, so loading the current type does not fire it; every later
        // change replaces the options pane to match the new type.
        actionType.valueProperty().addListener((observable, oldType, type) -> {
            item.type = type;
            buildActionOptions();
        });
        buttonTitle.setText(item.buttonTitle);
        // The item's title follows every keystroke, so closing the dialog keeps whatever text was
        // last typed.
        buttonTitle.textProperty().addListener((observable, oldTitle, title) -> item.buttonTitle = title);
        buildActionOptions();
    }

    /**
     * A fresh choice box is built on each call and replaces the old one, so only the box for the
     * current type writes into the item.
     */
    private void buildActionOptions() {
        ChoiceBox<String> choiceBox = new ChoiceBox<>();
        if (item.type == WidgetActionType.CREATE_ENTRY) {
            // The empty key stands for a blank entry.
            Map<String, PrefillEntry> prefilled = Database.DB.prefilled(libraryUUID);
            choiceBox.getItems().add("");
            choiceBox.getItems().addAll(prefilled.keySet());
            // Keys missing from the prefilled map are shown as the raw key instead of failing.
            choiceBox.setConverter(TextUtils.creteStringConverter(key -> key.isEmpty() ? CommonStrings.getString("none")
                    : prefilled.containsKey(key) ? prefilled.get(key).getName() : key));
            // A null prefill is shown as the empty key, and the listener maps the empty key back
            // to null, so picking none stores null rather than an empty string.
            choiceBox.setValue(item.prefill != null ? item.prefill : "");
            choiceBox.valueProperty().addListener((observable, oldKey, key) -> item.prefill = key.isEmpty() ? null : key);
        } else if (item.type == WidgetActionType.ACTION_SCRIPT) {
            choiceBox.getItems().setAll(TriggersManager.INSTANCE.getLibraryActions(libraryUUID, TriggerMoments.LIBRARY_CONTEXT)
                    .stream().map(Trigger::getName).collect(Collectors.toList()));
            choiceBox.setValue(item.scriptAction);
            choiceBox.valueProperty().addListener((observable, oldName, name) -> item.scriptAction = name);
        } else if (item.type == WidgetActionType.SCAN_BARCODE || item.type == WidgetActionType.PHOTO) {
            // Barcode shortcuts list only fields whose controller is a BarcodeFieldController, and
            // photo shortcuts list only ImageFieldController fields; isInstance also accepts
            // subclasses.
            Class<?> controllerType = item.type == WidgetActionType.SCAN_BARCODE ? BarcodeFieldController.class : ImageFieldController.class;
            Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(libraryUUID);
            choiceBox.getItems().setAll(fields.values().stream().filter(t -> controllerType.isInstance(t.getController()))
                    .map(FieldTemplate::getUuid).collect(Collectors.toList()));
            // Items are field UUIDs; the converter shows the field title and falls back to the
            // UUID if the field is gone.
            choiceBox.setConverter(TextUtils.creteStringConverter(uuid -> fields.containsKey(uuid) ? fields.get(uuid).getTitle() : uuid));
            choiceBox.setValue(item.field);
            choiceBox.valueProperty().addListener((observable, oldUuid, uuid) -> item.field = uuid);
        } else {
            // Types with no target show an empty pane, and the item's prefill, scriptAction and
            // field values are left as they were.
            actionOptions.getChildren().clear();
            return;
        }
        actionOptions.getChildren().setAll(choiceBox);
    }
}
