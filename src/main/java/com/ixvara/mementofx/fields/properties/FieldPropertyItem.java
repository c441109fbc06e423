/*
 * A generic PropertySheet item that holds one value in an observable property. Every change to
 * that value, whether from a sheet editor or from setValue, is passed to the saver consumer, so
 * callers persist edits as they happen. The name is a key suffix used to look up the localized
 * label.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.resources.CommonStrings;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;

public class FieldPropertyItem<T> implements PropertySheet.Item {
  private String name;
  private Class<T> type;
  private SimpleObjectProperty<T> value = new SimpleObjectProperty<>();

  public FieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver) {
    this.name = name;
    this.type = type;
    this.value.set(value);
    // The listener is attached after the initial set, so the starting value is never saved back.
    // Later changes reach the saver only when the new value is not equal to the old one.
    this.value.addListener((observable, oldValue, newValue) -> saver.accept(newValue));
  }

  /**
   * The key of a field property item, or null for other items.
   */
  public static String extractKey(PropertySheet.Item item) {
    // Reads the raw key rather than the localized name, so callers can recognise items independent
    // of language.
    return item instanceof FieldPropertyItem ? ((FieldPropertyItem<?>) item).name : null;
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  public String getCategory() {
    return null;
  }

  @Override
  public String getName() {
    return CommonStrings.getString("field.property." + name);
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public Object getValue() {
    return value.get();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValue(Object o) {
    // The unchecked cast does no type check at run time, so a value of the wrong type surfaces
    // only where the saver uses it.
    value.set((T) o);
  }

  @Override
  public Optional<ObservableValue<? extends Object>> getObservableValue() {
    // Returning the property itself lets editors observe value changes made through setValue.
    return Optional.of(value);
  }

}
