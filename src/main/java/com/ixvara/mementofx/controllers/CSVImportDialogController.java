/*
 * Drives a CSV import dialog: it reads the chosen file with the current CSV format, builds one
 * ColumnImportDescriptor per header column with a matched field template and a sample value from
 * the start line, and shows them in an editable table. Choosing a preset or a new file rebuilds
 * every row, while editing the start line only refreshes sample values and keeps the templates the
 * user picked. Each descriptor derives its parser from its template and a preview from parsing its
 * sample, and selecting or editing a row shows that parser's options pane. getImportOptions
 * bundles the file, format, start line and current rows.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.IImportedField;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import javafx.beans.value.ObservableValue;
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
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CSVImportDialogController extends CSVDialogControllerBase {
    /**
     * Used only to record preview parse failures.
     */
    private static final Logger log  = Logger.getLogger(CSVImportDialogController.class.getName());

    /**
     * These controls are used by initialize, so they must be set before it runs.
     */
    public TextField startLine;
    public TableColumn csvColumn;
    public TableColumn<ColumnImportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn previewColumn;
    public TableView<ColumnImportDescriptor> fieldsTable;

    /**
     * Table rows; updateFieldTable replaces the whole list, while updateColumnValues changes the
     * existing rows in place.
     */
    private ObservableList<ColumnImportDescriptor> importDescriptors = FXCollections.observableArrayList();

    public CSVImportDialog.ImportOptions getImportOptions() {
        return new CSVImportDialog.ImportOptions(file, getCurrentCSVFormat(), getStartLine(), fieldsTable.getItems());
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // getParser casts the template's controller to IImportedField, so offered templates must
        // pass this check.
        return t -> (t.getController() instanceof IImportedField) && getLam().isFieldEditable(t);
    }

    @Override
    protected void onPresetSelection() {
        updateFieldTable();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // PropertyValueFactory looks for a "<name>Property()" method first and falls back to the
        // getter; "column" has only getColumn, so that cell does not follow later changes, while
        // "preview" follows previewProperty.
        csvColumn.setCellValueFactory(new PropertyValueFactory("column"));
        fieldColumn.setCellValueFactory(new PropertyValueFactory("template"));
        previewColumn.setCellValueFactory(new PropertyValueFactory("preview"));

        fieldColumn.setCellFactory(ComboBoxTableCell.<ColumnImportDescriptor, FieldTemplate> forTableColumn(
                FieldTemplate.stringConverter, fields));
        // Setting the template re-evaluates the parser binding, which resets the options and the
        // preview; the options pane is then rebuilt because the parser may have changed.
        fieldColumn.setOnEditCommit(t -> {
            ColumnImportDescriptor descriptor = t.getTableView().getItems().get(t.getTablePosition().getRow());
            ((SimpleObjectProperty) descriptor.templateProperty()).set(t.getNewValue());
            optionFieldParserOptions(descriptor);
        });

        fieldsTable.setItems(importDescriptors);

        startLine.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (!StringUtils.isEmpty(newValue))
                updateColumnValues();
        });

        // A null selection leaves the options pane empty.
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends ColumnImportDescriptor> observable,
                                                                            ColumnImportDescriptor oldValue, ColumnImportDescriptor newValue) -> {
            optionFieldParserOptions(newValue);
        });
    }

    private void optionFieldParserOptions(ColumnImportDescriptor descriptor) {
        // Cleared first so the pane holds at most one options node.
        fieldFormatterOptions.getChildren().clear();
        if (descriptor != null && descriptor.parser.get() != null){
            // The node receives the options property itself, and the preview depends on it, so a
            // value the node sets there updates the preview.
            Node node = descriptor.parser.get().createParserOptionsNode(descriptor.parserOptions);
            if (node != null){
                fieldFormatterOptions.getChildren().add(node);
            }
        }
    }

    private void updateFieldTable() {
        importDescriptors.setAll(createImportDescriptors());
    }

    /**
     * The file is parsed again, and only sample values are copied into existing rows by column
     * name; a row whose column is missing from the new parse gets null.
     */
    private void updateColumnValues() {
        Map<String, String> newColumnValues = createImportDescriptors().stream().collect(
                HashMap::new, (m, d) -> m.put(d.getColumn(), d.getColumnValue()), HashMap::putAll);

        importDescriptors.forEach(d -> d.columnValue.set(newColumnValues.get(d.getColumn())));
    }

    private List<ColumnImportDescriptor> createImportDescriptors() {
        CSVFormat csvFormat = getCurrentCSVFormat();

        Reader fileReader = null;
        try {
            // The file is reopened on each call and always read as UTF-8.
            fileReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);

            CSVParser parser = csvFormat.parse(fileReader);

            CSVRecord previewRecord = getPreviewRecord(parser);
            // Rows are built while the reader is still open, since the parser reads records from
            // it lazily.
            return createImportDescriptors(parser.getHeaderMap(), previewRecord);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file or a bad format, leaves the table with no rows.
            return Collections.emptyList();
        }
        finally {
            IOUtils.closeQuietly(fileReader);
        }
    }

    /**
     * Counts records down from the start line: 1 gives the first record, 3 the third. When the
     * file has fewer records the last one is returned, 0 or a negative number still gives the
     * first, and a file with no records gives null.
     */
    private CSVRecord getPreviewRecord(CSVParser parser) {
        int line = getStartLine();
        CSVRecord record = null;
        for (CSVRecord r : parser){
            record = r;
            line--;
            if (line <= 0)
                break;
        }
        return record;
    }

    private int getStartLine() {
        try {
            return Integer.parseInt(startLine.getText());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private List<ColumnImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record) {
        // One row per header name. With no data records the record is null, and a record shorter
        // than the header has no value for the last columns: their sample value is null.
        return headers.entrySet().stream().map(
                e -> new ColumnImportDescriptor(e.getKey(), findTemplateForColumn(e.getKey()),
                        record != null && record.isSet(e.getKey()) ? record.get(e.getKey()) : null)
        ).collect(Collectors.toList());
    }

    /**
     * Header "name" matches a template titled "Name"; with no match the row starts without a
     * template.
     */
    private FieldTemplate findTemplateForColumn(String column) {
        return fields.stream().filter(t -> t.getTitle().equalsIgnoreCase(column)).findFirst().orElse(null);
    }

    @Override
    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
        // A null result leaves the current file and rows unchanged.
        if (newFile != null){
            file = newFile;
            filepath.setText(file.getPath());
            updateFieldTable();
        }
    }

    /**
     * One table row: the template is the only value the user sets, and the parser, parser options
     * and preview are derived from it through bindings.
     */
    public static class ColumnImportDescriptor {
        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleStringProperty columnValue;
        private final SimpleStringProperty preview = new SimpleStringProperty();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<IFieldParser> parser = new SimpleObjectProperty<>();

        public ColumnImportDescriptor(String column, FieldTemplate template, String columnValue) {
            this.column = new SimpleStringProperty(column);
            this.template = new SimpleObjectProperty<>(template);
            this.columnValue = new SimpleStringProperty(columnValue);

            // The listener is added before the binding so the parser value set at construction
            // also loads that parser's default options. A later template change resets the options
            // to the new parser's defaults and drops the earlier edits.
            parser.addListener((ObservableValue<? extends IFieldParser> observable,
                                IFieldParser oldValue, IFieldParser newValue) -> {
                parserOptions.set(newValue != null ? newValue.getDefaultParserOptions() : null);
            });

            // Depends only on the template; a row without a template has a null parser.
            parser.bind(Bindings.createObjectBinding(() -> isHaveField() ? getParser() : null, this.template));
            // Recomputed whenever the parser, the sample value or the options change.
            preview.bind(Bindings.createStringBinding(this::parsePreview, parser, this.columnValue, parserOptions));
        }

        public boolean isHaveField() {
            return template.get() != null;
        }

        /**
         * The preview is null without a template, the default field value for an empty sample, and
         * the exception message when parsing fails.
         */
        private String parsePreview() {
            if (!isHaveField())
                return null;

            EntryField field = EntryField.createDefault(template.get());
            if (StringUtils.isEmpty(columnValue.get()))
                return field.getStringValue();

            try {
                parser.get().parse(field, columnValue.get(), parserOptions.get());
                return field.getStringValue();
            } catch (IFieldParser.FieldParseException e) {
                log.log(Level.WARNING, "Can't parse field "+field.getTemplate().getTitle()+" from column "+column.get(), e);
                return e.getMessage();
            }
        }

        public IFieldFormatter.IFieldFormatterOptions getParserOptions() {
            return parserOptions.get();
        }

        public IFieldParser getParser() {
            // Only valid when a template is set; the parser binding checks isHaveField before
            // calling this.
            return ((IImportedField)template.get().getController()).getFieldParser();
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

        public SimpleStringProperty previewProperty() {
            return preview;
        }

        public SimpleStringProperty columnValueProperty() {
            return columnValue;
        }

        public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptionsProperty() {
            return parserOptions;
        }

        public SimpleObjectProperty<IFieldParser> parserProperty() {
            return parser;
        }
    }
}
