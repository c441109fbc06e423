/*
 * Holds the parts shared by the CSV import and export dialogs. init loads the library's templates
 * that pass the subclass's filterField into fields, each link field followed by its attribute
 * templates. initialize wires the preset, delimiter and quote controls. Choosing a preset copies
 * its delimiter and quote into the editors, while editing either editor by hand selects the last
 * preset. When the selected preset has no format, getCurrentCSVFormat builds one from the editor
 * texts. Both paths end in onPresetSelection for subclasses.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.csv.CSVFormatPreset;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.apache.commons.csv.CSVFormat;

public abstract class CSVDialogControllerBase extends VBox implements Initializable {

    public AnchorPane fieldFormatterOptions;
    public TextField filepath;

    public ChoiceBox<CSVFormatPreset> preset;
    public ComboBox delimiter;
    public ComboBox quote;

    /**
     * True while a preset pushes its values into the editors, so the editor listeners don't treat
     * that as a manual edit and switch to the last preset.
     */
    private boolean presetSelection = false;

    protected File file;
    protected ObservableList<FieldTemplate> fields = FXCollections.observableArrayList();

    private LibraryAccessManager lam;

    /**
     * Attribute templates of link fields are added without passing through filterField; fields is
     * appended to, not cleared.
     */
    public void init(LocalLibrary library, File file){
        this.lam = new LibraryAccessManager(library);
        this.file = file;

        ModelUtils.getFields(library.getUuid())
                .stream()
                .sorted()
                .filter(filterField())
                .forEach( t -> {
                    fields.add(t);
                    if ( t.getController() instanceof LinkToEntryFieldController){
                        fields.addAll(((LinkToEntryFieldController) t.getController()).getAttributeTemplates(t));
                    }
                });
        filepath.setText(file.getPath());
    }

    public LibraryAccessManager getLam() {
        return lam;
    }


    protected abstract Predicate<FieldTemplate> filterField();

    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVExportDialog.selectCSVFile(filepath.getScene().getWindow());
        if ( newFile != null ) {
            file = newFile;
            filepath.setText(file.getPath());
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        preset.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            CSVFormatPreset selected = newValue;
            // A preset without a format leaves the editors as they are.
            if ( selected == null || selected.getFormat() == null) return;

            presetSelection = true;
            char delimiterChar = selected.getFormat().getDelimiter();
            // A tab delimiter is shown as the word "Tab", matching the list entry that
            // getDelimiter maps back to '\t'.
            delimiter.setValue(delimiterChar == '\t' ? "Tab" : delimiterChar);
            quote.setValue(selected.getFormat().getQuoteCharacter());
            presetSelection = false;
            onPresetSelection();
        });

        delimiter.setItems(FXCollections.observableArrayList(",", ";", "Tab"));
        quote.setItems(FXCollections.observableArrayList("\"", "'"));
        preset.setItems(CSVFormatPreset.list);

        quote.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            selectCustomPreset();
        });
        delimiter.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            selectCustomPreset();
            // An emptied delimiter is set back to "," on a later pulse; that change fires this
            // listener again.
            if ( newValue.length() == 0 ){
                Platform.runLater( () -> delimiter.getEditor().setText(","));
            }
        });

        // Deferred with runLater; selecting the first preset fills the editors and calls
        // onPresetSelection.
        Platform.runLater( () -> preset.getSelectionModel().select(0));

    }

    /**
     * "tab" in any letter case gives '\t', otherwise the first character, e.g. "; " gives ';';
     * empty text gives ','.
     */
    private char getDelimiter(){
        String text = delimiter.getEditor().getText();
        if ( "tab".equalsIgnoreCase(text)){
            return '\t';
        }
        return text.length() > 0 ? text.charAt(0) : ',';
    }
    /**
     * Empty text gives null, which CSVFormat.withQuote takes as no quote character.
     */
    private Character getQuote(){
        String text = quote.getEditor().getText();
        return text.length() > 0 ? text.charAt(0) : null;
    }

    /**
     * A preset must be selected. withHeader() with no names makes the parser read the first record
     * as the column names.
     */
    protected CSVFormat getCurrentCSVFormat(){
        CSVFormat format = preset.getSelectionModel().getSelectedItem().getFormat();
        if ( format == null){
            format = CSVFormat.DEFAULT
                    .withDelimiter(getDelimiter())
                    .withQuote(getQuote());
        }
        return format.withHeader();
    }

    /**
     * The last preset is treated as custom; selecting it routes getCurrentCSVFormat to the editor
     * values when that preset has no format.
     */
    private void selectCustomPreset(){
        if ( presetSelection ) return;

        preset.getSelectionModel().selectLast();
        onPresetSelection();
    }

    protected void onPresetSelection(){}

    public File getFile() {
        return file;
    }
}
