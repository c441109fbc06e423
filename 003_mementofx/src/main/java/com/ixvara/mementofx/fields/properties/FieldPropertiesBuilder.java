/*
 * Collects ControlsFX property-sheet items that read and write a field template's settings, and
 * uses them to fill an accordion with that field's settings panes. Builder methods each append one
 * item and return the builder, so calls chain and end with build. setupAccordion asks the
 * template's controller for its item list, wraps it in a sheet pane, then adds one pane per link
 * in the controller's IFieldPropertiesEx chain. Items for JSON-backed options write back by
 * reading the controller's options, changing one part and saving them again.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.IFieldPropertiesEx;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class FieldPropertiesBuilder {
    /**
     * Filled by every add call; build hands out this same list, so adds made after build still
     * appear in it.
     */
    private List<PropertySheet.Item> items;

    public FieldPropertiesBuilder(){
        items = new ArrayList<>();
    }

    /**
     * Ties the value and the consumer to one type T, so a typed property is created in one call.
     * Example: add("required", Boolean.class, true, setter) appends one Boolean item.
     */
    public <T> FieldPropertiesBuilder add(String name, Class<T> tClass, T value, Consumer<T> entry) {
        FieldPropertyItem item = new FieldPropertyItem<>(name, tClass, value, entry);
        items.add(item);
        return this;
    }
    public FieldPropertiesBuilder addHint(FieldTemplate template) {
        return add("hint", String.class, template.getHint(), template::setHint);
    }

    public FieldPropertiesBuilder addRequired(FieldTemplate template) {
        return add("required", Boolean.class, template.isRequired(), template::setRequired);
    }

    public FieldPropertiesBuilder addUnique(FieldTemplate template) {
        return add("unique", Boolean.class, template.isUnique(), template::setUnique);
    }

    public FieldPropertiesBuilder addReadonly(FieldTemplate template) {
        return add("readonly", Boolean.class, template.isReadonly(), template::setReadonly);
    }

    /**
     * Needs a template whose controller implements IFieldListEditable; any other controller makes
     * both casts throw ClassCastException.
     */
    public FieldPropertiesBuilder addEditInList(FieldTemplate template) {
        return add("edit_in_list",
                Boolean.class,
                ((IFieldListEditable) template.getController()).isEditInList(template),
                (b) -> ((IFieldListEditable) template.getController()).saveEditInList(template, b));
    }

    public FieldPropertiesBuilder addDescription(FieldTemplate template) {
        return add(new FieldDescriptionPropertyItem("description",
                new FieldDescriptionPropertyItem.FieldDescription(template.getController().getJsonOptions(template)),
                fieldJsonOptionBase -> {
                    // Reads the options again when the edit is applied and copies only description
                    // and descriptionPos into them, so other option fields keep whatever that read
                    // returned.
                    FieldControllerBase.FieldJsonOptionBase options = template.getController().getJsonOptions(template);
                    options.description = fieldJsonOptionBase.description;
                    options.descriptionPos = fieldJsonOptionBase.descriptionPos;
                    template.getController().saveJsonOptions(template, options);
                }));
    }



    public FieldPropertiesBuilder addColorize(FieldTemplate template) {
        return add(new FieldColorizePropertyItem("colorize",
                template,
                template.getController().getFieldValueColorize(template, false),
                (fieldValueColorize) -> {
                    // Stores the colorize rules as JSON inside the options instead of as a
                    // separate template field.
                    FieldControllerBase.FieldJsonOptionBase options = template.getController().getJsonOptions(template);
                    options.colorizeRules = fieldValueColorize.toJson();
                    template.getController().saveJsonOptions(template, options);
                }));
    }

    public FieldPropertiesBuilder addColSpan(FieldTemplate template) {
        // The spinner starts from the saved colSpan and offers 1 to 4 columns; each change is
        // saved at once.
        return add(new IntSpinnerFieldPropertyItem("col_span", template.getController().getJsonOptions(template).colSpan, (colSpan) -> {
            FieldControllerBase.FieldJsonOptionBase jo = template.getController().getJsonOptions(template);
                    jo.colSpan = colSpan;
                    template.getController().saveJsonOptions(template, jo);
                }, 1, 4));
    }

    /* Оформление поля:
    цвет результата, описание, ширина в колонках
    */
    public FieldPropertiesBuilder addDecorations(FieldTemplate template) {
        // Appends three items in this order: colorize, then description, then column span.
        addColorize(template);
        addDescription(template);
        addColSpan(template);
        return this;
    }

    public FieldPropertiesBuilder add(PropertySheet.Item item){
        items.add(item);
        return this;
    }

    public List<PropertySheet.Item> build(){
        return items;
    }

    /**
     * The controller decides which items exist; a null sheetCustomizer is skipped. Panes are added
     * to the accordion, not replacing any that are already in it.
     */
    public static void setupAccordion(FieldTemplate template, Accordion accordion, ILibraryFieldsGetter fieldsGetter, Consumer<PropertySheet> sheetCustomizer){
        List<PropertySheet.Item> fieldProperties = template.getController().getFieldProperties(template, fieldsGetter);
        PropertySheet propertySheet = new PropertySheet(FXCollections.observableArrayList(fieldProperties));
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        // Runs before the size check, so items the customizer removes or adds decide whether the
        // pane is shown.
        if (sheetCustomizer != null) sheetCustomizer.accept(propertySheet);

        // With no items left, no properties pane is added and an extra pane, if any, becomes the
        // first one.
        if (propertySheet.getItems().size() > 0) {
            TitledPane fieldPropertiesPane = new TitledPane(CommonStrings.getString("field.properties"), new VBox(propertySheet));
            fieldPropertiesPane.setAnimated(false);
            accordion.getPanes().add(fieldPropertiesPane);
            // Opens this pane by default; an extra pane flagged by isExpandedExNode replaces it as
            // the open pane.
            accordion.setExpandedPane(fieldPropertiesPane);
        }

        if (template.getController() instanceof IFieldPropertiesEx){
            IFieldPropertiesEx propertiesEx = (IFieldPropertiesEx) template.getController();
            TitledPane propertiesExPane = addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);

            if (propertiesEx.isExpandedExNode()){
                accordion.setExpandedPane(propertiesExPane);
            }
            // Follows the chain until nextFieldPropertiesEx returns null, so the chain must end.
            // When several panes are flagged, the last one flagged stays open.
            while (propertiesEx.nextFieldPropertiesEx() != null) {
                propertiesEx = propertiesEx.nextFieldPropertiesEx();
                addPropertiesExPane(template,accordion, fieldsGetter, propertiesEx);
            }
        }
    }

    private static TitledPane addPropertiesExPane(FieldTemplate template, Accordion accordion, ILibraryFieldsGetter fieldsGetter, IFieldPropertiesEx propertiesEx) {
        // The title comes from getPropertiesExTitle used as a key into CommonStrings.
        TitledPane fieldPropertiesExPane = new TitledPane(CommonStrings.getString(propertiesEx.getPropertiesExTitle()),
                propertiesEx.createPropertiesExNode(template, fieldsGetter));
        fieldPropertiesExPane.setAnimated(false);
        accordion.getPanes().add(fieldPropertiesExPane);

        if (propertiesEx.isExpandedExNode()){
            accordion.setExpandedPane(fieldPropertiesExPane);
        }
        return fieldPropertiesExPane;
    }

}
