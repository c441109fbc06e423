/*
 * Edits how an autofill source's fields map onto library fields, shown as table rows that pair a
 * source field key with a field template number. init stores the source item and templates, loads
 * the existing rules that point at a known template, and sets up the columns and the optional
 * language chooser. The add and delete handlers change both the source item's rules and the table
 * rows, so init must run before them.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.AddAutofillSourceFieldDialog;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.math.NumberUtils;

public class EditAutofillController extends VBox {
    public TableView<Pair<String, Integer>> autofillTable;
    public TableColumn<Pair<String, Integer>, String > sourceColumn;
    public TableColumn<Pair<String, Integer>, String> fieldColumn;
    public Button addItemButton;
    public Button deleteItemButton;
    public ChoiceBox<String> languageChoice;

    private EditLibraryFieldsController.AutofillSourceItem sourceItem;
    private List<FieldTemplate> templates;

    public void init(EditLibraryFieldsController.AutofillSourceItem source, List<FieldTemplate> templates) {
        this.sourceItem = source;
        this.templates = templates;
        // Collectors.toMap throws IllegalStateException if two templates share a number.
        Map<Integer, FieldTemplate> templatesMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, t->t));

        // The key must contain a colon; the column shows the part after the first one, so "a:b:c"
        // shows "b".
        sourceColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getKey().split(":")[1]));
        // Rows loaded by init are filtered to known template numbers, so this lookup finds a
        // template for them.
        fieldColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(templatesMap.get(cellData.getValue().getValue()).getTitle()));
        deleteItemButton.disableProperty().bind(autofillTable.getSelectionModel().selectedItemProperty().isNull());

        // Rule values are stored as strings and parsed into numbers; rules whose number matches no
        // template are left out of the table.
        autofillTable.setItems(FXCollections.observableArrayList(source.rules._autoFillMap.entrySet().stream()
                .filter(e -> templatesMap.containsKey(NumberUtils.createInteger(e.getValue())))
                .map(e -> new Pair<>(e.getKey(), NumberUtils.createInteger(e.getValue()))).collect(Collectors.toList())));

        // The layout may omit the language chooser, so every language step is skipped when it is
        // absent.
        if(languageChoice != null) {
            languageChoice.setVisible(this.sourceItem.source.isSupportLangOption());
            // Tying managed to visible keeps a hidden chooser from taking up space.
            languageChoice.setManaged(languageChoice.isVisible());
            if(languageChoice.isVisible()) {
                languageChoice.setItems(FXCollections.observableArrayList(this.sourceItem.source.listLanguages()));
                // Codes are split on "-" into language and country, so "en-US" shows as
                // Locale("en","US") and "de" as Locale("de",""), named in the default locale.
                languageChoice.setConverter(TextUtils.creteStringConverter(l -> {
                    String[] langParts = l.split("-");
                    return new Locale(langParts[0], langParts.length > 1 ? langParts[1] : "").getDisplayName();
                }));
                // The stored language, resolved against the source's list, is selected before the
                // listener is added, so this first selection is not written back.
                languageChoice.getSelectionModel().select(sourceItem.rules.getLang(this.sourceItem.source.listLanguages()));
                languageChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> sourceItem.setLang(newValue));
            }
        }
    }


    protected EditLibraryFieldsController.AutofillSourceItem getSourceItem() {
        return sourceItem;
    }

    /**
     * Requires a selected row, which the disabled binding from init guarantees; the rule is
     * removed from the source item before its row.
     */
    public void onDeleteAutofill(ActionEvent actionEvent) {
        String sourceFieldKey = autofillTable.getSelectionModel().getSelectedItem().getKey();
        sourceItem.remove(sourceFieldKey);
        autofillTable.getItems().remove(autofillTable.getSelectionModel().getSelectedItem());
    }

    public void onAddAutofill(ActionEvent actionEvent) {
        new AddAutofillSourceFieldDialog(sourceItem.source, templates, (sourceItem.source instanceof JavaScriptSource)).showAndWait().ifPresent(this::onEditSourceRule);
    }

    /**
     * The rule is saved first; a row with the same source key is replaced in place, otherwise one
     * is appended. Adding ("a:title", 5) over ("a:title", 2) replaces that row, and the new or
     * replaced row is then selected.
     */
    private void onEditSourceRule(Pair<String, Integer> pair) {
        sourceItem.add(pair.getKey(), pair.getValue());
        Optional<Pair<String, Integer>> exists = autofillTable.getItems().stream().filter(p -> p.getKey().equals(pair.getKey())).findFirst();
        if (exists.isPresent()) {
            autofillTable.getItems().set(autofillTable.getItems().indexOf(exists.get()), pair);
        } else {
            autofillTable.getItems().add(pair);
        }
        autofillTable.getSelectionModel().select(pair);
    }

}
