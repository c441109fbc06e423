/*
 * Keeps a list of embedded objects inside one field. The sub-field templates are stored as JSON
 * strings in this field's options, and the objects' values as a JSON list in the field's string
 * content. getObjects rebuilds each object by pairing every sub-template with the value stored
 * under its UUID, or a default empty content, and saveObjects does the reverse. The card editor
 * builds one grid per object and stores the object and its edit nodes in the grid's user data;
 * saveCardEdit reads them back and saves each sub-field through its own controller. The properties
 * node edits the sub-templates and saves the whole list on every change.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.ui.EmbeddedObjectCellView;
import com.ixvara.mementofx.ui.EmbeddedObjectEditView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of small objects inside an entry (e.g. the rows of an invoice), each made of the fields
 * the template defines. The objects are kept as JSON in the string content.
 */
public class EmbeddedObjectFieldController extends FieldControllerBase implements IFieldPropertiesEx {
    /**
     * Passed to the sub-field list editor as the types it can create; these are separate instances
     * from the ones in the global registry.
     */
    private static final FieldControllerBase[] objectFieldTypes = {new StringFieldController(), new IntFieldController(),
            new RealFieldController(), new MoneyFieldController(), new BooleanFieldController(), new DateFieldController(),
            new DateTimeFieldController(), new RatingFieldController(), new PhoneFieldController(),
            new EmailFieldController(), new URLFieldController()};

    @Override
    public String getTitle() {
        return "field.type.embedded_object";
    }

    @Override
    public String getCode() {
        return "ft_embedded_object";
    }

    public static class EmbeddedObjectFieldJsonOptions extends FieldJsonOptionBase {
        /**
         * Each entry is a whole sub-field template serialized with FieldTemplate.toJson, and the
         * list order is the order of sub-fields in every object.
         */
        public List<String> fieldJsonTemplates = new ArrayList<>();
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return EmbeddedObjectFieldJsonOptions.class;
    }

    public List<FieldTemplate> getObjectTemplates(FieldTemplate template) {
        EmbeddedObjectFieldJsonOptions options = (EmbeddedObjectFieldJsonOptions) getJsonOptions(template);
        // A null list gives no sub-templates instead of failing.
        if (options.fieldJsonTemplates == null) {
            return Collections.emptyList();
        }
        // Templates are parsed anew on each call and each gets the owning template's library UUID,
        // so edits to them reach the options only through saveObjectTemplates.
        return options.fieldJsonTemplates.stream().map(t -> FieldTemplate.create(ModelUtils.gson, t))
                .peek(t -> t.setLibUUID(template.getLibUUID())).collect(Collectors.toList());
    }

    public void saveObjectTemplates(FieldTemplate template, List<FieldTemplate> objectTemplates) {
        EmbeddedObjectFieldJsonOptions options = (EmbeddedObjectFieldJsonOptions) getJsonOptions(template);
        // The whole list is replaced. Values stored under a removed template's UUID are no longer
        // read, and the next saveObjects drops them.
        options.fieldJsonTemplates = objectTemplates.stream().map(FieldTemplate::toJson).collect(Collectors.toList());
        saveJsonOptions(template, options);
    }

    /**
     * One object: the contents of its fields by field template UUID.
     */
    public static class EmbeddedObject {
        /**
         * Serialized under the key "v"; renaming it means stored content no longer maps onto this
         * field.
         */
        @SerializedName("v")
        private Map<String, FieldContent> values = new LinkedHashMap<>();
        /**
         * Gson skips transient fields, so this is not stored; getObjects fills it from the
         * templates, and saveObjects copies it back into values before serializing.
         */
        private transient List<EntryField> fields = new ArrayList<>();

        public List<EntryField> getFields() {
            return fields;
        }

        private String join(FieldUsage... usages) {
            List<FieldUsage> list = java.util.Arrays.asList(usages);
            // Fields are matched by their template's usage; empty values are dropped and the rest
            // are joined with spaces in field order.
            return fields.stream().filter(f -> list.contains(f.getTemplate().getUsage()))
                    .map(EntryField::getStringValue).filter(StringUtils::isNotEmpty).collect(Collectors.joining(" "));
        }

        public String getTitle() {
            // Name and title-usage values come first. If none has text, the first non-empty value
            // of any field is used, e.g. an empty name and a quantity of "2" give "2", and "" when
            // all are empty.
            String title = join(FieldUsage.EMBEDDED_OBJECT_NAME, FieldUsage.USAGE_IN_TITLE);
            return !title.isEmpty() ? title : fields.stream().map(EntryField::getStringValue)
                    .filter(StringUtils::isNotEmpty).findFirst().orElse("");
        }

        public String getDescription() {
            // No fallback here: an object with no hint-usage values has an empty description.
            return join(FieldUsage.EMBEDDED_OBJECT_HINT, FieldUsage.USAGE_IN_HINT);
        }
    }

    public List<EmbeddedObject> getObjects(EntryField field) {
        String json = field.getContent().getStringContent();
        // Null or empty content means no objects; a new mutable list is returned so callers can
        // add to it.
        List<EmbeddedObject> objects = StringUtils.isEmpty(json) ? new ArrayList<>()
                : ModelUtils.gson.fromJson(json, new TypeToken<List<EmbeddedObject>>(){}.getType());
        List<FieldTemplate> templates = getObjectTemplates(field.getTemplate());
        for (EmbeddedObject o : objects) {
            // Sub-fields follow the current template order, not the stored map. A template with no
            // stored value, such as one added after the object was saved, gets its controller's
            // default empty content.
            o.fields = templates.stream().map(t -> new EntryField(t, o.values.containsKey(t.getUuid()) ?
                    o.values.get(t.getUuid()) : t.getController().createDefaultEmptyContent(t))).collect(Collectors.toList());
        }
        return objects;
    }

    public void saveObjects(EntryField field, List<EmbeddedObject> objects) {
        for (EmbeddedObject o : objects) {
            // values is rebuilt from the current fields, so contents of sub-fields no longer in
            // the template are dropped.
            o.values = new LinkedHashMap<>();
            o.fields.forEach(f -> o.values.put(f.getTemplate().getUuid(), f.getContent()));
        }
        // An empty list stores null rather than "[]", so isEmptyValue then reports the field as
        // empty.
        field.getContent().setStringContent(objects.isEmpty() ? null : ModelUtils.gson.toJson(objects));
    }

    private EmbeddedObject createObject(FieldTemplate template) {
        EmbeddedObject object = new EmbeddedObject();
        // A new object gets default empty content for every current sub-template, the same as a
        // missing value in getObjects.
        object.fields = getObjectTemplates(template).stream()
                .map(t -> new EntryField(t, t.getController().createDefaultEmptyContent(t))).collect(Collectors.toList());
        return object;
    }

    @Override
    public String getStringValue(EntryField field) {
        // Each object gives its title, plus its description after a space when it has one, and
        // objects are joined with ", ". E.g. "Pen" and "Ink" with description "x2" give "Pen, Ink
        // x2".
        return getObjects(field).stream().map(o -> StringUtils.isEmpty(o.getDescription()) ? o.getTitle()
                : o.getTitle() + " " + o.getDescription()).collect(Collectors.joining(", "));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Only the raw content is checked, so objects whose sub-fields are all empty still count
        // as a value.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        VBox box = new VBox(3);
        getObjects(field).forEach(o -> box.getChildren().add(new EmbeddedObjectCellView(o).getListCell()));
        return box;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        VBox list = new VBox(5);
        // saveCardEdit finds this list again by this id and reads only its direct children as
        // objects.
        list.setId("objects");
        getObjects(field).forEach(o -> addEditView(list, o, parent));
        Button addButton = new Button(CommonStrings.getString("add"));
        // Each click appends a new object with default values; nothing is stored until
        // saveCardEdit runs.
        addButton.setOnAction(event -> addEditView(list, createObject(field.getTemplate()), parent));
        return new VBox(5, list, addButton);
    }

    private void addEditView(VBox list, EmbeddedObject object, Pane parent) {
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        List<Node> editNodes = new ArrayList<>();
        for (EntryField f : object.fields) {
            // Each sub-field gets the edit node of its own type's controller, built with the same
            // parent pane as top-level fields.
            Node editNode = f.getTemplate().getController().createCardEdit(f, parent);
            editNodes.add(editNode);
            // Rows are numbered from 0 in field order, so editNodes.get(i) matches
            // object.fields.get(i), which saveCardEdit relies on.
            grid.addRow(editNodes.size() - 1, new Label(f.getTemplate().getTitle()), editNode);
        }
        grid.setId("embedded_fields");
        // The object and its edit nodes travel with the grid so saveCardEdit needs no rebuilding;
        // the order (object first, then nodes) must match the casts there.
        grid.setUserData(new Object[]{object, editNodes});
        VBox cell = new EmbeddedObjectEditView(object, list, grid).getListCell();
        // Cells are appended, so the on-screen order becomes the saved order of objects.
        list.getChildren().add(cell);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void saveCardEdit(Node node, EntryField field) {
        List<EmbeddedObject> objects = new ArrayList<>();
        for (Node cell : ((Pane) node.lookup("#objects")).getChildren()) {
            Node grid = cell.lookup("#embedded_fields");
            // Children without an embedded_fields grid are skipped, so only cells built by
            // addEditView are saved.
            if (grid == null) {
                continue;
            }
            Object[] data = (Object[]) grid.getUserData();
            EmbeddedObject object = (EmbeddedObject) data[0];
            List<Node> editNodes = (List<Node>) data[1];
            for (int i = 0; i < object.fields.size(); i++) {
                EntryField f = object.fields.get(i);
                // Each sub-field's controller writes into that sub-field's content, which
                // saveObjects then copies into values.
                f.getTemplate().getController().saveCardEdit(editNodes.get(i), f);
            }
            objects.add(object);
        }
        // The whole JSON is rewritten, so objects no longer in the list are gone and an emptied
        // list clears the content.
        saveObjects(field, objects);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Only the number of objects is compared, e.g. 2 objects sort before 3; both fields are
        // parsed from JSON on each call.
        return Integer.compare(getObjects(field1).size(), getObjects(field2).size());
    }

    @Override
    public boolean isGrouped() {
        // Unlike the base default, fields of this type cannot be grouped.
        return false;
    }

    @Override
    public String getPropertiesExTitle() {
        return "embedded.fields";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader = new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");
        SimpleFieldTemplatesListController controller = loader.getController();
        // Each new sub-field template gets a freshly generated UUID and the chosen type's
        // controller; that UUID keys its values in every object.
        controller.init(objectFieldTypes, given -> new FieldTemplate(MyUUIDGenerator.generate(), "", (FieldControllerBase) given, ""));
        // A working copy parsed from the options; edits reach the template only through the
        // listener below.
        ObservableList<FieldTemplate> fields = FXCollections.observableArrayList(getObjectTemplates(template));
        controller.getTemplateListView().setItems(fields);
        // every change of the list saves the whole list
        fields.addListener((ListChangeListener<FieldTemplate>) c -> saveObjectTemplates(template, fields));
        controller.setCreateDialogTitleId("embedded.field.add")
                .setEditDialogTitleId("embedded.field.edit")
                .setDeleteConfirmationMessageId("embedded.field.delete.confirmation");
        return loader.getLayout();
    }

    @Override
    public IFieldFilter getFilter() {
        // Searching uses EmbeddedFieldFilter, where the base type offers no filter.
        return new EmbeddedFieldFilter();
    }
}
