/*
 * A property item whose editor is a combo box restricted to a fixed collection of allowed values,
 * shown through a supplied converter. Apart from the editor it behaves like FieldPropertyItem, so
 * a selected value reaches the saver. A shared titled object carries the localized "none" label.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.utils.SimpleTitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;
import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

public class SingleChoiceFieldPropertyItem<T> extends FieldPropertyItem<T> implements IPropertyEditorCreater {
  /**
   * Created once when the class loads, so its label uses the strings current at that moment.
   */
  public static SimpleTitledObject noneItem = new SimpleTitledObject(CommonStrings.getString("none"));
  private Collection<T> allowValues;
  private StringConverter<T> converter;

  public SingleChoiceFieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver,
                                       Collection<T> allowValues, StringConverter<T> converter) {
    super(name, type, value, saver);
    this.allowValues = allowValues;
    this.converter = converter;
  }

  @Override
  public SingleChoiceEditor createEditor() {
    // Each call builds a new editor that shares this item's allowed values and converter.
    return new SingleChoiceEditor(this, allowValues, converter);
  }

  public static class SingleChoiceEditor extends AbstractPropertyEditor<Object, ComboBox> {

    public SingleChoiceEditor(PropertySheet.Item property, Collection values, StringConverter converter) {
      super(property, new ComboBox());
      // The values are copied into a new observable list, so later changes to the source
      // collection do not show in the box.
      this.getEditor().setItems(FXCollections.observableArrayList(values));
      this.getEditor().setConverter(converter);
    }

    @Override
    protected ObservableValue getObservableValue() {
      // The selected item serves as the editor's value, so choosing an entry pushes it to the
      // property item.
      return this.getEditor().getSelectionModel().selectedItemProperty();
    }

    @Override
    public void setValue(Object value) {
      this.getEditor().getSelectionModel().select(value);
    }
  }

}
