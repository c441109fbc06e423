/*
 * Gives fields that host attributes a shared way to load, edit and save their attribute templates.
 * The templates live as JSON strings in the options' attrJsonTemplates. getAttributeTemplates
 * rebuilds them using the implementer's name delimiter. createAttributesSetupNode shows them in a
 * list editor and hands the whole list to the saver on each change. saveAttributeTemplates numbers
 * the templates and writes them back as JSON, while attribute property sheets drop banned keys
 * through propertySheetCustomizer.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import org.controlsfx.control.PropertySheet;

public interface IAttributesHostField {

    /**
     * Holds one JSON string per attribute template, kept in display order.
     */
    class AttributesHostFieldJsonOptions extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {
        public List<String> attrJsonTemplates = new ArrayList<>();
    }

    /**
     * Each attribute type the list editor offers is one of these shared controller instances,
     * created once with the interface.
     */
    FieldControllerBase[] attributesTypes = new FieldControllerBase[] {new StringFieldController(), new IntFieldController(),
            new RealFieldController(), new MoneyFieldController(),
            new SingleChoiceFieldController(), new MultiChoiceFieldController(),
            new RadioFieldController(), new CheckboxesFieldController(),
            new BooleanFieldController(), new BarcodeFieldController(),
            new DateFieldController(), new DateTimeFieldController(),
            new RatingFieldController(), new IntListFieldController(),
            new DurationFieldController(),
            new PhoneFieldController(), new EmailFieldController(), new URLFieldController()};

    // Property keys hidden from the property sheet of an attribute
    Set<String> bannedProperties = new HashSet<>(Arrays.asList("validation", "defaultSpecial", "unique",
            "edit_in_list", "choice_field_auto_tabs", "autocomplete"));

    /**
     * A null or empty JSON list gives an immutable empty list; otherwise each string is turned
     * into a template tied to the host template, in stored order.
     */
    default List<FieldTemplate> getAttributeTemplates(FieldTemplate template, AttributesHostFieldJsonOptions jsonOptions) {
        if (jsonOptions.attrJsonTemplates != null && !jsonOptions.attrJsonTemplates.isEmpty()) {
            return jsonOptions.attrJsonTemplates.stream().map(t ->
                LinkToEntryFieldController.FieldAttributeTemplate.create(template, t, getAttributeNameDelimiter())
            ).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    String getAttributeNameDelimiter();

    /**
     * A property whose key cannot be extracted (null) is kept, because only known banned keys
     * return true.
     */
    default boolean removeAttributesProperties(PropertySheet.Item property) {
        String key = FieldPropertyItem.extractKey(property);
        return key != null && bannedProperties.contains(key);
    }

    default void propertySheetCustomizer(PropertySheet propertySheet, FieldTemplate template) {
        // Removes the banned items from the sheet's own item list in place.
        propertySheet.getItems().removeIf(this::removeAttributesProperties);
    }

    default Node createAttributesSetupNode(FieldTemplate template, AttributesHostFieldJsonOptions jsonOptions, Consumer<List<FieldTemplate>> saver) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader = new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");
        SimpleFieldTemplatesListController controller = loader.getController();

        // A newly added attribute gets a fresh generated id and empty strings for the other two
        // text arguments, to be filled in by the edit dialog.
        controller.init(attributesTypes,
                attr -> new FieldTemplate(MyUUIDGenerator.generate(), "", (FieldControllerBase)attr, ""),
                this::propertySheetCustomizer);

        // The observable list is a modifiable copy, so adding to it works even when the loaded
        // list is the immutable empty one.
        ObservableList<FieldTemplate> attributes = FXCollections.observableArrayList(getAttributeTemplates(template, jsonOptions));
        controller.getTemplateListView().setItems(attributes);

        // Any add, remove, replace or reorder passes the complete current list to the saver, not
        // just the changed items.
        attributes.addListener((ListChangeListener) c -> saver.accept(attributes));

        controller.setCreateDialogTitleId("attributes.add")
                .setEditDialogTitleId("attributes.edit")
                .setDeleteConfirmationMessageId("attributes.delete.confirmation")
                .setDialogCustomizer(dc -> dc.titleLabel.setText(CommonStrings.getString("attribute.name")));
        return loader.getLayout();
    }

    default void saveAttributeTemplates(AttributesHostFieldJsonOptions jsonOptions, List<FieldTemplate> attrTemplates) {
        // A counter outside the lambda must be mutable yet effectively final, so an AtomicInteger
        // is used. For three templates the orders become 0, 1 and 2, set before toJson so each
        // JSON string includes its position.
        final AtomicInteger order = new AtomicInteger();
        jsonOptions.attrJsonTemplates = attrTemplates.stream()
                .peek(t->t.setOrder(order.getAndIncrement()))
                .map(FieldTemplate::toJson)
                .collect(Collectors.toList());
    }

    /**
     * Abstract overload that takes only the host template, so each implementing field decides
     * where the options come from.
     */
    List<FieldTemplate> getAttributeTemplates(FieldTemplate template);
}
