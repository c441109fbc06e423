/*
 * Handles a field whose value is a set of choice items, stored in the field content as a
 * comma-joined string of integer item codes, such as "3,7". Read paths (display text, script
 * value, menu state, dependency values) turn that string back into codes through
 * getSelectedItemCodes and resolve them against the template's item list. Write paths (card edit
 * save, import parser, context menu, default content) rebuild the same format with
 * Collectors.joining(","). Editing uses a ControlsFX CheckComboBox whose check model is the state
 * that save, validation and dependency listeners all read.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MultiChoiceFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.MultiChoiceFieldFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class MultiChoiceFieldController extends ChoiceFieldControllerBase
{
    @Override
    public String getTitle()
    {
        return "field.type.multichoice";
    }

    @Override
    public String getCode()
    {
        return "ft_multy_str_list";
    }

    @Override
    public String getStringValue(EntryField field)
    {
        // Display text uses the template's own delimiter, which falls back to ", " when none is
        // stored.
        return getStringValue(field, getMultiJsonOptions(field.getTemplate()).getDelimiter());
    }

    public String getStringValue(EntryField field, String delimiter)
    {
        // Stored codes are turned into ChoiceItem objects, and StringUtils.join renders each one
        // with its toString between delimiters.
        List<ChoiceItem> choiceItems = listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field));
        return StringUtils.join(choiceItems, delimiter);
    }

    @Override
    public boolean isEmptyValue(EntryField field)
    {
        // Emptiness is judged on the raw stored string alone, so both null and "" count as empty.
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public int compare(EntryField field1, EntryField field2)
    {
        //TODO compare
        return 0;
    }

    /**
     * Parses stored text such as "3, 7" into {3, 7}: each token is trimmed, repeats collapse
     * because the result is a set, and a non-numeric token makes Integer.parseInt throw
     * NumberFormatException. Empty content returns Collections.emptySet(), which cannot be
     * modified, so callers that change the result must copy it first.
     */
    public Set<Integer> getSelectedItemCodes(EntryField field)
    {
        String stringContent = field.getContent().getStringContent();
        if (StringUtils.isEmpty(stringContent))
            return Collections.emptySet();

        return Arrays.stream(stringContent.split(",")).map(c -> Integer.parseInt(c.trim())).collect(Collectors.toSet());
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent)
    {
        ChoiceItems choiceItems = listItems(field.getTemplate());
        List<ChoiceItem> selectedItems = choiceItems.getByCodes(getSelectedItemCodes(field));
        // The box lists every template item. The stored selection is checked only after the box is
        // built, so the check model already holds the full list.
        final CheckComboBox<ChoiceItem> comboBox = new CheckComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
        selectedItems.stream().forEach(i -> comboBox.getCheckModel().check(i));
        setEditWidth(field, comboBox);

        return comboBox;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field)
    {
        // Writes the checked items back in the comma-joined code format that getSelectedItemCodes
        // reads. With nothing checked, it stores "".
        String result = getCheckedItemCodes(node).collect(Collectors.joining(","));
        field.getContent().setStringContent(result);
    }

    protected Stream<String> getCheckedItemCodes(Node node)
    {
        // The raw cast requires the CheckComboBox built by createCardEdit; any other node throws
        // ClassCastException.
        CheckComboBox<ChoiceItem> choiceBox = (CheckComboBox)node;
        return choiceBox.getCheckModel().getCheckedItems().stream().map(i -> String.valueOf(i.code));
    }

    @Override
    public boolean bindEditValidator(Node node, final BooleanProperty property)
    {
        CheckComboBox<ChoiceItem> choiceBox = (CheckComboBox)node;
        // A live binding that stays true while at least one item is checked and updates as checks
        // change.
        property.bind(Bindings.size(choiceBox.getCheckModel().getCheckedItems()).isNotEqualTo(0));
        return true;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate fieldTemplate)
    {
        FieldContent content = new FieldContent();
        // Pre-selects every item flagged defaultValue. For example, items 1 and 4 flagged give
        // "1,4", and no flagged item gives "".
        String defaultValues = listItems(fieldTemplate).list().stream().filter(c -> c.defaultValue)
                .map(c -> String.valueOf(c.code)).collect(Collectors.joining(","));
        content.setStringContent(defaultValues);
        return content;
    }

    @Override
    public boolean isSorted()
    {
        return false;
    }

    @Override
    public IFieldFilter getFilter()
    {
        return new MultiChoiceFieldFilter();
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate masterTemplate)
    {
        // Returns codes as strings, the same form getViewDependMasterValues returns, so edit-time
        // and view-time dependency checks compare like with like.
        return getCheckedItemCodes(editView).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField masterField)
    {
        return getSelectedItemCodes(masterField).stream().map(String::valueOf).collect(Collectors.toSet());
    }

    @Override
    public void setEditDependMasterChangeListener(Node editView, EntryField masterField,
                                                  Callback<EntryField, Void> changeCallback)
    {
        CheckComboBox<ChoiceItem> choiceBox = (CheckComboBox)editView;
        // Fires on any change to the checked list and passes the master field rather than the new
        // values.
        choiceBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<ChoiceItem>) observable -> {
            changeCallback.call(masterField);
        });
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope)
    {
        // Scripts receive the string form of each resolved item, not the numeric codes.
        return new ScriptableList(scope, listItems(field.getTemplate()).getByCodes(getSelectedItemCodes(field))
                .stream().map(ChoiceItem::toString).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser()
    {
        // Imported text is parsed with the multi-value flag set, and the items found are stored as
        // comma-joined codes.
        return new ChoiceFieldParser(true, (field, choiceItems) ->
                field.getContent().setStringContent(choiceItems.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(",")))
        );
    }

    @Override
    public IFieldExporter getExporter()
    {
        return new MultiChoiceFieldExporter();
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions()
    {
        return new ChoiceItemsListController.ChoiceItemsListOptions(true, false, false);
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field)
    {
        Set<Integer> selectedItems = getSelectedItemCodes(field);
        // Builds one CheckMenuItem per template item, with its initial state taken from the codes
        // read once when the menu is built.
        return listItems(field.getTemplate()).list().stream().map(choiceItem -> {
            CheckMenuItem menuItem = new CheckMenuItem(choiceItem.title);
            menuItem.setSelected(selectedItems.contains(choiceItem.code));
            menuItem.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                // Re-reads the current content instead of using selectedItems captured at menu
                // creation, so toggling several items in turn adds up rather than overwriting. The
                // copy into a HashSet is needed because the read may return the unmodifiable empty
                // set.
                final Set<Integer> codes = new HashSet<>(getSelectedItemCodes(field));
                if (newValue)
                    codes.add(choiceItem.code);
                else
                    codes.remove(choiceItem.code);
                // HashSet order decides the saved order, so codes may be stored as "7,3" even
                // though 3 comes first in the list.
                final String result = codes.stream().map(i -> String.valueOf(i)).collect(Collectors.joining(","));

                field.getContent().setStringContent(result);
                // The entry is saved before the event is posted, so listeners see the new content.
                // The event asks only for a list refresh.
                entry.persistAndPush();

                MementoApp.app.getEventBus()
                        .post(new ChangeEntryEvent(entry, false).setOnlyRefreshList(true)).now();
            });
            return menuItem;
        }).collect(Collectors.toList());
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value)
    {
        CheckComboBox<ChoiceItem> choiceBox = (CheckComboBox)node;
        // Checks are cleared first, so a null value leaves the box with nothing checked.
        choiceBox.getCheckModel().clearChecks();
        if (value == null)
            return;

        try
        {
            // The value is parsed with "," as the delimiter. Any item the parser creates is
            // appended to the box through the item-add listener, so it can be shown and checked.
            new ChoiceFieldParser(true, (field1, choiceItems) -> {
                choiceItems.forEach(c -> choiceBox.getCheckModel().check(c));
            }).setItemAddListener(item -> choiceBox.getItems().add(item))
            .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        }
        catch (IFieldParser.FieldParseException e)
        {
            // If parsing fails, the trace is printed and the box stays cleared.
            e.printStackTrace();
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass()
    {
        return MultyFieldJsonOptions.class;
    }

    public MultyFieldJsonOptions getMultiJsonOptions(FieldTemplate template)
    {
        // The cast holds because getJsonOptionsClass names MultyFieldJsonOptions as this field's
        // options type.
        return (MultyFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller)
    {
        // Each edit of the "delimiter" property writes the new value straight back into the
        // template's JSON options.
        return new FieldPropertiesBuilder()
                .addRequired(template)
                .addEditInList(template)
                .add("delimiter", String.class, getMultiJsonOptions(template).getDelimiter(),
                        (s) -> saveJsonOptions(template, getMultiJsonOptions(template).setDelimiter(s)))
                .build();
    }

    public static class MultyFieldJsonOptions extends FieldJsonOptionBase
    {
        public String delimiter;

        public String getDelimiter()
        {
            // An unset delimiter reads as ", ", so display text never joins items with null.
            return delimiter != null? delimiter: ", ";
        }

        public MultyFieldJsonOptions setDelimiter(String delimiter)
        {
            this.delimiter = delimiter;
            return this;
        }
    }
}
