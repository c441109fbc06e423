/*
 * Builds the column list for a CSV export from a sample entry. setPreviewEntry adds a row for each
 * visible field, plus one row per attribute of a link field. Each row gets an exporter from its
 * field's or attribute's controller, formatter options starting at that exporter's defaults, and a
 * live preview of the sample value formatted with those options. Selecting a row puts the
 * exporter's options node into the shared pane, bound to that row's options, so edits there
 * refresh its preview. getExportOptions hands the format, the file and the rows to the dialog.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class CSVExportDialogController extends CSVDialogControllerBase {

    public TableColumn<ColumnExportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn csvColumn;
    public TableColumn previewColumn;

    public TableView<ColumnExportDescriptor> fieldsTable;

    private ObservableList<ColumnExportDescriptor> exportDescriptors = FXCollections.observableArrayList();

    public CSVExportDialog.ExportOptions getExportOptions(){
        // The live row list is passed, so later edits to rows are visible to the holder of these
        // options.
        return new CSVExportDialog.ExportOptions(getCurrentCSVFormat(), file, exportDescriptors);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        csvColumn.setCellValueFactory(new PropertyValueFactory<ColumnExportDescriptor, String>("column"));
        // The CSV column name is editable in place in the table.
        csvColumn.setCellFactory(TextFieldTableCell.forTableColumn());

        fieldColumn.setCellValueFactory(new PropertyValueFactory<ColumnExportDescriptor, FieldTemplate>("template"));
        fieldColumn.setCellFactory(TextFieldTableCell.forTableColumn(FieldTemplate.stringConverter));

        previewColumn.setCellValueFactory(new PropertyValueFactory<ColumnExportDescriptor, String>("preview"));

        fieldsTable.setItems(exportDescriptors);
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            optionFieldFormatterOptions(newValue);
        });
    }

    /**
     * Rows are appended to the existing list; visible fields are sorted, and each link field's row
     * is followed by one row per attribute, titled "Field:Attribute".
     */
    public void setPreviewEntry(Entry previewEntry){
        previewEntry.getFields()
            .stream()
            .filter( f -> getLam().isFieldVisible(f))
                .sorted()
                .forEach( f -> {
                    exportDescriptors.add(new ColumnExportDescriptor(f));
                    if (f.getController() instanceof LinkToEntryFieldController){
                        LinkToEntryFieldController ctl = (LinkToEntryFieldController) f.getController();
                        ctl.getAttributeTemplates(f.getTemplate())
                                .forEach( a -> exportDescriptors.add(new ColumnExportDescriptor(f,a)));
                    }
        });

    }

    /**
     * The options node edits the row's formatterOptions property, which its preview binding
     * listens to.
     */
    private void optionFieldFormatterOptions(ColumnExportDescriptor descriptor) {
        fieldFormatterOptions.getChildren().clear();
        if ( descriptor == null) return;

        Node node = descriptor.getExporter().createParserOptionsNode(descriptor.formatterOptions, this);
        if ( node != null){
            fieldFormatterOptions.getChildren().add(node);
        }
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        return t -> getLam().isFieldVisible(t);
    }

    /**
     * One export column: either a whole field, or, when attr is set, one attribute of a link
     * field.
     */
    public static class ColumnExportDescriptor {

        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleObjectProperty<EntryField> field;
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptions;

        private final SimpleStringProperty preview = new SimpleStringProperty();

        /**
         * Null for whole-field rows; when set, it selects the attribute's exporter in getExporter.
         */
        private final FieldTemplate attr;

        public ColumnExportDescriptor(EntryField field){
            this.template = new SimpleObjectProperty<>(field.getTemplate());
            this.field = new SimpleObjectProperty<>(field);
            this.column = new SimpleStringProperty(field.getTemplate().getTitle());

            // attr is still null at this point, so getExporter uses the field template's
            // controller.
            this.formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());

            // An empty field value previews as "" instead of being formatted.
            preview.bind(
                    Bindings.createStringBinding(() ->
                    this.field.get().isEmptyValue() ? "" :
                            getExporter().format(this.field.get(), formatterOptions.get()), formatterOptions, this.field

                )
            );
            this.attr = null;
        }

        public ColumnExportDescriptor(EntryField field, FieldTemplate attr){
            this.template = new SimpleObjectProperty<>(field.getTemplate());
            this.field = new SimpleObjectProperty<>(field);
            this.column = new SimpleStringProperty(field.getTemplate().getTitle() + ":" + attr.getTitle());
            this.attr = attr;

            // attr is already assigned here, so the defaults come from the attribute's exporter.
            this.formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());

            preview.bind(
                    Bindings.createStringBinding(
                            () -> {
                                // Each attribute value of the linked entries is formatted and
                                // joined with ","; empty ones become empty strings, e.g. "a,,c".
                                if ( this.field.get().isEmptyValue() ) return "";
                                LinkToEntryFieldController ctl = (LinkToEntryFieldController) field.getController();
                                return ctl.getAttributeFields(this.field.get(), attr)
                                        .stream()
                                        .map(a -> a.isEmptyValue() ? ""
                                                : getExporter().format(a, formatterOptions.get()))
                                        .collect(Collectors.joining(","));
                            },
                            formatterOptions, this.field
                    )
            );

        }

        /**
         * An attribute row formats with the attribute's exporter, and a whole-field row with its
         * template's exporter.
         */
        private IFieldExporter getExporter() {
            return attr != null ?
                    attr.getController().getExporter() :
                    template.get().getController().getExporter();
        }

        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public SimpleStringProperty previewProperty(){
            return preview;
        }
        public SimpleStringProperty columnProperty(){
            return column;
        }

        public boolean isAttr() {
            return attr != null;
        }

        public FieldTemplate getAttr() {
            return attr;
        }

        public IFieldFormatter.IFieldFormatterOptions getFormatterOptions() {
            return formatterOptions.get();
        }
        public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptionsProperty(){
            return formatterOptions;
        }
    }

}
