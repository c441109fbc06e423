/*
 * Implements a single-choice field type that stores the chosen item's integer code in the field
 * content's int slot. A null or EMPTY_VALUE code means no choice. Every read (title, color, icon,
 * dependency values) maps the stored code back to a ChoiceItem through
 * listItems(template).getByCode. Card editing uses a ComboBox whose selection saveCardEdit writes
 * back. List views instead offer radio menu items that persist the entry immediately. CSV import
 * and setCardEditValue both go through ChoiceFieldParser and use only its first matched item.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.SingleChoiceFieldFilter;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

public class SingleChoiceFieldController extends ChoiceFieldControllerBase
    implements IColoredField{

    /**
     * Marks "no choice". It is written whenever nothing is selected, and isEmptyValue treats it
     * like a null code.
     */
    public static final int EMPTY_VALUE = -1;

    private static final int ABILITY_CREATE_NEW_ITEM_WHEN_EDIT = 0x08;

    @Override
    public String getTitle(){
        return "field.type.singlechoice";
    }

    @Override
    public String getCode() {
        return "ft_str_list";
    }

    @Override
    public String getStringValue(EntryField field) {
        ChoiceItem item = getSelectedItem(field);
        return item != null ? item.title : "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null || field.getContent().getIntContent() == EMPTY_VALUE;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Orders by the visible titles using a collator rather than by code, so two different
        // items with equal titles compare as equal.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    protected int getSelectedItemCode(EntryField entryField) {
        // Turns a null int content into EMPTY_VALUE so callers always get a primitive code.
        return entryField.getContent().getIntContent() != null ? entryField.getContent().getIntContent() : EMPTY_VALUE;
    }

    public ChoiceItem getSelectedItem(EntryField field){
        // Resolves the stored code against the template's current item list. Callers here treat a
        // null result as "nothing selected".
        return listItems(field.getTemplate()).getByCode(getSelectedItemCode(field));
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parentContainer) {
        ChoiceItems choiceItems = listItems(field.getTemplate());

        // The combo gets the item list as it is when the editor is built.
        ComboBox<ChoiceItem> choiceBox = new ComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
        choiceBox.setCellFactory(listView -> new ChoiceItemCell());

        // Preselects the item whose code matches the stored value.
        choiceBox.getSelectionModel().select(choiceItems.getByCode(getSelectedItemCode(field)));
        setEditWidth(field, choiceBox);

        return choiceBox;
    }

    @Override
    public void saveCardEdit(Node view, EntryField field) {
        ComboBox<ChoiceItem> choiceBox = (ComboBox<ChoiceItem>)view;
        ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
        // An empty selection is saved as EMPTY_VALUE rather than null, matching what
        // createDefaultEmptyContent and the parser write.
        field.getContent().setIntContent(selectItem != null ? selectItem.code : EMPTY_VALUE );
    }

    @Override
    public IFieldFilter getFilter() {
        return new SingleChoiceFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent result = new FieldContent();
        result.setIntContent(EMPTY_VALUE);

        // Starts as EMPTY_VALUE, then takes the first item in list order flagged defaultValue. If
        // several items are flagged, only the first one counts.
        listItems(template).list().stream().filter(choiceItem -> choiceItem.defaultValue).findFirst().ifPresent(
                choiceItem -> result.setIntContent(choiceItem.code));

        return result;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate fieldTemplate) {
        ComboBox<ChoiceItem> choiceBox = (ComboBox<ChoiceItem>)editView;
        ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
        // Dependent fields match on the code as a decimal string, e.g. code 3 yields {"3"}. No
        // selection yields an empty set.
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField entryField) {
        ChoiceItem selectItem = getSelectedItem(entryField);
        // Uses the same encoding as the edit variant but reads the saved content, so view-time and
        // edit-time dependency checks agree.
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public void setEditDependMasterChangeListener(Node editView, EntryField field, Callback<EntryField, Void> callback) {
        ComboBox<ChoiceItem> choiceBox = (ComboBox<ChoiceItem>)editView;
        // Fires on every selection change, including clearing, and hands the field to the callback
        // so dependants can re-evaluate.
        choiceBox.getSelectionModel().selectedItemProperty().addListener(observable -> callback.call(field));
    }


    @Override
    public Integer getColor(EntryField entryField) {
        ChoiceItem choiceItem = getSelectedItem(entryField);
        // Returns null when nothing is selected or when the selected item has no color.
        return choiceItem != null ? choiceItem.color : null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parentContainer) {
        // The base class builds the label; this override only adds the item's text color and its
        // 16px icon.
        Label label = (Label)super.createCardView(field, parentContainer);
        applyLabelChoiceItemColor(field, label, true);
        return label;
    }

    private void applyLabelChoiceItemColor(EntryField field, Label label, boolean withIcon) {
        ChoiceItem item = getSelectedItem(field);
        if (item != null) {
            // Text is recolored only when the item opts in with useColorForText and actually has a
            // color.
            if (item.useColorForText && item.color != null)
                label.setTextFill(ColorUtils.colorFromInt(item.color));
            if (withIcon && item.isHaveIcon()){
                label.setGraphic(new ImageView(item.getIcon(16)));
            }
        }
    }

    @Override
    public Node createListStatusView(EntryField field) {
        // The list status view gets the color but no icon (withIcon is false).
        Label label = (Label)super.createListStatusView(field);
        applyLabelChoiceItemColor(field, label, false);
        return label;
    }

    @Override
    public IFieldParser getFieldParser() {
        // On CSV import only the first matched item is kept. No match stores EMPTY_VALUE.
        return new ChoiceFieldParser(false, (entryField, choiceItems) -> entryField.getContent().setIntContent(choiceItems.size() > 0 ? choiceItems.get(0).code : EMPTY_VALUE ));
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions(){
        return new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true);
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String libUUID) {
        TemplateContent result = super.createDefaultTemplateContent(libUUID);
        result.setIntContent(0);
        return result;
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new ChoiceContentDependType());
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField entryField) {
        final ChoiceItem selectedItem = getSelectedItem(entryField);
        // A single ToggleGroup is shared by all menu items, so choosing one item deselects the
        // previously checked one.
        final ToggleGroup toggleGroup = new ToggleGroup();

        return listItems(entryField.getTemplate()).list().stream().map(choiceItem -> {
            RadioMenuItem menuItem = new RadioMenuItem(choiceItem.title);
            menuItem.setToggleGroup(toggleGroup);

            if (choiceItem.isHaveIcon())
                menuItem.setGraphic(new ImageView(choiceItem.getIcon(16)));

            // The current item is matched by code rather than by object identity.
            menuItem.setSelected((selectedItem != null && selectedItem.code == choiceItem.code));

            // The listener is attached only after the initial setSelected call, so pre-selecting
            // the current item does not persist the entry or post an event. Each later selection
            // writes that item's code, saves the entry and refreshes only the list.
            menuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // When the group switches, the previously checked item fires with false. That
                // event is ignored so that only the newly chosen item writes and saves.
                if (!newValue)
                    return;
                entryField.getContent().setIntContent(choiceItem.code);
                entry.persistAndPush();
                MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false).setOnlyRefreshList(true)).now();
            });
            return menuItem;
        }).collect(Collectors.toList());
    }

    @Override
    protected String getEditInListButtonIconId(EntryField entryField) {
        ChoiceItem selected = getSelectedItem(entryField);
        // The button shows the selected item's icon when it has one, and otherwise the base icon.
        return selected != null && selected.isHaveIcon() ? selected.icon : super.getEditInListButtonIconId(entryField);
    }

    @Override
    public boolean bindEditValidator(Node editView, BooleanProperty validator) {
        ReadOnlyObjectProperty<ChoiceItem> selected = ((ComboBox<ChoiceItem>)editView).getSelectionModel().selectedItemProperty();
        // The binding keeps the validator true only while the combo has a selection, and it
        // updates live.
        validator.bind(selected.isNotNull());
        return true;
    }

    @Override
    public void setCardEditValue(EntryField entryField, Node editView, Object value) {
        final ComboBox<ChoiceItem> comboBox = (ComboBox<ChoiceItem>)editView;

        // Clearing first means a null value or a failed parse leaves the combo with no selection.
        comboBox.getSelectionModel().clearSelection();
        if (value == null)
            return;

        try {
            ChoiceFieldParser parser = new ChoiceFieldParser(false, (field, choiceItems) -> {
                if (choiceItems.size() > 0) {
                    // Only the first item matched by the parser is selected.
                    comboBox.getSelectionModel().select(choiceItems.get(0));
                }
            });

            // Items the parser reports as added are appended to the combo's list so they can then
            // be selected.
            parser.setItemAddListener(item -> comboBox.getItems().add(item));

            parser.parse(entryField, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            // A parse failure is only printed, and the combo stays cleared.
            e.printStackTrace();
        }
    }

    /**
     * Renders the title and a 16px icon. Empty cells reset both text and graphic because list
     * cells are reused for different rows.
     */
    private static class ChoiceItemCell extends ListCell<ChoiceItem> {
        @Override
        protected void updateItem(ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.title);
                setGraphic(item.isHaveIcon() ? new ImageView(item.getIcon(16)) : null);
            }
        }
    }
}
