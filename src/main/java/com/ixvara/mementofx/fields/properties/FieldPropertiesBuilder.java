/*
 * Collects PropertySheet items for a field template and lays out the template's property panes in
 * an Accordion. Each add method appends one item and returns the builder for chaining. The
 * convenience adders pass the template's current value and a setter as the saver, so sheet edits
 * write straight back to the template. setupAccordion asks the template's controller for its items
 * and adds a properties pane only if items remain. It then appends one extra pane for each element
 * of the controller's IFieldPropertiesEx chain.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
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

import org.controlsfx.control.PropertySheet;

public class FieldPropertiesBuilder {
  /**
   * Items are kept in insertion order, and build hands out this same list rather than a copy.
   */
  private List<PropertySheet.Item> items = new ArrayList<>();

  /**
   * The key also serves as the suffix of the localized label, so "hint" is shown through
   * "field.property.hint".
   */
  public <T> FieldPropertiesBuilder add(String key, Class<T> clazz, T value, Consumer<T> saver) {
    FieldPropertyItem item = new FieldPropertyItem<T>(key, clazz, value, saver);
    items.add(item);
    return this;
  }

  public FieldPropertiesBuilder addHint(FieldTemplate template) {
    return add("hint", String.class, template.getHint(), s -> {template.setHint(s);});
  }

  public FieldPropertiesBuilder addRequired(FieldTemplate template) {
    return add("required", Boolean.class, template.isRequired(), b -> {template.setRequired(b);});
  }

  public FieldPropertiesBuilder addEditInList(FieldTemplate template) {
    // The template's controller must implement IFieldListEditable, or the cast throws
    // ClassCastException both here and in the saver.
    return add("edit_in_list", Boolean.class, ((IFieldListEditable)template.getController()).isEditInList(template), b -> {
      ((IFieldListEditable)template.getController()).saveEditInList(template, b);
    });
  }

  public FieldPropertiesBuilder add(PropertySheet.Item item) {
    items.add(item);
    return this;
  }

  public List<PropertySheet.Item> build() {
    return items;
  }

  public static void setupAccordion(FieldTemplate template, Accordion accordion, ILibraryFieldsGetter fieldsGetter) {
    // This overload passes no customizer, so the sheet keeps exactly the controller's items.
    setupAccordion(template, accordion, fieldsGetter, null);
  }

  /**
   * The customizer may add or remove sheet items before the emptiness check.
   */
  public static void setupAccordion(FieldTemplate template, Accordion accordion, ILibraryFieldsGetter fieldsGetter, Consumer<PropertySheet> sheetCustomizer) {
    PropertySheet propertySheet = new PropertySheet(FXCollections.observableArrayList(template.getController().getFieldProperties(template, fieldsGetter)));
    propertySheet.setSearchBoxVisible(false);
    propertySheet.setModeSwitcherVisible(false);
    propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
    if (sheetCustomizer != null) sheetCustomizer.accept(propertySheet);
    // The emptiness check runs after the customizer, so a customizer that removes every item also
    // suppresses the pane.
    if (propertySheet.getItems().size() > 0) {
      TitledPane fieldPropertiesPane = new TitledPane(CommonStrings.getString("field.properties"), propertySheet);
      fieldPropertiesPane.setAnimated(false);
      accordion.getPanes().add(fieldPropertiesPane);
      accordion.setExpandedPane(fieldPropertiesPane);
    }
    // Extra panes are appended after the standard pane, in chain order, each built by its own
    // IFieldPropertiesEx.
    if (template.getController() instanceof IFieldPropertiesEx) {
      IFieldPropertiesEx propertiesEx = (IFieldPropertiesEx) template.getController();
      TitledPane propertiesExPane = addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
      if (propertiesEx.isExpandedExNode()) {
        accordion.setExpandedPane(propertiesExPane);
      }
      // The walk stops when nextFieldPropertiesEx returns null. An Accordion keeps only one pane
      // expanded, so the last pane flagged by isExpandedExNode ends up open.
      while (propertiesEx.nextFieldPropertiesEx() != null) {
        propertiesEx = propertiesEx.nextFieldPropertiesEx();
        addPropertiesExPane(template, accordion, fieldsGetter, propertiesEx);
      }
    }
  }

  private static TitledPane addPropertiesExPane(FieldTemplate template, Accordion accordion,
                                                ILibraryFieldsGetter fieldsGetter, IFieldPropertiesEx propertiesEx) {
    // The chain element's title is a resource key and is resolved through CommonStrings before
    // display.
    TitledPane fieldPropertiesExPane = new TitledPane(CommonStrings.getString(propertiesEx.getPropertiesExTitle()),
      propertiesEx.createPropertiesExNode(template, fieldsGetter));
    fieldPropertiesExPane.setAnimated(false);
    accordion.getPanes().add(fieldPropertiesExPane);
    if (propertiesEx.isExpandedExNode()) {
      accordion.setExpandedPane(fieldPropertiesExPane);
    }
    return fieldPropertiesExPane;
  }

}
