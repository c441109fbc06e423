/*
 * Dialog controller that turns a CSV file into the definition of a new library. After the FXML
 * initialize wires the table columns, init(File) records the file. Each preset selection or file
 * change reparses it into one FieldImportDescriptor per header column, each with a fresh ft_string
 * template and a sample value from the start line. Name, type and role edits flow into each
 * descriptor's FieldTemplate, and selecting a row rebuilds the properties accordion from that
 * template. isCorrect checks that the choices are valid, and createImportTask turns the checked
 * columns into a new library, its fields, a default page and the import options.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.CreateLibraryFromCSVDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class CreateLibraryFromCSVDialogController extends CSVDialogControllerBase implements ILibraryFieldsGetter {
    public TableView<FieldImportDescriptor> fieldsTable;
    public TableColumn<FieldImportDescriptor, String> csvColumn;
    public TableColumn<FieldImportDescriptor, String> fieldNameColumn;
    public TableColumn<FieldImportDescriptor, String> fieldTypeColumn;
    public TableColumn<FieldImportDescriptor, String> previewColumn;
    public Spinner<Integer> startLine;
    /**
     * Backs fieldsTable. updateFieldTable replaces its rows wholesale, so a reparse drops every
     * name, type, role and checkbox edit, while a start line change only refreshes the sample
     * values.
     */
    private final ObservableList<FieldImportDescriptor> importDescriptors = FXCollections.observableArrayList();
    public TableColumn<FieldImportDescriptor, Boolean> importColumn;
    public Accordion propertiesAccordion;
    public TextField nameField;
    /**
     * The icon button's image is bound to this id, so setting it reloads a 48-pixel icon; a null
     * id clears the image.
     */
    public final StringProperty libraryIconId = new SimpleStringProperty("flat:folder_blue.png");
    public Button libraryIconButton;
    public TableColumn<FieldImportDescriptor, String> fieldRoleColumn;
    public VBox rootPane;

    private Toast snackbar;

    @Override
    public void init(LocalLibrary library, File file) {
        // Only the single-argument init(File) is supported; the inherited variant that also takes
        // a library throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // Accepts a template only when its controller implements IImportedField and getLam()
        // reports the field as editable.
        return t -> t.getController() instanceof  IImportedField && getLam().isFieldEditable(t);
    }

    /**
     * The file is not parsed here; descriptors are built by updateFieldTable. The library name
     * defaults to the file's base name, e.g. "books" for a file named books.csv.
     */
    public void init(File file) {
        this.file = file;
        filepath.setText(file.getPath());
        nameField.setText(FilenameUtils.getBaseName(file.getPath()));
        // runLater moves the focus request to a later turn of the FX thread instead of running it
        // during init.
        Platform.runLater(()-> filepath.requestFocus());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The base class is initialized first, so its own FXML setup is done before these columns
        // are wired.
        super.initialize(location, resources);

        csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
        fieldNameColumn.setCellValueFactory(new PropertyValueFactory<>("fieldName"));
        fieldNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        fieldNameColumn.setEditable(true);
        // Rebuilding the properties panel after a commit keeps its name item in step with the
        // table cell.
        fieldNameColumn.setOnEditCommit(e -> {
            e.getRowValue().fieldName.set(e.getNewValue());
            onSelectField(e.getRowValue());
        });
        importColumn.setCellValueFactory(new PropertyValueFactory<>("importColumn"));
        importColumn.setCellFactory(CheckBoxTableCell.forTableColumn(importColumn));

        previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));

        fieldTypeColumn.setCellValueFactory(new PropertyValueFactory<>("fieldType"));
        ObservableList<String> supportedTypes = FXCollections.observableArrayList(listFieldTypes());
        fieldTypeColumn.setCellFactory(ComboBoxTableCell.forTableColumn(TextUtils.creteStringConverter(s -> CommonStrings.getString(FieldControllerBase.getController(s).getTitle())), supportedTypes));
        // Setting the type fires the descriptor's constructor listener, which rewrites the
        // template, and then the listener added in createImportDescriptors, which runs
        // onChangeFieldType. They fire in the order they were added, so choice items land in the
        // template's new content.
        fieldTypeColumn.setOnEditCommit(t -> {
            FieldImportDescriptor desc = t.getTableView().getItems().get(t.getTablePosition().getRow());
            desc.fieldTypeProperty().set(t.getNewValue());
        });

        // The role column reads fieldUsageLetter directly, so each place that changes a usage must
        // also set this letter to update the cell.
        fieldRoleColumn.setCellValueFactory(d -> d.getValue().fieldUsageLetter);

        // A new start line reparses the file but only replaces sample values, so names, types and
        // checkboxes survive.
        startLine.valueProperty().addListener((observable, oldValue, newValue) -> updateColumnValues());

        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onSelectField(newValue));
        fieldsTable.setItems(importDescriptors);

        // Any focus change of the table re-sets the selected row's sample value, which makes cells
        // that depend on it redraw.
        fieldsTable.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
            FieldImportDescriptor d = fieldsTable.getSelectionModel().getSelectedItem();
            if (d != null) {
                d.refreshValue();
            }
        });

        ((ImageView)libraryIconButton.getGraphic()).imageProperty().bind(Bindings.createObjectBinding(() -> libraryIconId.get() != null ? LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 48) : null, libraryIconId));

        // The toast is attached to rootPane and is used by isCorrect, so validation needs
        // initialize to have run.
        snackbar = new Toast(rootPane);
    }

    /**
     * The first failing check shows its message and returns false. With every column unchecked the
     * "none_fields" message appears; with columns checked but none in the title role, the
     * "none_title" message does.
     */
    public boolean isCorrect() {
        if (importDescriptors.stream().noneMatch(CreateLibraryFromCSVDialogController.FieldImportDescriptor::isImportColumn)) {
            snackbar.enqueue(new ToastMessageBuilder().setMessage(CommonStrings.getString("create.library.csv.validate.none_fields")).build());
            return false;
        }

        if (importDescriptors.stream().filter(CreateLibraryFromCSVDialogController.FieldImportDescriptor::isImportColumn).noneMatch(d -> d.templateProperty().get().getUsage() == FieldUsage.USAGE_IN_TITLE)) {
            snackbar.enqueue(new ToastMessageBuilder().setMessage(CommonStrings.getString("create.library.csv.validate.none_title")).build());
            return false;
        }
        return true;
    }

    private List<String> listFieldTypes() {
        // Yields type codes, in listTypes order, for controllers that implement IImportedField,
        // leaving out entry link fields.
        return FieldControllerBase.listTypes().stream().filter(this::isSupportFieldType).map(FieldControllerBase::getCode).toList();
    }

    private boolean isSupportFieldType(FieldControllerBase type) {
        return (type instanceof IImportedField && !(type instanceof LinkToEntryFieldController));
    }

    @Override
    public void changeFile(ActionEvent actionEvent) {
        // A null result means no file was chosen; the current file, name and table then stay
        // unchanged.
        File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
        if (newFile != null) {
            file = newFile;
            filepath.setText(file.getPath());
            nameField.setText(FilenameUtils.getBaseName(file.getPath()));
            updateFieldTable();
        }
    }

    @Override
    protected void onPresetSelection() {
        updateFieldTable();
    }

    private void updateFieldTable() {
        importDescriptors.setAll(createImportDescriptors());
    }

    private List<FieldImportDescriptor> createImportDescriptors() {
        CSVFormat csvFormat = getCurrentCSVFormat();

        // BOMInputStream drops a leading byte order mark, so the first header name is not prefixed
        // by it; the text is read as UTF-8. Any exception, including a parse error, yields an
        // empty list and so an empty table.
        try (InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8) ) {
            CSVParser parser = csvFormat.parse(fileReader);
            // The header map must be read from the same parser after the preview scan, since the
            // parser can be iterated only once.
            CSVRecord record = getPreviewRecord(parser);
            return createImportDescriptors(parser.getHeaderMap(), record);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private List<FieldImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record) {
        // With no data records the record is null and the sample values are null. A failure in
        // this stream reaches the caller's catch, which shows an empty table. Column order
        // follows the parser's header map, which decides the title and hint columns below.
        @NotNull List<FieldImportDescriptor> result = headers.keySet().stream().map(s -> new FieldImportDescriptor(s, record != null && record.isSet(s) ? record.get(s) : null, createFieldTemplate(s, headers.get(s))))
                .peek(d -> d.fieldType.addListener((observableValue, oldValue, newValue) -> onChangeFieldType(d))).collect(Collectors.toList());
        // the first column becomes the entry title, the second one its hint
        if (!result.isEmpty()) {
            // The letter is set separately because the descriptor copied the template's usage
            // letter when it was built, before this role change.
            result.get(0).templateProperty().get().setUsage(FieldUsage.USAGE_IN_TITLE);
            result.get(0).fieldUsageLetter.set(FieldUsage.USAGE_IN_TITLE.getLetter());

            if (result.size() > 1) {
                result.get(1).templateProperty().get().setUsage(FieldUsage.USAGE_IN_HINT);
                result.get(1).fieldUsageLetter.set(FieldUsage.USAGE_IN_HINT.getLetter());
            }
        }
        return result;
    }

    private FieldTemplate createFieldTemplate(String title, int index) {
        // Number and order start as the column's index in the header map; createImportTask later
        // renumbers the checked columns from 0.
        FieldTemplate field = new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController("ft_string"), null);
        field.setNumber(index);
        field.setOrder(index);
        return field;
    }

    // returns the record at the start line, or the last one if the file is shorter
    private CSVRecord getPreviewRecord(CSVParser parser) {
        int line = startLine.getValue();
        CSVRecord record = null;
        for (CSVRecord current : parser) {
            record = current;
            if (--line <= 0) {
                break;
            }
        }
        return record;
    }

    private void onChangeFieldType(FieldImportDescriptor descriptor) {
        // Only choice types get items, built from the column's distinct values and stored as JSON
        // in the template content.
        FieldControllerBase controller = FieldControllerBase.getController(descriptor.fieldType.get());
        if (controller instanceof ChoiceFieldControllerBase) {
            ChoiceFieldControllerBase.ChoiceItems items = createChoiceItemByColumn(descriptor.getColumn());
            descriptor.templateProperty().get().getContent().setStringContent(items.toJson());
        }
        onSelectField(descriptor);
    }

    private ChoiceFieldControllerBase.ChoiceItems createChoiceItemByColumn(String column) {
        CSVFormat csvFormat = getCurrentCSVFormat();
        // Values are trimmed and added once each, in the order first seen. A read error ends the
        // scan and keeps the items gathered so far.
        Set<String> exists = new HashSet<>();
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();

        try (InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8)) {
            CSVParser parser = csvFormat.parse(fileReader);
            for (CSVRecord record : parser) {
                // Records that lack this column are skipped rather than added as empty values.
                String value = record.isSet(column) ? record.get(column) : null;
                if (value == null) {continue;}
                value = value.trim();
                if (!exists.contains(value)) {
                    exists.add(value);
                    items.create(value);
                }
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    private void onSelectField(FieldImportDescriptor descriptor) {
        // The accordion is cleared first, so a null selection leaves it empty.
        propertiesAccordion.getPanes().clear();
        if (descriptor == null) {return;}

        buildFieldProperties(descriptor);
    }

    private void buildFieldProperties(FieldImportDescriptor descriptor) {
        // This controller is passed as the ILibraryFieldsGetter; the callback puts the name, type
        // and role items at the top of the standard property sheet.
        FieldPropertiesBuilder.setupAccordion(descriptor.templateProperty().get(), propertiesAccordion, this, sheet -> buildStandardFieldProperties(descriptor, sheet));

        // The parser's options pane, when it has one, is inserted at index 0 so it opens above the
        // field properties.
        if (descriptor.parserProperty().get() != null) {
            Node node = descriptor.parserProperty().get().createParserOptionsNode(descriptor.parserOptionsProperty(), this);
            if (node != null) {
                TitledPane dependsPane =  new TitledPane(CommonStrings.getString("create.library.csv.column.format"), new VBox(node));
                propertiesAccordion.getPanes().add(0, dependsPane);
            }
        }
    }

    private void buildStandardFieldProperties(FieldImportDescriptor descriptor, PropertySheet propertySheet) {
        // The name and type items write straight to the descriptor's properties, so choosing a
        // type here fires the same type listeners as the table's type column.
        propertySheet.getItems().add(0, new FieldPropertyItem<>("feld_name", String.class, descriptor.fieldName.get(), descriptor.fieldName::set));
        propertySheet.getItems().add(1, new SingleChoiceFieldPropertyItem<>("type", String.class, descriptor.fieldType.get(), descriptor.fieldType::set,
                    FXCollections.observableArrayList(listFieldTypes()), TextUtils.creteStringConverter(s -> CommonStrings.getString(FieldControllerBase.getController(s).getTitle()))));

        // The role chooser appears only when the field type offers more than one role.
        if (descriptor.templateProperty().get().getController().listRoles().length > 1) {
            propertySheet.getItems().add(2, new SingleChoiceFieldPropertyItem<>("role", FieldUsage.class, descriptor.templateProperty().get().getUsage(), u -> {
                descriptor.templateProperty().get().setUsage(u);
                descriptor.fieldUsageLetter.set(u.getLetter());
            }, FXCollections.observableArrayList(descriptor.templateProperty().get().getController().listRoles()), new TitledObjectStringConverter<>()));
        }
    }

    private void updateColumnValues() {
        // Rows are matched by column name; a column missing from the new parse gets a null sample
        // value.
        Map<String, String> newColumnValues = new HashMap<>();
        createImportDescriptors().forEach(d -> newColumnValues.put(d.getColumn(), d.getColumnValue()));
        importDescriptors.forEach(d -> d.columnValueProperty().set(newColumnValues.get(d.getColumn())));
    }

    @Override
    public List<FieldTemplate> getFields() {
        // The library does not exist yet, so the getter reports no library fields and a null
        // library to the property builders.
        return List.of();
    }

    @Override
    public LocalLibrary getLibrary() {
        return null;
    }

    @Override
    public boolean isLibraryFields() {
        return false;
    }

    public void onSelectLibraryIcon(ActionEvent actionEvent) {
        // Closing the dialog without a choice leaves the current icon id.
        new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48).showAndWait().ifPresent(libraryIconId::set);
    }

    /**
     * Per-column import state: an editable field name that starts as the header, a type code taken
     * from the template's controller, an import flag that starts true, and the usage letter shown
     * in the role column. The template lives in the inherited templateProperty.
     */
    public static class FieldImportDescriptor extends CSVImportDialogController.ColumnImportDescriptor {
        private final SimpleStringProperty fieldName;
        private final SimpleStringProperty fieldType;
        private final SimpleBooleanProperty importColumn;
        private final SimpleStringProperty fieldUsageLetter;

        public FieldImportDescriptor(String column, String columnValue, FieldTemplate template) {
            super(column, template, columnValue);
            this.fieldName = new SimpleStringProperty(column);
            this.fieldType = new SimpleStringProperty(template.getController().getCode());
            this.fieldUsageLetter = new SimpleStringProperty(template.getUsage().getLetter());
            this.importColumn = new SimpleBooleanProperty(true);

            fieldType.addListener((observableValue, oldValue, newValue) -> changeFieldType(templateProperty().get(), newValue));
        }

        private void changeFieldType(FieldTemplate template, String code) {
            // The previous controller is kept to test whether the existing template content still
            // fits the new type.
            FieldControllerBase oldController = template.getController();

            template.setTypeCode(code);
            // setController runs after setTypeCode, so it works from the new code.
            template.setController();

            // Incompatible content is replaced by exactly one default content keyed by the
            // template's UUID.
            if (!template.getController().isTemplateContentCompatible(oldController)) {
                template.setContents(Collections.singletonList(template.getController().createDefaultTemplateContent(template.getUuid())));
            }

            // A role the new type does not offer is cleared. For example, if the title column is
            // switched to such a type it loses the title role, and isCorrect then reports no title
            // field.
            if (!Arrays.asList(template.getController().listRoles()).contains(template.getUsage())) {
                template.setUsage(FieldUsage.NOT_USAGE);
            }

            // The unique flag is dropped when the new type cannot be unique.
            if (template.isUnique() && !template.getController().isCanBeUnique()) {
                template.setUnique(false);
            }

            fieldUsageLetter.set(template.getUsage().getLetter());

            // reset the property so that listeners see the changed template
            templateProperty().set(null);
            templateProperty().set(template);
        }

        // re-sets the same value to force dependent cells to update
        public void refreshValue() {
            String val = columnValueProperty().get();
            columnValueProperty().set(null);
            columnValueProperty().set(val);
        }

        public String getFieldName() {
            return fieldName.get();
        }

        public SimpleStringProperty fieldNameProperty() {
            return fieldName;
        }

        public String getFieldType() {
            return fieldType.get();
        }

        public SimpleStringProperty fieldTypeProperty() {
            return fieldType;
        }

        public boolean isImportColumn() {
            return importColumn.get();
        }

        public SimpleBooleanProperty importColumnProperty() {
            return importColumn;
        }
    }

    public CreateLibraryFromCSVDialog.CreateLibraryFromCSVTask createImportTask() {
        // The library gets a fresh UUID, the current user's name and the chosen icon id.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), libraryIconId.getValue());
        library.setTitle(nameField.getText());

        // Numbers follow table order over checked columns only. With columns A, B and C and B
        // unchecked, A gets 0 and C gets 1.
        AtomicInteger fieldNumber = new AtomicInteger(0);

        // The edited name is copied into the template title before mapping; rows with a null
        // template are dropped.
        List<FieldTemplate> libraryFields = importDescriptors.stream().filter(FieldImportDescriptor::isImportColumn)
                .peek(t -> t.templateProperty().get().setTitle(t.fieldNameProperty().get()))
                .map(CSVImportDialogController.ColumnImportDescriptor::templateProperty).map(ObjectPropertyBase::get).filter(Objects::nonNull)
                .map(t -> {
                    // Each call generates new field UUIDs, so calling createImportTask twice gives
                    // two different sets of fields.
                    t.setUuid(MyUUIDGenerator.generate());
                    t.setLibUUID(library.getUuid());
                    t.setNumber(fieldNumber.getAndIncrement());
                    t.setController();
                    // The returned field is a new template built from the edited one's model, not
                    // the template held by the descriptor.
                    return FieldTemplate.create(ModelUtils.gson, t.createModel());
                }).toList();

        // A single default page lists every field number in order.
        EntryPages.EntryPage defPage = EntryPages.createDefaultPage(libraryFields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
        EntryPages pages = new EntryPages();
        pages.addPage(defPage);
        library.getOptions().mEntryPages = pages.toJsonString();

        // The import options receive the checked descriptors themselves, along with the file, the
        // current CSV format and the start line.
        return new CreateLibraryFromCSVDialog.CreateLibraryFromCSVTask(library, libraryFields, new CSVImportDialog.ImportOptions(file, getCurrentCSVFormat(), startLine.getValue(), importDescriptors.stream().filter(FieldImportDescriptor::isImportColumn).toList()));
    }
}
