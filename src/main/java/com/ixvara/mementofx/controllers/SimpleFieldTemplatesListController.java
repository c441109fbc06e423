/*
 * Backs an editor for a small list of field templates. init must run first: it fills the add menu
 * with one entry per type, shows items by title, enables edit and delete only while an item is
 * selected, and opens edit on double-click. Adding and editing both go through openEditDialog,
 * which applies the optional dialog and property sheet customizers before showing the dialog. A
 * confirmed result is added to the list's items or replaces an item, and a cancelled one changes
 * nothing. The optional setters return this for chaining and take effect from the next dialog
 * opened.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.EditScriptArgumentDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.TextFieldListCell;

import org.controlsfx.control.PropertySheet;

/**
 * Edits a short list of simple field templates (for example link attributes): add one of the given
 * types, edit, delete and reorder. The caller owns the list items and listens to their changes.
 */
public class SimpleFieldTemplatesListController {
    public ListView<FieldTemplate> templateListView;
    public MenuButton addButton;
    public Button editButton;
    public Button deleteButton;
    public Button upButton;
    public Button downButton;

    /**
     * Receives the chosen FieldControllerBase type and must return a fresh template for it.
     */
    private Function<Object, FieldTemplate> templateFactory;
    private BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer;
    /**
     * These three are CommonStrings keys; the delete one is a format string that is given the
     * template title.
     */
    private String createDialogTitleId = "add";
    private String editDialogTitleId = "edit";
    private String deleteConfirmationMessageId = "field.delete_confirmation";
    private Consumer<EditScriptArgumentDialogController> dialogCustomizer;

    public void init(FieldControllerBase[] types, Function<Object, FieldTemplate> templateFactory) {
        // With no property sheet customizer, openEditDialog skips that step.
        init(types, templateFactory, null);
    }

    public void init(FieldControllerBase[] types, Function<Object, FieldTemplate> templateFactory, BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer) {
        this.templateFactory = templateFactory;
        this.propertySheetCustomizer = propertySheetCustomizer;
        templateListView.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FieldTemplate::getTitle)));
        addButton.getItems().setAll(Arrays.stream(types).map(type -> {
            MenuItem item = new MenuItem(CommonStrings.getString(type.getTitle()));
            item.setOnAction(event -> onAdd(type));
            return item;
        }).collect(Collectors.toList()));

        editButton.disableProperty().bind(templateListView.getSelectionModel().selectedItemProperty().isNull());
        // Shares the edit button's condition, so both buttons are enabled exactly while an item is
        // selected.
        deleteButton.disableProperty().bind(editButton.disableProperty());
        BindingUtils.bindingMoveButtonsToList(upButton, downButton, templateListView);
        templateListView.setOnMouseClicked(event -> {
            // The selection check matters because onEdit reads the selected item without checking
            // it.
            if (event.getClickCount() == 2 && templateListView.getSelectionModel().getSelectedItem() != null) onEdit(null);
        });
    }

    public ListView<FieldTemplate> getTemplateListView() {
        return templateListView;
    }

    public SimpleFieldTemplatesListController setCreateDialogTitleId(String createDialogTitleId) {
        this.createDialogTitleId = createDialogTitleId;
        return this;
    }

    public SimpleFieldTemplatesListController setEditDialogTitleId(String editDialogTitleId) {
        this.editDialogTitleId = editDialogTitleId;
        return this;
    }

    public SimpleFieldTemplatesListController setDeleteConfirmationMessageId(String deleteConfirmationMessageId) {
        this.deleteConfirmationMessageId = deleteConfirmationMessageId;
        return this;
    }

    public SimpleFieldTemplatesListController setDialogCustomizer(Consumer<EditScriptArgumentDialogController> dialogCustomizer) {
        this.dialogCustomizer = dialogCustomizer;
        return this;
    }

    private void onAdd(FieldControllerBase type) {
        FieldTemplate template = templateFactory.apply(type);
        // Next number is the highest existing plus one, as for script arguments.
        template.setNumber(templateListView.getItems().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
        // Only a confirmed dialog adds the template; on cancel it is dropped.
        openEditDialog(template, createDialogTitleId).ifPresent(t -> templateListView.getItems().add(t));
    }

    public void onEdit(ActionEvent actionEvent) {
        FieldTemplate selected = templateListView.getSelectionModel().getSelectedItem();
        // A copy is edited, so cancelling leaves the original untouched.
        openEditDialog(FieldTemplate.create(ModelUtils.gson, selected.toJson()), editDialogTitleId)
                .ifPresent(t -> templateListView.getItems().set(templateListView.getItems().indexOf(selected), t));
    }

    private Optional<FieldTemplate> openEditDialog(FieldTemplate template, String titleId) {
        EditScriptArgumentDialog dialog = new EditScriptArgumentDialog(template);
        dialog.setTitle(CommonStrings.getString(titleId));
        // The customizer sees the controller before the dialog shows, so it can alter its
        // controls.
        if (dialogCustomizer != null) dialogCustomizer.accept(dialog.getController());
        if (propertySheetCustomizer != null) {
            // Every accordion pane whose content is a PropertySheet gets the customizer call with
            // the template being edited; other panes are skipped.
            dialog.getController().propertiesAccordion.getPanes().stream().map(TitledPane::getContent)
                    .filter(PropertySheet.class::isInstance)
                    .forEach(sheet -> propertySheetCustomizer.accept((PropertySheet) sheet, template));
        }
        // Blocks until the dialog closes; callers act only on a present result.
        return dialog.showAndWait();
    }

    public void onDelete(ActionEvent actionEvent) {
        FieldTemplate selected = templateListView.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString(deleteConfirmationMessageId), selected.getTitle()));
        // Closing the alert without pressing a button counts as Cancel, so only an explicit OK
        // deletes.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            templateListView.getItems().remove(selected);
        }
    }
}
