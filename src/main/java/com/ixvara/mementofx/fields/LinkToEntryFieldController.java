/*
 * Manages a field type that links an entry to entries of another library, called the slave library
 * here. The template's string content holds the slave library UUID, and the field content's refs
 * hold the linked entry UUIDs in link order. Optional per-link attributes are stored in
 * RelationAttributes, keyed by each link's position in the refs. The relation type and the
 * attribute templates live in the template's JSON options. The edit view is a ListView with id
 * "list" plus buttons, and saveCardEdit writes its items back to the refs. The static trigger and
 * processOnChangeEntryEvent reach every link field of an entry through the nodes held by an
 * EntryLayoutBuilder.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.LinkToEntryFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EntryFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.LinkedEntriesListViewBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LinkToEntryFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField, IFieldPropertiesEx {

    /**
     * Relation type codes, stored in LibraryEntryFieldJsonOptions.relationType. ONE_TO_MANY and
     * ONE_TO_ONE both cap the list at one entry through getMaxValuesCount. ONE_TO_ONE also hides,
     * in the select dialog, any slave entry that another active master entry already links through
     * this field.
     */
    public static int RELATION_TYPE_MANY_TO_MANY = 0;
    public static int RELATION_TYPE_ONE_TO_MANY = 1;
    public static int RELATION_TYPE_ONE_TO_ONE = 2;

    /**
     * Field types offered when adding an attribute in the properties editor;
     * createPropertiesExNode hands them to the template list controller.
     */
    private FieldControllerBase[] attributesTypes = new FieldControllerBase[]
            {
                    new StringFieldController(), new IntFieldController(), new RealFieldController(), new MoneyFieldController(),
                    new SingleChoiceFieldController(), new MultiChoiceFieldController(),
                    new RadioFieldController(), new CheckboxesFieldController(), new BooleanFieldController(),
                    new BarcodeFieldController(), new DateFieldController(), new DateTimeFieldController(),
                    new RatingFieldController(), new IntListFieldController()
            };

    @Override
    public String getTitle() {
        return "field.type.entry";
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Read-only view: the AttributeSource is built with editable=false, so a link with no
        // stored attribute values shows no attribute fields instead of defaults.
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());

        List<Entry> entries = getEntries(field, slaveLibraryUUID);
        return new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3,
                getSlaveLibraryAccessManager(slaveLibraryUUID),
                new AttributeSource(field, entries, false))
                .defaultContextMenu(true, false)
                .build(entries);
    }

    public List<Entry> getEntries(EntryField field, String slaveLibraryUUID) {
        // Refs whose entry can no longer be loaded are dropped, so the result can be shorter than
        // the refs and positions may not line up. For example, refs [a,b,c] with b deleted give
        // [A,C], and C sits at index 1 here but at index 2 in the refs. Null refs give an empty
        // list.
        return (field.getContent().getRefs() != null)?
                getSlaveEntryUUIDs(field).stream().map(uuid -> ModelUtils.getEntry(slaveLibraryUUID, uuid))
                        .filter(Objects::nonNull).collect(Collectors.toList()) : new ArrayList<>();
    }

    public static boolean isHaveLink(EntryField field, String entryUUID) {
        // False when the field has no refs list at all.
        return (field.getContent().getRefs() != null) &&
               (field.getContent().getRefs().contains(entryUUID));
    }

    public int getRefsCount(EntryField field) {
        // Counts stored refs, including those that no longer resolve; addDefaultAttributes and
        // getAttributeFields use this count as an attribute position bound.
        return (field.getContent().getRefs() != null)?field.getContent().getRefs().size():0;
    }

    @Override
    public boolean isVisible(EntryField field) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());

        // Hidden when the template names no slave library, when that library is missing from the
        // database (slam is null), or when read access is denied.
        if(slaveLibraryUUID == null)
            return false;
        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);

        return slam != null && slam.canRead().get();
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);

        List<Entry> entries = getEntries(field, slaveLibraryUUID);
        AttributeSource attributesSource = new AttributeSource(field, entries, true);

        ListView<Entry> entryListView = new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, slam, attributesSource)
                    .defaultContextMenu().build(entries);

        // trigger, bindEditValidator, onChangeEntry and saveCardEdit find the list by this id
        // through lookup, so it must not change.
        entryListView.setId("list");
        // An empty list is hidden and, through managedProperty, takes no layout space.
        entryListView.visibleProperty().bind(Bindings.size(entryListView.getItems()).isNotEqualTo(0));
        entryListView.managedProperty().bind(entryListView.visibleProperty());

        //add buttons
        VBox container = new VBox(5);
        container.getChildren().add(entryListView);

        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setOnAction(event -> {
            // The slave library UUID is read again at click time. A null result means nothing was
            // chosen. For one-to-one relations the filter removes entries already linked
            // elsewhere.
            List<Entry> selectedEntries = MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field.getTemplate()), event, createSelectionFilter(field.getTemplate()));
            if(selectedEntries != null) {
                entryListView.getItems().addAll(selectedEntries);
                // Newly selected entries get default attribute values, so they have fields in the
                // edit dialog and are written out by createAttributes on save.
                if(attributesSource.isHaveAttributes()) {
                    attributesSource.addDefaultAttributes(selectedEntries);
                }
            }
        });
        selectButton.setMinWidth(110);

        Button createButton = new Button(CommonStrings.getString("create"));
        createButton.setOnAction(event -> {
            createEntry(field, entryListView, attributesSource);
        });
        // Shown only when the slave library exists and the user may create entries in it; managed
        // follows visible so the hidden button takes no space.
        createButton.setVisible(slam != null && slam.canCreate().get());
        createButton.setManaged(createButton.isVisible());
        createButton.setMinWidth(110);

        HBox buttons = new HBox(5, createButton, selectButton);
        container.getChildren().add(buttons);
        // The row shows while the item count is below the cap. For one-type relations the cap is
        // 1, so the row hides once one entry is linked. For many-to-many the cap is
        // Integer.MAX_VALUE and is never reached.
        buttons.visibleProperty().bind(Bindings.size(entryListView.getItems())
                .lessThan(getMaxValuesCount(field.getTemplate())));
        buttons.managedProperty().bind(buttons.visibleProperty());
        if(attributesSource.isHaveAttributes()) {
            Button editAttrButton = new Button(CommonStrings.getString("edit_attributes"));
            editAttrButton.setMinWidth(110);
            editAttrButton.setId("edit_attributes");
            // The dialog edits the selected entry's attributes, so the button stays disabled until
            // a row is selected.
            editAttrButton.disableProperty().bind(entryListView.getSelectionModel().selectedItemProperty().isNull());
            editAttrButton.setOnAction(event -> {
                openEditAttributesDialog(field, attributesSource, entryListView);
            });
            // getAttributesSource recovers the AttributeSource from the node tree through this
            // button's user data. When there are no attribute templates the button is never
            // created, and that lookup yields null.
            editAttrButton.setUserData(attributesSource);
            buttons.getChildren().add(editAttrButton);
        }

        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(field.getTemplate());
        // Kept in the list's properties map so trigger(Node, ...) can fetch the same helper later.
        entryListView.getProperties().put("relation_trigger_helper", relationTriggersHelper);

        // The listener is attached after build() filled the list, so the initial items are never
        // reported as added here. trigger() adds them explicitly for a new master entry.
        entryListView.getItems().addListener((ListChangeListener<Entry>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    relationTriggersHelper.add(change.getAddedSubList());
                } else if(change.wasRemoved()) {
                    // Removed entries go to the helper together with the attribute source, so the
                    // helper can see their attributes.
                    relationTriggersHelper.deleted(change.getRemoved(), attributesSource);
                }
            }
        });

        return container;
    }

    public RelationTriggersHelper trigger(Node node, Entry masterItem, TriggerMoments moment, boolean newEntry) {
        // The node is the container returned by createCardEdit.
        ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
        RelationTriggersHelper relationTriggersHelper =
                (RelationTriggersHelper)entryListView.getProperties().get("relation_trigger_helper");
        // For a new master entry, every current item counts as a new link, because items present
        // at build time were never seen by the change listener.
        if(newEntry)
            relationTriggersHelper.add(entryListView.getItems());

        // Returns the helper so callers can read isCanceled afterwards.
        relationTriggersHelper.trigger(masterItem, moment, getAttributesSource(node));
        return relationTriggersHelper;
    }

    public static boolean trigger(Entry entry, EntryLayoutBuilder entryLayoutBuilder, TriggerMoments moment, boolean newEntry) {
        AtomicBoolean canceled = new AtomicBoolean(false);
        // Every link field is triggered, even after one reports cancellation. The result is false
        // if any of them cancelled.
        getLinkToEntryFieldsStream(entry).forEach(f -> {
            LinkToEntryFieldController lfc = (LinkToEntryFieldController)f.getTemplate().getController();
            if(lfc.trigger(entryLayoutBuilder.getFieldNode(f), entry, moment, newEntry).isCanceled()) {
                canceled.set(true);
            }
        });

        return !canceled.get();
    }

    private AttributeSource getAttributesSource(Node node) {
        Node editAttrButton = node.lookup("#edit_attributes");
        // Null when the field has no attribute templates, since the button holding the source
        // exists only then.
        return editAttrButton != null? (AttributeSource) editAttrButton.getUserData(): null;
    }

    private void openEditAttributesDialog(EntryField field, AttributeSource attributesSource, ListView<Entry> entryListView) {
        // The disable binding on the edit button ensures an entry is selected here.
        Entry entry = entryListView.getSelectionModel().getSelectedItem();
        // call returns the list stored in attributesMap for this entry, or an empty list if the
        // entry has none.
        List<EntryField> attrFields = attributesSource.call(entry);
        LinkAttributesDialog attributesDialog = new LinkAttributesDialog(
                Database.DB.libraries().get(field.getTemplate().getLibUUID()), attrFields);
        attributesDialog.setTitle(String.format(CommonStrings.getString("edit_attributes_dialog_title"), entry.getTitle()));
        attributesDialog.showAndWait().ifPresent( entryFields -> {
            // The dialog result is copied into a new list that replaces the entry's attributes.
            // Setting the same entry back at its own index fires a list change, so the view
            // refreshes that row.
            attributesSource.attributesMap.put(entry, new ArrayList(entryFields));
            entryListView.getItems().set(entryListView.getItems().indexOf(entry), entry);
        });
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Valid only while at least one entry is linked.
        property.bind(Bindings.size(((ListView<Entry>)node.lookup("#list")).getItems()).isNotEqualTo(0));
        return true;
    }

    private Predicate<Entry> createSelectionFilter(FieldTemplate template) {
        // Relation type is read through the template's own controller. A new filter is built on
        // each click, so its lazily built cache reflects the database at that moment.
        LinkToEntryFieldController templateController = (LinkToEntryFieldController)template.getController();
        if(templateController.isRelationTypeOneToOne(template)) {
            return new RelationOneToOneFilter(template);
        } else {
            return e -> true;
        }
    }

    @Override
    public IFieldParser getFieldParser() {
        return new LinkToEntryFieldParser();
    }

    private LibraryAccessManager getSlaveLibraryAccessManager(String slaveLibraryUUID) {
        LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
        // Null when the slave library is not in the database; callers check for null before using
        // it.
        return (slaveLibrary != null)?new LibraryAccessManager(slaveLibrary, FXCollections.observableArrayList()):null;
    }

    public void createEntry(EntryField field, ListView<Entry> entryListView, AttributeSource attributesSource) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
        if(slaveLibrary == null) {
            new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
            return;
        }

        // Builds an unsaved empty entry with the slave library's field set.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(slaveLibraryUUID), slaveLibraryUUID);

        Stage editStage = MementoApp.app.createEditEntryStage(slaveLibrary, entry);
        // Needs the list to be in a shown scene, since the modal stage is owned by its window.
        editStage.initOwner(entryListView.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        editStage.showAndWait();

        // The entry appears in the database only if the user saved it in the edit stage. A
        // cancelled dialog leaves the list unchanged.
        if(Database.DB.entries(slaveLibraryUUID).containsKey(entry.getUUID())) {
            entryListView.getItems().add(entry);
            if(attributesSource.isHaveAttributes())
                attributesSource.addDefaultAttributes(entry);
        }
    }

    public void onChangeEntry(Node node, ChangeEntryEvent e) {
        // Accepts either the bare ListView or the container that holds it.
        ListView<Entry> listView = (ListView<Entry>)((node instanceof ListView)?node:node.lookup("#list"));
        e.applyToListView(listView);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        ObservableList<Entry> entries = ((ListView<Entry>)node.lookup("#list")).getItems();
        // Refs are replaced wholesale with the list's UUIDs in display order, so reordering or
        // removal in the list carries over.
        field.getContent().setRefs(entries.stream().map(Entry::getUUID).collect(Collectors.toList()));
        // The field content gets a random UUID string on its first save and keeps it afterwards.
        if(StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
        AttributeSource attrSource = getAttributesSource(node);
        if(attrSource != null) {
            // Attributes are rebuilt from the same list, so attribute positions match the new
            // refs. Without attribute templates the stored attributes are left untouched.
            setAttributes(field.getContent(), attrSource.createAttributes(entries));
        }
    }

    public void addEntry(EntryField field, String entryUUID) {
        // Appends a link without any UI; the new ref's position is the last index.
        field.getContent().addRef(entryUUID);
        if(StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
        addDefaultAttributes(field);
    }

    private void addDefaultAttributes(EntryField field) {
        List<FieldTemplate> attrTemplates = getAttributeTemplates(field.getTemplate());
        if(attrTemplates.size() > 0) {
            RelationAttributes attributes = getAttributes(field.getContent());
            if(attributes == null)
                attributes = new RelationAttributes();

            // The new link is the last ref, so its position is count-1. For refs [a,b,c] this is
            // index 2, and keys become "2_<attribute uuid>". Any values already stored at that
            // position are overwritten with defaults.
            int index = getRefsCount(field)-1;
            for(FieldTemplate t : attrTemplates) {
                attributes.put(index, t.getUuid(), t.getController().createDefaultEmptyContent(t));
            }

            setAttributes(field.getContent(), attributes);
        }
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public String getCode() {
        return "ft_lib_entry";
    }

    @Override
    public String getStringValue(EntryField field) {
        if(field.getContent().getRefs() == null)
            return "";

        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        // Slave entries are loaded with only their title fields, which is all that getTitle needs
        // here.
        List<FieldTemplate> titledFields = ModelUtils.getFields(slaveLibraryUUID).stream().filter(f -> f.isTitle()).collect(Collectors.toList());
        // Unresolved refs are skipped, and titles are joined in link order, for example "Alpha,
        // Beta".
        return getSlaveEntryUUIDs(field).stream().map(uuid -> ModelUtils.getEntry(slaveLibraryUUID, uuid, titledFields))
                .filter(Objects::nonNull).map(Entry::getTitle).collect(Collectors.joining(", "));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getRefs() == null || field.getContent().getRefs().isEmpty();
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Fields sort by their joined title text under the collator, so the first linked title
        // dominates the order.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    public static String getSlaveLibraryUUID(FieldTemplate template) {
        // The template's string content is the slave library UUID. setSlaveLibraryUUID stores null
        // when no library is chosen.
        return template.getContent().getStringContent();
    }

    public void setSlaveLibraryUUID(FieldTemplate template, LocalLibrary library) {
        template.getContent().setStringContent((library != null)?library.getUuid():null);
    }

    public List<String> getSlaveEntryUUIDs(EntryField field) {
        // May be null when the field has never had a link.
        return field.getContent().getRefs();
    }

    @Override
    public IFieldFilter getFilter() {
        return new EntryFieldFilter();
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // The source is editable, so links with no stored attribute values expose default values
        // to scripts.
        List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
        AttributeSource attributeSource = new AttributeSource(field, entries, true);
        return new ScriptableList(scope, entries.stream().map(e -> {
            // Trigger scripts get writable entries, and in that case scope is cast to the master
            // JSEntry so it can be saved after attribute edits. Other scopes get read-only
            // wrappers with no save callback.
            if(ScriptableObject.getTopLevelScope(scope) instanceof TriggerScriptScope) {
                JSEntry masterEntry = (JSEntry)scope;
                JSEntry jse = new JSEntry();
                jse.init(e);
                if(attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(
                            new RelationAttributesScriptSource(attributeSource, (f, s) -> {
                                // Attributes are stored by position in the refs, which may hold entries that can't be loaded.
                                field.getTemplate().getController().setAttributes(field.getContent(), attributeSource.createAttributes(
                                        getSlaveEntryUUIDs(field).stream().map(uuid -> entries.stream().filter(x -> x.getUUID().equals(uuid)).findFirst().orElse(null)).collect(Collectors.toList())));
                                // Persists the master entry after its attributes change, when that
                                // entry is persistent.
                                masterEntry.saveIfPersist();
                            })
                    );
                }
                // Sets the wrapper's prototype and parent from the script scope so it behaves as a
                // normal object inside it.
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return jse;
            } else {
                JavaScriptFieldEvaluator.JSEntryReadOnly jse = new JavaScriptFieldEvaluator.JSEntryReadOnly();
                if (attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
                }
                jse.option(e);
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return jse;
            }
        }).collect(Collectors.toList()));
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        String slaveLibUUID = getSlaveLibraryUUID(template);
        // The library choice writes the chosen library's UUID into the template content. The
        // relation type choice saves the updated JSON options, and its labels come from
        // "relation_type.<code>" string keys.
        return (new FieldPropertiesBuilder()).add(new SingleChoiceFieldPropertyItem("library", LocalLibrary.class,
                    (slaveLibUUID != null)?Database.DB.libraries().get(slaveLibUUID):null, (o) -> setSlaveLibraryUUID(template, (LocalLibrary)o),
                Database.DB.libraries().values(), new TitledObjectStringConverter<LocalLibrary>())
        ).add(new SingleChoiceFieldPropertyItem("relation_type", int.class, getRelationType(template),
                (t) -> saveJsonOptions(template, getLibraryEntryJsonOptions(template).setRelationType((int)t)),
                Arrays.asList(RELATION_TYPE_MANY_TO_MANY, RELATION_TYPE_ONE_TO_MANY, RELATION_TYPE_ONE_TO_ONE),
                TextUtils.creteStringConverter(s -> CommonStrings.getString("relation_type." + s)))
        ).addRequired(template).build();
    }

    private LibraryEntryFieldJsonOptions getLibraryEntryJsonOptions(FieldTemplate template) {
        return (LibraryEntryFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return LibraryEntryFieldJsonOptions.class;
    }

    public int getRelationType(FieldTemplate template) {
        // The int field starts at 0, which is RELATION_TYPE_MANY_TO_MANY, when no other value has
        // been set.
        return ((LibraryEntryFieldJsonOptions)getJsonOptions(template)).relationType;
    }

    public boolean isRelationTypeOne(FieldTemplate template) {
        int relationType = getRelationType(template);
        return (relationType == RELATION_TYPE_ONE_TO_MANY || relationType == RELATION_TYPE_ONE_TO_ONE);
    }

    public boolean isRelationTypeOneToOne(FieldTemplate template) {
        return getRelationType(template) == RELATION_TYPE_ONE_TO_ONE;
    }

    protected int getMaxValuesCount(FieldTemplate template) {
        // Bound into the button row's visibility in createCardEdit.
        return isRelationTypeOne(template)?1:Integer.MAX_VALUE;
    }

    public static void processOnChangeEntryEvent(ChangeEntryEvent event, Entry entry, EntryLayoutBuilder entryLayoutBuilder) {
        // Forwards the change event to each link field's node in the given layout.
        getLinkToEntryFieldsStream(entry).forEach(f -> ((LinkToEntryFieldController)f.getTemplate().getController())
                .onChangeEntry(entryLayoutBuilder.getFieldNode(f), event));
    }

    private static Stream<EntryField> getLinkToEntryFieldsStream(Entry entry) {
        return entry.getFields().stream().filter(f ->
            f.getTemplate().getController() instanceof  LinkToEntryFieldController);
    }

    /**
     * Holds, for one view or edit session, the attribute fields of each linked Entry object. The
     * list view builder calls it as a Callback to get a row's attributes, and createAttributes
     * turns it back into positional storage.
     */
    public class AttributeSource implements Callback<Entry, List<EntryField>> {
        List<FieldTemplate> attrTemplates;

        Map<Entry, List<EntryField>> attributesMap = new HashMap<>();

        AttributeSource(EntryField field, List<Entry> entries, boolean editable) {
            this.attrTemplates = getAttributeTemplates(field.getTemplate());
            RelationAttributes attributes = getAttributes(field.getContent());
            List<String> refs = getSlaveEntryUUIDs(field);
            if(this.attrTemplates.size() > 0) {
                // Each entry's ref position comes from indexOf rather than i, because getEntries
                // may have dropped unresolved refs. With refs [a,b,c] and entries [A,C], C at i=1
                // reads position 2. In editable mode missing values get defaults; in view mode
                // they are left out.
                for(int i=0; i<entries.size(); i++) {
                    List<EntryField> attrFields = new ArrayList<>();
                    if(attributes != null) {
                        for(FieldTemplate t : this.attrTemplates) {
                            FieldContent attrContent = attributes.getAttributeContent(refs.indexOf(entries.get(i).getUUID()), t, (editable)?t.getController().createDefaultEmptyContent(t):null);
                            if(attrContent != null)
                                attrFields.add(new EntryField(t, attrContent));
                        }
                        this.attributesMap.put(entries.get(i), attrFields);
                    } else if(editable) {
                        addDefaultAttributes(entries.get(i));
                    }
                }
            }
        }

        RelationAttributes createAttributes(List<Entry> forEntries) {
            RelationAttributes attributes = new RelationAttributes();
            // Positions are indices in forEntries, so the caller must pass the list in ref order.
            // An entry with no map value writes no keys, and later reads fall back to defaults.
            for(int i=0; i<forEntries.size(); i++) {
                List<EntryField> attrFields = attributesMap.get(forEntries.get(i));
                if(attrFields != null) {
                    for (EntryField f : attrFields) {
                        attributes.put(i, f.getTemplate().getUuid(), f.getContent());
                    }
                }
            }
            return attributes;
        }

        void addDefaultAttributes(List<Entry> entries) {
            for(Entry e : entries) {
                addDefaultAttributes(e);
            }
        }

        void addDefaultAttributes(Entry entry) {
            // Replaces any existing attributes of this entry with fresh defaults, one field per
            // attribute template.
            attributesMap.put(entry, attrTemplates.stream()
                    .map(t -> new EntryField(t, t.getController().createDefaultEmptyContent(t))).collect(Collectors.toList()));
        }

        @Override
        public List<EntryField> call(Entry entry) {
            // Returns the live list held in the map, so edits to it change this source. A missing
            // entry gets an immutable empty list.
            return attributesMap.containsKey(entry)?
                    attributesMap.get(entry): Collections.EMPTY_LIST;
        }

        public int countAttributes() {
            return attrTemplates.size();
        }

        boolean isHaveAttributes() {
            return attrTemplates.size() > 0;
        }
    }

    @Override
    protected Class<?> getAttributesClass() {
        return RelationAttributes.class;
    }

    /**
     * The attribute attrTemplate of each linked entry, in link order; unset ones have the default.
     */
    public List<EntryField> getAttributeFields(EntryField field, FieldTemplate attrTemplate) {
        RelationAttributes attributes = getAttributes(field.getContent());
        List<EntryField> result = new ArrayList<>();
        // Positions run over every stored ref, including unresolved ones, so the result has
        // getRefsCount elements. A missing value, or one whose JSON fails to parse, becomes the
        // template's default content.
        for (int i = 0; i < getRefsCount(field); i++) {
            FieldContent content = attributes != null ? attributes.getAttributeContent(i, attrTemplate, null) : null;
            result.add(new EntryField(attrTemplate, content != null ? content : attrTemplate.getController().createDefaultEmptyContent(attrTemplate)));
        }
        return result;
    }

    public void saveAttributeTemplates(FieldTemplate template, List<FieldTemplate> attrTemplates) {
        LibraryEntryFieldJsonOptions jsonOptions = (LibraryEntryFieldJsonOptions)getJsonOptions(template);
        // Orders are renumbered 0..n-1 in list order on the passed templates before they are
        // serialized, so the stored order matches the list. The whole stored list is replaced.
        AtomicInteger order = new AtomicInteger();
        jsonOptions.attrJsonTemplates = attrTemplates.stream()
                .peek(t -> t.setOrder(order.getAndIncrement()))
                .map(FieldTemplate::toJson)
                .collect(Collectors.toList());
        saveJsonOptions(template, jsonOptions);
    }

    public List<FieldTemplate> getAttributeTemplates(FieldTemplate template) {
        LibraryEntryFieldJsonOptions jsonOptions = (LibraryEntryFieldJsonOptions)getJsonOptions(template);
        // Returns an immutable empty list when there are no attribute templates.
        if(jsonOptions.attrJsonTemplates == null || jsonOptions.attrJsonTemplates.isEmpty())
            return Collections.EMPTY_LIST;

        // New FieldTemplate objects are parsed on every call, so changes to them persist only
        // through saveAttributeTemplates. Each one takes the host template's library UUID.
        return jsonOptions.attrJsonTemplates.stream()
                .map(t -> FieldTemplate.create(ModelUtils.gson, t))
                .peek(t -> t.setLibUUID(template.getLibUUID()))
                .collect(Collectors.toList());
    }

    /**
     * An attribute template that knows its host field; its full title is the host title, the
     * delimiter and its own title.
     */
    public static class FieldAttributeTemplate extends FieldTemplate {
        /**
         * Transient, so Gson leaves the host template and delimiter out of the JSON; create sets
         * them after parsing.
         */
        private transient FieldTemplate template;
        private transient String delimiter;

        public static FieldAttributeTemplate create(FieldTemplate template, String json, String delimiter) {
            FieldAttributeTemplate attr = ModelUtils.gson.fromJson(json, FieldAttributeTemplate.class);
            // The controller is not stored in the JSON and is looked up from the type code.
            attr.setController(FieldControllerBase.getController(attr.getTypeCode()));
            attr.setLibUUID(template.getLibUUID());
            attr.template = template;
            attr.delimiter = delimiter;
            return attr;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        public String getFullTitle() {
            // For example, host title "Order", delimiter "." and title "Qty" give "Order.Qty".
            return template.getTitle() + delimiter + getTitle();
        }
    }

    //FieldContent attributes:
    public static class RelationAttributes implements Serializable {
        /**
         * Maps "<link position>_<attribute template UUID>" to the FieldContent JSON, for example
         * "1_u" for position 1. Because keys are positional, any reorder or removal of refs needs
         * the map rebuilt, which saveCardEdit does through createAttributes.
         */
        private HashMap<String, String> attrContent = new HashMap<>();

        public void put(int index, String attrUUID, FieldContent content) {
            attrContent.put(index+"_"+attrUUID, ModelUtils.gson.toJson(content));
        }

        public FieldContent getAttributeContent(int index, FieldTemplate attrTemplate, FieldContent defaultContent) {
            try {
                String key = index + "_" + attrTemplate.getUuid();
                // Returns the default when the key is absent or when parsing throws JSONException.
                return attrContent.containsKey(key)?
                        ModelUtils.gson.fromJson(attrContent.get(key), FieldContent.class): defaultContent;
            } catch (JSONException e) {
                return defaultContent;
            }
        }
    }

    //Json Options
    public static class LibraryEntryFieldJsonOptions extends FieldJsonOptionBase {
        /**
         * Holds the relation type code and the attribute templates as JSON strings.
         * setRelationType returns this so it can be passed straight to saveJsonOptions.
         */
        public int relationType;
        public List<String> attrJsonTemplates = new ArrayList<>();

        public LibraryEntryFieldJsonOptions setRelationType(int relationType) {
            this.relationType = relationType;
            return this;
        }
    }

    /**
     * Accepts only slave entries that no master entry with status 0 links through this field. This
     * includes the edited entry's own saved links. The set is built on the first test and then
     * reused for the life of the filter.
     */
    private static class RelationOneToOneFilter implements Predicate<Entry> {
        private Set<String> refs;
        private FieldTemplate masterTemplate;

        public RelationOneToOneFilter(FieldTemplate masterTemplate) {
            this.masterTemplate = masterTemplate;
        }

        @Override
        public boolean test(Entry entry) {
            if(refs == null) {
                refs = Database.DB.entries(masterTemplate.getLibUUID()).values().stream()
                        .filter(e -> e.getStatus() == 0)
                        .map(e -> e.getFieldByNumber(masterTemplate.getNumber()))
                        .filter(Objects::nonNull)
                        .map(fm -> EntryField.create(masterTemplate, fm))
                        .filter(f -> f.getContent().getRefs() != null)
                        .flatMap(f -> f.getContent().getRefs().stream()).collect(Collectors.toSet());
            }

            return !refs.contains(entry.getUUID());
        }
    }

    //IFieldPropertiesEx
    @Override
    public String getPropertiesExTitle() {
        return "attributes";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader =
                new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");

        SimpleFieldTemplatesListController controller = loader.getController();
        controller.init(attributesTypes,
                (given) -> new FieldTemplate(MyUUIDGenerator.generate(), "", (FieldControllerBase)given, ""));

        // Editing works on a parsed copy of the stored attribute templates.
        ObservableList<FieldTemplate> attributes = FXCollections.observableArrayList(getAttributeTemplates(template));

        // New attributes come from the factory passed to init, each with a freshly generated UUID,
        // an empty title and the chosen field type.
        controller.getTemplateListView().setItems(attributes);

        attributes.addListener((ListChangeListener<FieldTemplate>) c -> {
            // Any add, remove or replace in the list saves the whole list at once, and each save
            // renumbers the orders.
            saveAttributeTemplates(template, attributes);
        });

        controller
                .setCreateDialogTitleId("attributes.add")
                .setEditDialogTitleId("attributes.edit")
                .setDeleteConfirmationMessageId("attributes.delete.confirmation")
                .setDialogCustomizer(dc -> dc.titleLabel.setText(CommonStrings.getString("attribute.name")));

        return loader.getLayout();
    }

    @Override
    public boolean isExpandedExNode() {
        return false;
    }
}
