/*
 * Builds the column-to-field mapping for a CSV import. It reads the chosen file with the current
 * CSV format and takes the first row as column names. Each column gets a row that pairs it with a
 * field template matched by title and with a sample value taken from the record at the start line.
 * Each row derives a parser from its template, resets that parser's options to defaults whenever
 * the parser changes, and recomputes a preview from the parser, sample value and options. Preset
 * and file changes rebuild the table, while start-line edits only refresh sample values, so the
 * user's chosen mappings survive.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class CSVImportDialogController extends CSVDialogControllerBase {

    private static final Logger log = Logger.getLogger(CSVImportDialogController.class.getName());

    public TextField startLine;

    public TableColumn csvColumn;
    public TableColumn<ColumnImportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn previewColumn;

    public TableView<ColumnImportDescriptor> fieldsTable;

    /**
     * Rows of fieldsTable: replaced wholesale by updateFieldTable, updated in place by
     * updateColumnValues.
     */
    private ObservableList<ColumnImportDescriptor> importDescriptors = FXCollections.observableArrayList();

    /**
     * The format and start line are read at call time, and the table's live item list is passed
     * along.
     */
    public CSVImportDialog.ImportOptions getImportOptions(){
        return new CSVImportDialog.ImportOptions(file, getCurrentCSVFormat(), getStartLine(), fieldsTable.getItems());
    }

    @Override
    public void init(LocalLibrary library, File file) {
        super.init(library, file);

        // Only library owners get an extra "author" text field among the mapping targets, appended
        // after the base class has loaded the library's sorted templates.
        if ( library.isOwner() ) fields.add(createAuthorField(library));
    }

    private FieldTemplate createAuthorField(LocalLibrary library) {
        return new FieldTemplate("author", CommonStrings.getString("field.author.title"), new StringFieldController(), library.getUuid());
    }

    /**
     * The controller must implement IImportedField, because ColumnImportDescriptor.getParser casts
     * it to that type; fields the current user can't edit are also excluded.
     */
    @Override
    protected Predicate<FieldTemplate> filterField() {
        return t -> (t.getController() instanceof IImportedField) && getLam().isFieldEditable(t);
    }

    /**
     * The base class calls this after a preset is chosen or the delimiter or quote is edited; the
     * format may have changed, so the columns are re-read from the file.
     */
    @Override
    protected void onPresetSelection(){
        updateFieldTable();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        csvColumn.setCellValueFactory(new PropertyValueFactory<ColumnImportDescriptor, String>("column"));
        fieldColumn.setCellValueFactory(new PropertyValueFactory<ColumnImportDescriptor, FieldTemplate>("template"));
        previewColumn.setCellValueFactory(new PropertyValueFactory<ColumnImportDescriptor, String>("preview"));

        fieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(TextUtils.creteNullSafeStringConverter(FieldTemplate::getFullTitle), fields));

        // Setting the template re-evaluates the row's parser binding, which resets its options, so
        // the options pane is rebuilt for this row afterwards.
        fieldColumn.setOnEditCommit(event -> {
            ColumnImportDescriptor descriptor = event.getTableView().getItems().get(event.getTablePosition().getRow());
            descriptor.templateProperty().set(event.getNewValue());
            optionFieldParserOptions(descriptor);
        });

        fieldsTable.setItems(importDescriptors);

        startLine.textProperty().addListener((observable, oldValue, newValue) -> {
            if ( !StringUtils.isEmpty(newValue)){
               updateColumnValues();
            }
        });
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            optionFieldParserOptions((ColumnImportDescriptor)newValue);
        });

    }

    /**
     * The pane is cleared first, so a null row or an unmapped row (null parser) leaves it empty;
     * the node edits the row's parserOptions property, which feeds the preview binding.
     */
    private void optionFieldParserOptions(ColumnImportDescriptor descriptor) {
        fieldFormatterOptions.getChildren().clear();
        if ( descriptor == null) return;

        if ( descriptor.parser.get() == null) return;

        Node node = descriptor.parser.get().createParserOptionsNode(descriptor.parserOptions, this);
        if ( node != null){
            fieldFormatterOptions.getChildren().add(node);
        }
    }

    private void updateFieldTable(){
        importDescriptors.setAll(createImportDescriptors());
    }

    /**
     * The file is parsed again, but only the sample values are copied into the existing rows,
     * matched by column name; a column no longer in the file gets null.
     */
    private void updateColumnValues(){
        Map<String, String> newColumnValues = createImportDescriptors().stream()
                .collect(HashMap::new, (m, d) -> m.put(d.getColumn(), d.getColumnValue()), HashMap::putAll);
        importDescriptors.forEach( d-> d.columnValue.set(newColumnValues.get(d.getColumn())));
    }

    /**
     * The file is reopened on every call; BOMInputStream drops a leading byte order mark so it
     * doesn't end up in the first header name. Any failure is printed and yields an empty list,
     * which empties the table.
     */
    private List<ColumnImportDescriptor> createImportDescriptors(){
        CSVFormat csvFormat = getCurrentCSVFormat();
        try (InputStreamReader fileReader = new InputStreamReader(
                new BOMInputStream(Files.newInputStream(file.toPath())),
                StandardCharsets.UTF_8)) {
            CSVParser parser = csvFormat.parse(fileReader);
            // The header map comes from the first line, read because getCurrentCSVFormat adds
            // withHeader(); getPreviewRecord then consumes data records from the same parser.
            CSVRecord record = getPreviewRecord(parser);
            return createImportDescriptors(parser.getHeaderMap(), record);
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    private CSVRecord getPreviewRecord(CSVParser parser){
        int line = getStartLine();
        CSVRecord record = null;
        for (CSVRecord csvRecord : parser) {
            record = csvRecord;
            line--;
            if ( line <= 0) break;
        }
        return record;
    }

    /**
     * Any text that is not an integer, including empty text, gives 1.
     */
    private int getStartLine(){
        try{
            return Integer.parseInt(startLine.getText());
        }catch (NumberFormatException e){
            return 1;
        }
    }

    /**
     * One row per header name; the sample value is null when there is no preview record or that
     * record has no cell for the column (isSet is false for short rows).
     */
    private List<ColumnImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record) {
        return headers.keySet().stream()
                .map(integer -> new ColumnImportDescriptor(integer,findTemplateForColumn(integer), record != null && record.isSet(integer) ? record.get(integer) : null))
                .collect(Collectors.toList());
    }

    /**
     * Auto-matching takes the first field whose full title equals the header ignoring case, e.g.
     * header "title" matches a field titled "Title"; null leaves the column unmapped.
     */
    private FieldTemplate findTemplateForColumn(String column){
        return fields.stream().filter(t -> t.getFullTitle().equalsIgnoreCase(column)).findFirst().orElse(null);
    }

    /**
     * Uses the import dialog's file chooser and, unlike the base version, rebuilds the table for
     * the newly chosen file.
     */
    @Override
    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
        if ( newFile != null ) {
            file = newFile;
            filepath.setText(file.getPath());
            updateFieldTable();
        }
    }

    /**
     * One mapping-table row: the CSV column name, the chosen target template, the sample value,
     * and the parser, parser options and preview derived from them.
     */
    public static class ColumnImportDescriptor {

        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleStringProperty columnValue;

        private final SimpleStringProperty preview = new SimpleStringProperty();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<IFieldParser> parser = new SimpleObjectProperty<>();

        public ColumnImportDescriptor(String column, FieldTemplate template, String value){
            this.column = new SimpleStringProperty(column);
            this.template = new SimpleObjectProperty<>(template);
            this.columnValue = new SimpleStringProperty(value);

            // Registered before the binding below, so each new parser, including the first bound
            // one, replaces the options with that parser's defaults; switching a row to another
            // field discards its earlier option choices.
            parser.addListener((observable, oldValue, newValue) -> parserOptions.set(newValue != null ? newValue.getDefaultParserOptions() : null));
            // The parser stays null for unmapped rows, so getParser, which dereferences the
            // template, only runs once a template is set.
            parser.bind(Bindings.createObjectBinding(() -> isHaveField() ? getParser() : null, this.template));
            // The preview is recomputed whenever the parser, the sample value or the options
            // change.
            preview.bind( Bindings.createStringBinding(this::parsePreview, parser, this.columnValue, parserOptions));
        }

        public boolean isHaveField(){
            return template.get() != null;
        }
        public boolean isAttribute(){
            return template.get() instanceof LinkToEntryFieldController.FieldAttributeTemplate;
        }

        /**
         * Unmapped rows give null and empty values give the template's default text. Attribute
         * templates parse the value as an array and join the results with ", ", while other
         * templates parse into a fresh default field. A parse failure is logged and its message
         * becomes the preview.
         */
        private String parsePreview(){
            if ( !isHaveField())
                return null;

            EntryField field = EntryField.createDefault(template.get());
            if (StringUtils.isEmpty(columnValue.get())){
               return field.getStringValue();
            }
            try{
                if ( isAttribute()){
                    List<EntryField> attributes = this.parser.get().parseArray(template.get(), columnValue.get(), this.parserOptions.get());
                    return attributes.stream().map(EntryField::getStringValue).collect(Collectors.joining(", "));
                }else {
                    this.parser.get().parse(field, columnValue.get(), this.parserOptions.get());
                    return field.getStringValue();
                }
            }catch (IFieldParser.FieldParseException e){
                log.log(Level.WARNING, "Can't parse field " + template.get().getTitle() + " from column " + column.get(), e);
                return e.getMessage();
            }
        }

        public IFieldFormatter.IFieldFormatterOptions getParserOptions(){
            return parserOptions.get();
        }

        /**
         * Throws if no template is set; the cast expects the template's controller to implement
         * IImportedField.
         */
        public IFieldParser getParser() {
            return ((IImportedField) template.get().getController()).getFieldParser();
        }

        public String getColumn() {
            return column.get();
        }

        public String getColumnValue() {
            return columnValue.get();
        }

        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public SimpleStringProperty previewProperty(){
            return preview;
        }

    }
}
