/*
 * An integer property whose sheet editor is a spinner limited to a range fixed at construction.
 */
package com.ixvara.mementofx.fields.properties;

import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class IntSpinnerFieldPropertyItem extends FieldPropertyItem<Integer> implements IPropertyEditorCreater {
    private int min;
    private int max;
    public IntSpinnerFieldPropertyItem(String localKey, Integer defValue, Consumer<Integer> proxy, int min, int max) {
        super(localKey, Integer.class, defValue, proxy);
        this.min = min;
        this.max = max;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        Spinner<Integer> spinner = new Spinner<>();
        // The spinner starts at min; a value passed to setValue replaces it, and the factory pulls
        // any value outside min to max back to the nearest limit.
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, min));
        return new AbstractPropertyEditor<Integer, Spinner<Integer>>(this, spinner){
            @Override
            public void setValue(Integer integer) {
                getEditor().getValueFactory().setValue(integer);
            }
            @Override
            protected ObservableValue<Integer> getObservableValue() {
                // AbstractPropertyEditor listens to this value and writes each spinner change back
                // into the item.
                return getEditor().valueProperty();
            }
        };
    }
}
