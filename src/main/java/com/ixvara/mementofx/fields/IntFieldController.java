/*
 * Handles integer fields: editing in an IntegerTextField, saving into the entry's int content, and
 * building default content for new entries. A template's default is stored as a pair: the
 * template's int content holds the start value, and its string content holds an optional marker,
 * "auto" or "prev". DefaultIntValue reads and writes that pair. getFieldProperties exposes it as
 * two properties next to the inherited number options.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntFieldController extends NumberFieldController {
    @Override
    public String getTitle() {
        return "field.type.int";
    }

    @Override
    public String getCode() {
        return "ft_int";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getIntContent();
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        IntegerTextField textField = new IntegerTextField(getRawStringValue(field));
        textField.setPromptText(field.getTemplate().getHint());
        // getTextInputControl looks the input up by this id, here on the field itself.
        textField.setId("text_input");
        setEditWidth(field, textField);
        return textField;
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        return new IntegerTextField(getRawStringValue(field));
    }

    @Override
    protected void setNumberToInputControl(TextInputControl textInputControl, Number value) {
        // Non-integer numbers are truncated by intValue, e.g. 3.9 is shown as "3".
        textInputControl.setText(String.valueOf(value.intValue()));
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The node must be the IntegerTextField returned by createCardEdit.
        IntegerTextField textField = (IntegerTextField)node;
        field.getContent().setIntContent(textField.getIntValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // A template without an int default gives new entries empty content.
        if (template.getContent().getIntContent() == null) {
            return content;
        }

        DefaultIntValue defValue = new DefaultIntValue(template.getContent());
        content.setIntContent(defValue.startInt);

        if (defValue.autoincrement) {
            int maxValue = ModelUtils.getMaxIntContentByTemplate(template);
            // Auto-increment continues from the highest existing value, e.g. a maximum of 7 gives
            // 8. If that maximum is not above 0, it uses start plus one, e.g. 10 gives 11.
            content.setIntContent(maxValue > 0 ? maxValue + 1 : defValue.startInt + 1);
        }
        else if (defValue.previous) {
            EntryField lastField = ModelUtils.getLastEntryField(template);
            // Copies the last entry's value, or falls back to the start value when there is no
            // last entry or it has no value.
            content.setIntContent(lastField != null && lastField.getContent().getIntContent() != null
                    ? lastField.getContent().getIntContent() : defValue.startInt);
        }
        else {
            content.setIntContent(defValue.startInt);
        }

        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    /**
     * Holds the start value and the two special-mode flags. save writes them back into the
     * template's content.
     */
    public static class DefaultIntValue implements Serializable {
        private int startInt;
        private boolean autoincrement;
        private boolean previous;

        public DefaultIntValue() {
        }

        public DefaultIntValue(FieldContent content) {
            // Unboxes the int content, so it must not be null; both callers check this before
            // constructing.
            startInt = content.getIntContent();
            autoincrement = StringUtils.equals("auto", content.getStringContent());
            previous = StringUtils.equals("prev", content.getStringContent());
        }

        public void save(FieldTemplate template) {
            FieldContent content = template.getContent();
            content.setIntContent(startInt);
            // auto wins over prev, and with neither set the marker is cleared to null.
            if (autoincrement) {
                content.setStringContent("auto");
            }
            else if (previous) {
                content.setStringContent("prev");
            }
            else {
                content.setStringContent(null);
            }
        }

        public void setIntAndSave(FieldTemplate template, Integer defaultIntValue) {
            this.startInt = defaultIntValue;
            save(template);
        }

        public void setSpecialValueAndSave(FieldTemplate template, DefSpecialValuesTypes defSpecialValuesTypes) {
            // Both flags come from one enum value, so at most one of them is set.
            this.autoincrement = defSpecialValuesTypes == DefSpecialValuesTypes.AUTO;
            this.previous = defSpecialValuesTypes == DefSpecialValuesTypes.PREV;
            save(template);
        }

        public DefSpecialValuesTypes getSpecialValue() {
            return autoincrement ? DefSpecialValuesTypes.AUTO : (previous ? DefSpecialValuesTypes.PREV : DefSpecialValuesTypes.NONE);
        }
    }

    private Optional<DefaultIntValue> getDefaultIntValue(FieldTemplate template) {
        // The default exists only while the template has int content; the string marker alone does
        // not count.
        return template.getContent().getIntContent() != null ? Optional.of(new DefaultIntValue(template.getContent())) : Optional.empty();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        Optional<DefaultIntValue> defaultIntValue = getDefaultIntValue(template);
        NumberFieldController.NumberFieldJsonOptions numberJsonOptions = getNumberJsonOptions(template);
        return new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, defaultIntValue.isPresent() ? String.valueOf(defaultIntValue.get().startInt) : null,
                        s -> {
                            // Without a stored default a fresh instance is used, which starts at 0
                            // with no special mode.
                            DefaultIntValue defaultIntValue1 = getDefaultIntValue(template).orElse(new DefaultIntValue());
                            if (NumberUtils.isParsable(s)) {
                                // Text such as "12" becomes the start value, and the current
                                // marker is saved again unchanged.
                                defaultIntValue1.setIntAndSave(template, NumberUtils.createInteger(s));
                            }
                            else {
                                if (defaultIntValue1.getSpecialValue() != DefSpecialValuesTypes.NONE) {
                                    // With a special mode set, unparsable text stores 0 rather
                                    // than clearing the int. Clearing it would make
                                    // getDefaultIntValue empty and drop the mode on new entries.
                                    defaultIntValue1.setIntAndSave(template, 0);
                                }
                                else //or save null content value
                                {
                                    // Only the int content is cleared here; the string marker is
                                    // left as stored.
                                    template.getContent().setIntContent(null);
                                }
                            }
                        })
                .add("defaultSpecial", DefSpecialValuesTypes.class, defaultIntValue.isPresent() ? defaultIntValue.get().getSpecialValue() : DefSpecialValuesTypes.NONE,
                        s -> {
                            // Choosing a mode with no existing default also stores 0 as the start
                            // value, since the fresh instance starts at 0.
                            getDefaultIntValue(template).orElse(new DefaultIntValue()).setSpecialValueAndSave(template, s);
                        })
                .addRequired(template)
                .add("thousandsSeparator", Boolean.class, numberJsonOptions.groupSeparator,
                       s -> {saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(s));})
                .add("calc", Boolean.class, numberJsonOptions.showCalc,
                        s -> {saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc(s));})
                .add(new UnitMeasurePropertyItem(numberJsonOptions.isHaveUnit() ? NumberUnits.getSafe(numberJsonOptions.unit) : null,
                        o -> {
                            // Any value that is not a NumberUnits, such as null, removes the unit.
                            saveJsonOptions(template, getNumberJsonOptions(template).setUnit(o instanceof NumberUnits ? (NumberUnits) o : null));
                        }))
                .build();
    }


    private static enum DefSpecialValuesTypes {
        NONE("none"),
        AUTO("field.int.autoincrement"),
        PREV("field.int.previous");

        private String title;

        DefSpecialValuesTypes(String title) {
            // The title is resolved through CommonStrings when the enum loads. toString returns
            // it, so the property sheet shows the resolved text.
            this.title = CommonStrings.getString(title);
        }

        @Override
        public String toString() {
            return title;
        }
    }


}
