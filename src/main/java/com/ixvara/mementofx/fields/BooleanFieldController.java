/*
 * Treats a field as a yes/no value held in the int content, where only 1 counts as true and null
 * or any other number counts as false. It supplies a read-only checkbox, an editable checkbox and
 * an in-list checkbox that saves the entry at once. It also supplies values for dependencies,
 * calculations and scripts, plus a CSV parser, exporter and filter. Extra settings live in the
 * template's string content as "::"-separated parts, read and written by BooleanProperties: a yes
 * label, a no label and an edit-option bit mask.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.exporters.BoolFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.BoolFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.BooleanFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class BooleanFieldController extends FieldControllerBase implements IDependMasterField, ICalcValue, IImportedField, IFieldListEditable {
    @Override
    public String getTitle() {
        return "field.type.bool";
    }

    @Override
    public String getCode() {
        return "ft_boolean";
    }

    @Override
    public String getStringValue(EntryField entryField) {
        // The result is the title followed by the localized true or false word.
        return entryField.getTemplate().getTitle()+ ": " +
                (getBooleanValue(entryField)?CommonStrings.getString("boolean.true"):
                        CommonStrings.getString("boolean.false"));
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate fieldTemplate) {
        FieldContent fieldContent = new FieldContent();
        // A new field starts from the template's default int, which getFieldProperties edits.
        fieldContent.setIntContent(fieldTemplate.getContent().getIntContent());
        return fieldContent;
    }

    @Override
    public boolean isEmptyValue(EntryField entryField) {
        // A missing int reads as false, so the field is never reported as empty.
        return false;
    }

    @Override
    public Node createCardView(EntryField entryField, final Pane container) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(entryField));
        // Disabling the box stops toggling in the card view. The opacity style keeps it from
        // looking dimmed.
        checkBox.setDisable(true);
        checkBox.setStyle("-fx-opacity: 1");
        return checkBox;
    }

    @Override
    public Node createCardEdit(EntryField entryField, final Pane container) {
        CheckBox checkBox = new CheckBox();
        checkBox.setPrefWidth(150);
        checkBox.setSelected(getBooleanValue(entryField));
        return checkBox;
    }

    @Override
    public void saveCardEdit(Node editView, EntryField entryField) {
        CheckBox checkBox = (CheckBox) editView;
        // Only 1 or 0 is written, so after an edit the content is never null.
        entryField.getContent().setIntContent(checkBox.isSelected()?1:0);
    }

    @Override
    public int compare(EntryField o1, EntryField o2) {
        // ObjectUtils.compare puts null before any number, so unset fields sort ahead of 0 and 1.
        return ObjectUtils.compare(o1.getContent().getIntContent(), o2.getContent().getIntContent());
    }

    public boolean getBooleanValue(EntryField entryField) {
        // The null check avoids unboxing null. A stored value of 2 reads as false.
        return entryField.getContent().getIntContent() != null && entryField.getContent().getIntContent() == 1;
    }

    @Override
    public IFieldFilter getFilter() {
        return new BooleanFieldFilter();
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate masterFieldTemplate) {
        // The strings "true" and "false" match the values offered by getDependMasterValues.
        return Collections.singleton(((CheckBox)editView).isSelected()?"true":"false");
    }

    /**
     * The invalidation listener calls the callback on each toggle of the box.
     */
    @Override
    public void setEditDependMasterChangeListener(Node editView, EntryField entryField, final Callback<EntryField, Void> callback) {
        ((CheckBox)editView).selectedProperty().addListener(observable ->
                callback.call(entryField));
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField entryField) {
        return Collections.singleton(getBooleanValue(entryField)?"true":"false");
    }

    @Override
    public String getCalcValue(EntryField entryField) {
        // Calculations see "1" or "0".
        return getBooleanValue(entryField)?"1":"0";
    }

    @Override
    public Object getJavaScriptValue(EntryField entryField, Scriptable scope) {
        return getBooleanValue(entryField);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new BoolFieldParser();
    }

    @Override
    public IFieldExporter getExporter() {
        return new BoolFieldExporter();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateStr) {
        TemplateContent templateContent = super.createDefaultTemplateContent(templateStr);
        templateContent.setIntContent(0);   // default false
        // New templates start with the localized yes/no labels and edit option 0.
        BooleanProperties.createDefault().save(templateContent);
        return templateContent;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter typedLibraryFieldsGetter) {
        // The default value shows as true only when the int is exactly 1. Objects.equals handles a
        // null int.
        return new FieldPropertiesBuilder()
                .add("defaultValue", Boolean.class,
                        Objects.equals(template.getContent().getIntContent(), Integer.valueOf(1)),
                        v -> template.getContent().setIntContent(v?1:0))
                .addEditInList(template)
                .build();
    }

    @Override
    public void saveEditInList(FieldTemplate fieldTemplate, boolean editFlag) {
        // Parsing first keeps the stored labels and other bits; only bit 0 changes. For example,
        // option 2 with the flag on becomes 3, and 3 with the flag off becomes 2.
        BooleanProperties prop = BooleanProperties.parse(fieldTemplate);
        // bit 0 of the edit option marks "edit in list"
        prop._editOption = editFlag?(prop._editOption | 1):(prop._editOption & ~1);
        prop.save(fieldTemplate.getContent());
    }

    @Override
    public boolean isEditInList(FieldTemplate fieldTemplate) {
        // Reads the same bit 0 that saveEditInList sets.
        return (BooleanProperties.parse(fieldTemplate)._editOption & 1) != 0;
    }

    @Override
    public Node createEditInList(Entry entry, EntryField entryField) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(entryField));
        // Each toggle writes 1 or 0, persists the entry, and posts a ChangeEntryEvent marked
        // refresh-only for listeners.
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            entryField.getContent().setIntContent(newValue?1:0);
            entry.persistAndPush();
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false).setOnlyRefreshList(true)).now();
        });
        return checkBox;
    }

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate masterFieldTemplate) {
        // The values "true" and "false" match those returned by getEditDependMasterValues and
        // getViewDependMasterValues.
        return Arrays.asList(new DependValue(CommonStrings.getString("depends.master.checked"), "true"),
                new DependValue(CommonStrings.getString("depends.master.unchecked"), "false"));
    }

    public static class BooleanProperties {
        public String _yesValue;
        public String _notValue;
        public int _editOption;

        public BooleanProperties(String yesValue, String noValue, int editOption) {
            this._yesValue = yesValue;
            this._notValue = noValue;
            this._editOption = editOption;
        }

        public void save(TemplateContent templateContent) {
            // Stored as yes::no::option, for example "Yes::No::1".
            templateContent.setStringContent(_yesValue+"::"+_notValue+"::"+String.valueOf(_editOption));
        }

        public static BooleanProperties createDefault() {
            return new BooleanProperties(CommonStrings.getString("boolean.true"),
                    CommonStrings.getString("boolean.false"), 0);
        }

        public static BooleanProperties parse(FieldTemplate fieldTemplate) {
            // Null or empty string content gives the default labels and option 0.
            if (StringUtils.isEmpty(fieldTemplate.getContent().getStringContent())) {
                return createDefault();
            }
            String values[] = fieldTemplate.getContent().getStringContent().split("::");
            // The third part is optional. A missing or non-numeric part gives 0 through
            // NumberUtils.toInt, so "Yes::No" and "Yes::No::x" both give option 0.
            return new BooleanProperties(values[0], values[1],
                    NumberUtils.toInt(values.length>=3?values[2]:null, 0));
        }
    }
}
