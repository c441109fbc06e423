/*
 * Offers an integer field edited by picking from a combo box of evenly spaced values. The bounds
 * and step live in the template's JSON options: listValues reads them to build the sequence, and
 * each property sheet setter reads, changes and saves them. createCardEdit fills the combo box
 * from listValues, saveCardEdit and setCardEditValue move the chosen integer between the box and
 * the field's content, and bindEditValidator makes the editor invalid while nothing is picked.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

/**
 * An integer picked from a list: from min to max by step (by default 0 to 10).
 */
public class IntListFieldController extends IntFieldController {
    @Override
    public String getTitle() {
        return "field.type.int_list";
    }

    @Override
    public String getCode() {
        return "ft_int_list";
    }

    public static class IntListJsonOptions extends NumberFieldJsonOptions {
        public int min = 0;
        public int max = 10;
        public int step = 1;
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return IntListJsonOptions.class;
    }

    public List<Integer> listValues(FieldTemplate template) {
        IntListJsonOptions options = (IntListJsonOptions) getJsonOptions(template);
        // The step is raised to at least 1, so a zero step cannot divide by zero and a negative
        // step cannot run the sequence backwards.
        int step = Math.max(1, options.step);
        // There are (max - min) / step + 1 values, and integer division drops a partial last step:
        // min 0, max 10, step 3 gives indices 0..3 and so 0, 3, 6, 9. If max is below min, the
        // negative count is clamped to 0 and the list holds only min.
        return IntStream.rangeClosed(0, Math.max(0, (options.max - options.min) / step))
                .mapToObj(i -> options.min + i * step).collect(Collectors.toList());
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ComboBox<Integer> comboBox = new ComboBox<>(FXCollections.observableArrayList(listValues(field.getTemplate())));
        comboBox.setValue(field.getContent().getIntContent());
        comboBox.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, comboBox);
        return comboBox;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void saveCardEdit(Node node, EntryField field) {
        // Stores null when nothing is selected; the validator bound in bindEditValidator reports
        // that case as invalid.
        field.getContent().setIntContent(((ComboBox<Integer>) node).getValue());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
        // Numbers are truncated by intValue, so 3.7 selects 3.
        if (value instanceof Number) {
            comboBox.setValue(((Number) value).intValue());
        } else {
            // Other values are turned to text, trimmed and parsed, so " 7 " selects 7 and "2.9"
            // selects 2. Null or text that is not a number clears the selection.
            comboBox.setValue(value != null && NumberUtils.isCreatable(value.toString().trim())
                    ? NumberUtils.createNumber(value.toString().trim()).intValue() : null);
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        property.bind(((ComboBox<?>) node).valueProperty().isNotNull());
        return true;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The initial values are read once, when the sheet is built. Each setter reloads the
        // current options, changes only its own member and saves, so edits already made to the
        // other two members are not overwritten with stale values.
        return new FieldPropertiesBuilder()
                .addHint(template)
                .add("min", Integer.class, ((IntListJsonOptions) getJsonOptions(template)).min, v -> {
                    IntListJsonOptions options = (IntListJsonOptions) getJsonOptions(template);
                    options.min = v;
                    saveJsonOptions(template, options);
                })
                .add("max", Integer.class, ((IntListJsonOptions) getJsonOptions(template)).max, v -> {
                    IntListJsonOptions options = (IntListJsonOptions) getJsonOptions(template);
                    options.max = v;
                    saveJsonOptions(template, options);
                })
                .add("step", Integer.class, ((IntListJsonOptions) getJsonOptions(template)).step, v -> {
                    IntListJsonOptions options = (IntListJsonOptions) getJsonOptions(template);
                    options.step = v;
                    saveJsonOptions(template, options);
                })
                .addRequired(template)
                .build();
    }
}
