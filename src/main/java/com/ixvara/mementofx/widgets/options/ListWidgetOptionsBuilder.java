/*
 * Edits the options of a list widget. createOptionsView reads the widget's ListWidgetOptions,
 * builds one editor per option and keeps both in fields. save copies the editor values back into
 * that same options object and writes it to the widget as JSON. save therefore needs
 * createOptionsView to have run first on the same instance, and one instance serves one open
 * editor at a time.
 */
package com.ixvara.mementofx.widgets.options;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ListWidgetBuilder.ListWidgetItemAction;
import com.ixvara.mementofx.widgets.ListWidgetBuilder.ListWidgetItemActionType;
import com.ixvara.mementofx.widgets.ListWidgetBuilder.ListWidgetOptions;
import com.ixvara.mementofx.widgets.ListWidgetBuilder.ListWidgetType;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Editors of ListWidgetOptions: layout, the two row fields, height, columns, limit and the action
 * of a double click.
 */
public class ListWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    /**
     * Held from createOptionsView until save, so any option without an editor here keeps its
     * stored value when saved.
     */
    private ListWidgetOptions options;
    private ChoiceBox<ListWidgetType> type;
    private ChoiceBox<String> startRowField;
    private ChoiceBox<String> endRowField;
    private Spinner<Integer> height;
    private Spinner<Integer> columns;
    private Spinner<Integer> limit;
    private ChoiceBox<ListWidgetItemActionType> itemAction;
    private ChoiceBox<Trigger> script;

    @Override
    public Node createOptionsView(Widget widget) {
        options = ListWidgetOptions.get(widget);
        // The row-field choices and their labels look field UUIDs up in this map.
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());

        type = new ChoiceBox<>(FXCollections.observableArrayList(ListWidgetType.values()));
        type.setConverter(new TitledObjectStringConverter<>());
        type.setValue(options.type);

        startRowField = createRowFieldChoice(fields, options.startRowField);
        endRowField = createRowFieldChoice(fields, options.endRowField);

        // Spinners are not editable by default, so values change only by stepping: height from 50
        // to 2000 by 10, columns from 1 to 10, limit from 0 to 10000.
        height = new Spinner<>(50, 2000, options.height, 10);
        columns = new Spinner<>(1, 10, options.columns);
        limit = new Spinner<>(0, 10000, options.limit);

        // The item action is stored as its own JSON string inside the options; it is parsed here
        // and rebuilt by save.
        ListWidgetItemAction action = ListWidgetItemAction.get(options.itemAction);
        itemAction = new ChoiceBox<>(FXCollections.observableArrayList(ListWidgetItemActionType.values()));
        itemAction.setConverter(new TitledObjectStringConverter<>());
        itemAction.setValue(action.type);

        // One list serves both as the choices and as the pool searched for the stored script.
        List<Trigger> actions = new ArrayList<>(TriggersManager.INSTANCE.getLibraryActions(widget.getLibraryUUID(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT));
        script = new ChoiceBox<>(FXCollections.observableArrayList(actions));
        script.setConverter(new StringConverter<>() {
            @Override
            public String toString(Trigger trigger) {
                return trigger != null ? trigger.getName() : "";
            }

            @Override
            public Trigger fromString(String s) {
                return null;
            }
        });
        // The stored script is matched by name among the library's current actions. The first name
        // match is chosen, and no match leaves the choice empty.
        if (action.script != null)
            actions.stream().filter(t -> t.getName().equals(action.script.getName())).findFirst().ifPresent(script::setValue);
        // Enabled only while SCRIPT is selected, which matches save, since save reads the script
        // only in that case.
        script.disableProperty().bind(itemAction.valueProperty().isNotEqualTo(ListWidgetItemActionType.SCRIPT));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        addRow(grid, "widget.list.type", type);
        addRow(grid, "widget.list.start_row_field", startRowField);
        addRow(grid, "widget.list.end_row_field", endRowField);
        addRow(grid, "widget.list.height", height);
        addRow(grid, "widget.list.columns", columns);
        addRow(grid, "widget.list.limit", limit);
        addRow(grid, "widget.list.action", itemAction);
        addRow(grid, "widget.list.action.script", script);
        return grid;
    }

    private static void addRow(GridPane grid, String titleId, Node editor) {
        // Each call appends below the existing rows, so rows appear in call order.
        grid.addRow(grid.getRowCount(), new Label(CommonStrings.getString(titleId)), editor);
    }

    /**
     * Choices are the entry name, its description, none, or a field by UUID.
     */
    private static ChoiceBox<String> createRowFieldChoice(Map<String, FieldTemplate> fields, String value) {
        List<String> items = new ArrayList<>(List.of(ListWidgetOptions.ROW_FIELD_NONE, ListWidgetOptions.ROW_FIELD_ENTRY_NAME, ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION));
        // The three fixed choices come first, then field UUIDs in FieldTemplate's natural order;
        // sorted() throws ClassCastException if FieldTemplate is not Comparable.
        fields.values().stream().sorted().map(FieldTemplate::getUuid).forEach(items::add);
        ChoiceBox<String> choice = new ChoiceBox<>(FXCollections.observableArrayList(items));
        choice.setConverter(new StringConverter<>() {
            @Override
            public String toString(String id) {
                if (id == null) return "";
                FieldTemplate field = fields.get(id);
                // The fixed ids have no field, so they show the string for
                // "widget.list.row_field." plus the id.
                return field != null ? field.getTitle() : CommonStrings.getString("widget.list.row_field." + id);
            }

            @Override
            public String fromString(String s) {
                return null;
            }
        });
        // A null stored value shows as ROW_FIELD_NONE, so save writes that id instead of null.
        choice.setValue(value == null ? ListWidgetOptions.ROW_FIELD_NONE : value);
        return choice;
    }

    @Override
    public void save(Widget widget) {
        options.type = type.getValue();
        options.startRowField = startRowField.getValue();
        options.endRowField = endRowField.getValue();
        options.height = height.getValue();
        options.columns = columns.getValue();
        options.limit = limit.getValue();
        // The action is rebuilt from the chosen type. A script is kept only for SCRIPT, so
        // choosing any other type drops the stored script.
        ListWidgetItemAction action = new ListWidgetItemAction(itemAction.getValue());
        if (action.type == ListWidgetItemActionType.SCRIPT)
            action.script = script.getValue();
        options.itemAction = action.json();
        // The whole options object, including the nested action JSON, replaces the widget's option
        // string.
        widget.setOptions(new Gson().toJson(options));
    }
}
