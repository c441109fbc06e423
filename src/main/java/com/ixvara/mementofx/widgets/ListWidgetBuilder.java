/*
 * Shows a library's entries inside a widget, either as a compact list, a standard list or a grid
 * gallery. createData loads the entries with their field templates and computes script fields when
 * the library has any. It then filters them, sorts them by the widget's sort options and cuts the
 * list at limit. The resulting List<Entry> is the data that createView places in a new ListView or
 * GridView, and that update later pushes into an existing one. Every call parses the widget's
 * options JSON again through ListWidgetOptions.get, so data and view read the same settings.
 * Clicks run a ListWidgetItemAction parsed from the itemAction JSON.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.CompactEntriesGridCell;
import com.ixvara.mementofx.ui.CompactEntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.widgets.options.ListWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.GridView;

public class ListWidgetBuilder implements IWidgetBuilder {
    /**
     * Builds the entry list for one widget; entries.sort below needs the list returned by
     * entriesFromModels to be mutable.
     */
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);

        Map<String, FieldTemplate> fields =  ModelUtils.getFieldsMap(library.getUuid());
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), fields.values(), 0, library.getUuid());

        // Script field values are filled in before filtering and sorting, so both steps can read
        // them.
        if (fields.values().stream().anyMatch(f -> f.getController() instanceof ScriptFieldControllerBase)) {
            new ScriptHelper().calc(entries);
        }

        entries = filterEntries(fields, widget, entries);

        // The comparator is built from the first entry, so an empty list skips sorting. A null
        // comparator leaves the order in which the database returned the entries.
        if (entries.size() > 0) {
            Comparator<Entry> comparator = options.getSortOptions().createComparator(entries.get(0), fields);
            if (comparator != null) {
                entries.sort(comparator);
            }
        }

        // Zero or a negative limit keeps every entry. For example, limit 5 on 12 sorted entries
        // keeps the first 5.
        if (options.limit > 0) {
            entries = entries.stream().limit(options.limit).collect(Collectors.toList());
        }

        return entries;
    }

    /**
     * data must be the List<Entry> from createData, because it is cast unchecked. The observable
     * list wraps that same list rather than copying it. STANDARD and COMPACT both take the
     * ListView branch.
     */
    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);
        if (options.type == ListWidgetType.GALLERY) {
            GridView<Entry> gridView = new GridView<>();
            gridView.setStyle("-fx-background-insets: 0;");
            gridView.setItems(FXCollections.observableList((List<Entry>) data));
            optionGridView(widget, options, gridView);
            return gridView;
        } else {
            ListView<Entry> listView = new ListView<>();
            listView.setStyle("-fx-background-insets: 0;");
            listView.setItems(FXCollections.observableList((List<Entry>) data));
            optionListView(widget, options, listView);
            return listView;
        }
    }

    /**
     * Returns true only when the existing node matches the current type: a ListView for STANDARD
     * or COMPACT, a GridView for GALLERY. After the type has changed, for example from gallery to
     * compact, it returns false and the node is left unchanged.
     */
    @Override
    public boolean update(Widget widget, Node node, Object data) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);

        if (node instanceof ListView && data instanceof List && (options.type == ListWidgetType.STANDARD || options.type == ListWidgetType.COMPACT)) {
            List<Entry> entries = (List<Entry>) data;
            // setAll runs before the options, as in createView, so the standard layout's thumb and
            // color flags are read from the new data.
            ((ListView<Entry>) node).getItems().setAll(entries);
            optionListView(widget, options, ((ListView<Entry>) node));
            return true;
        } else if (node instanceof GridView && data instanceof List && options.type == ListWidgetType.GALLERY) {
            List<Entry> entries = (List<Entry>) data;
            // optionGridView never reads the items, so here it does not matter whether options or
            // items come first.
            optionGridView(widget, options, ((GridView<Entry>) node));
            ((GridView<Entry>) node).getItems().setAll(entries);
            return true;
        }

        return false;
    }

    @Override
    public boolean isSupportUpdate() {
        return true;
    }

    /**
     * Applies height, the double-click action and the cell factory. The action is parsed once and
     * captured by the handler, so a changed itemAction only takes effect when this runs again. The
     * library is looked up by UUID at click time.
     */
    private void optionListView(Widget widget, ListWidgetOptions options, ListView<Entry> listView) {
        ListWidgetItemAction action = ListWidgetItemAction.get(options.itemAction);

        listView.setPrefHeight(options.height);
        listView.setMaxHeight(options.height);
        listView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                // The selection can be null, for example after a double click on empty space below
                // the last row.
                if (listView.getSelectionModel().getSelectedItem() != null) {
                    action.perform(Database.DB.libraries().get(widget.getLibraryUUID()), listView.getSelectionModel().getSelectedItem());
                }
            }
        });

        if (options.type == ListWidgetType.COMPACT) {
            listView.setCellFactory(entryListView -> new CompactEntriesListCell(options));

        } else if (options.type == ListWidgetType.STANDARD) {

            // Thumb and color columns are decided from the first item only, and are both off for
            // an empty list. For that reason the items must already be set when this runs.
            EntriesListCellView.VisibleOptions visibleOptions = new EntriesListCellView.VisibleOptions()
                    .setThumb(listView.getItems().size() > 0 && listView.getItems().get(0).isHaveThumb())
                    .setColor(listView.getItems().size() > 0 && listView.getItems().get(0).isHaveColor());
            listView.setCellFactory(entryListView -> new EntriesListCell(visibleOptions, null, entry -> false, null));
        }
    }

    /**
     * Cell width is fixed at 75. Cell height adds 5 plus 1.5 times the primary font size, which
     * defaults to 14 when no font is set. With the default that gives 75 + 5 + 21 = 101, and a 16
     * pt font gives 104.
     */
    private void optionGridView(Widget widget, ListWidgetOptions options, GridView<Entry> gridView) {
        ListWidgetItemAction action = ListWidgetItemAction.get(options.itemAction);

        int cellSize = 75;
        gridView.setPrefHeight(options.height);
        gridView.setMaxHeight(options.height);
        gridView.setCellHeight(cellSize + 5 + (options.primaryFont != null ? options.primaryFont.size : 14) * 1.5);
        gridView.setCellWidth(cellSize);
        // The cell receives a callback that runs the item action on an entry against the widget's
        // library, looked up at call time.
        gridView.setCellFactory(gv -> new CompactEntriesGridCell(cellSize, options, e -> {
            action.perform(Database.DB.libraries().get(widget.getLibraryUUID()), e);
        }));
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ListWidgetOptionsBuilder();
    }

    /**
     * Gson stores the layout type in the options JSON by constant name. Titles are resolved from
     * CommonStrings on every getTitle call.
     */
    public enum ListWidgetType implements ITitledObject {
        COMPACT("widget_list_compact"),
        STANDARD("widget_list_standard"),
        GALLERY("widget_list_gallery");

        private final String titleId;

        ListWidgetType(String titleId) {
            this.titleId = titleId;
        }

        @Override
        public String getTitle() {
            return  CommonStrings.getString(titleId);
        }
    }

    public enum ListWidgetItemActionType implements ITitledObject {
        NONE("none"),
        VIEW_ENTRY("widget.list.action.view"),
        EDIT_ENTRY("widget.list.action.edit"),
        SCRIPT("widget.list.action.script");

        private final String titleId;

        ListWidgetItemActionType(String titleId) {
            this.titleId = titleId;
        }

        @Override
        public String getTitle() {
            return  CommonStrings.getString(titleId);
        }
    }

    /**
     * Parsed from JSON shaped as {type, script}. NONE, or a null type, matches no branch of
     * perform, so nothing happens.
     */
    public static class ListWidgetItemAction {
        public ListWidgetItemActionType type;
        public Trigger script;

        public ListWidgetItemAction(ListWidgetItemActionType type) {
            this.type = type;
        }

        public String json() {
            return new Gson().toJson(this);
        }

        /**
         * An empty or null string gives the default action of opening the entry for viewing.
         */
        public static ListWidgetItemAction get(String json) {
            return StringUtils.isEmpty(json) ? new ListWidgetItemAction(ListWidgetItemActionType.VIEW_ENTRY) : new Gson().fromJson(json, ListWidgetItemAction.class);
        }

        /**
         * EDIT_ENTRY opens the editor only when LibraryAccessManager, built for this single entry,
         * allows editing. SCRIPT runs with the clicked entry as both the current entry and the
         * only selected one. The task runs on the calling thread, and on success it posts a
         * ChangeEntryEvent immediately.
         */
        public void perform(LocalLibrary library, Entry entry) {

            if (type == ListWidgetItemActionType.EDIT_ENTRY) {
                if ((new LibraryAccessManager(library, FXCollections.observableArrayList(entry))).canEdit().get()) {
                    MementoApp.app.openEditEntry(library, entry);
                }
            } else if (type == ListWidgetItemActionType.VIEW_ENTRY) {
                MementoApp.app.openViewEntry(library, entry);
            } else if (type == ListWidgetItemActionType.SCRIPT) {
                if (script == null) {
                    return;
                }
                TriggerScriptScope scriptScope = new ActionScriptScope(library)
                        .setSelectedEntries(Collections.singleton(entry))
                        .setEntry(entry);
                TriggersManager.INSTANCE.createScriptActionTask(scriptScope, script).ifPresent(t -> {
                    t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now());
                    t.run();
                });
            }
        }
    }


    /**
     * One sort key, serialized with the short JSON names "t" and "d". templateUUID holds either a
     * field template UUID or one of the two special keys tested in isCustomSortType.
     */
    public static class SortOptionsItem {
        @SerializedName("t")
        public String templateUUID;
        @SerializedName("d")
        public int sortDirection;

        public SortOptionsItem(String templateUUID, int sortDirection) {
            this.templateUUID = templateUUID;
            this.sortDirection = sortDirection;
        }

        public boolean isCustomSortType() {
            return "sort_by_date".equals(templateUUID) || "sort_manually".equals(templateUUID);
        }
    }

    /**
     * Wrapper for the stored JSON {"options":[{"t":...,"d":...}]}. The no-argument constructor
     * lets Gson create it.
     */
    public static class SortOptionsArray {
        @SerializedName("options")
        private List<SortOptionsItem> _options;

        public SortOptionsArray() {

        }

        public SortOptionsArray(List<SortOptionsItem> _options) {
            this._options = _options;
        }

        public List<SortOptionsItem> getOptions() {
            return _options;
        }
    }

    /**
     * Serialized as the widget's options JSON. Because the class has a no-argument constructor,
     * Gson keeps these field defaults for any key missing from the stored JSON.
     */
    public static class ListWidgetOptions implements Serializable {
        public static String ROW_FIELD_NONE = "none";
        public static String ROW_FIELD_ENTRY_NAME = "name";
        public static String ROW_FIELD_ENTRY_DESCRIPTION = "description";

        public ListWidgetType type = ListWidgetType.COMPACT;

        public String startRowField = ROW_FIELD_ENTRY_NAME;
        public String endRowField;
        public String fastEditField;

        public String itemAction;
        public String itemLongAction;

        public int height = 200;

        public String sort;
        public int columns = 3;
        public int limit = 0;
        public FontOptions primaryFont;
        public FontOptions secondaryFont;

        public static ListWidgetOptions get(Widget widget) {
            return StringUtils.isEmpty(widget.getOptions()) ? new ListWidgetOptions() : new Gson().fromJson(widget.getOptions(), ListWidgetOptions.class);
        }

        /**
         * An empty sort string means sorting by date with direction 1. Otherwise each stored item
         * becomes a (templateUUID, direction) pair, kept in stored order.
         */
        public SortOptions getSortOptions() {
            List<SortOptionsItem> sortItems = StringUtils.isEmpty(sort)
                    ? Collections.singletonList(new SortOptionsItem("sort_by_date", 1))
                    : new GsonBuilder().create().fromJson(sort, SortOptionsArray.class).getOptions();
            SortOptions options = new SortOptions();
            sortItems.forEach(i -> {
                options.getSort().add(new javafx.util.Pair<>(i.templateUUID, i.sortDirection));
            });
            return options;
        }

        /**
         * Adds the date default to the passed SortOptions when it is empty, so the stored list is
         * never empty. For example, a single pair ("sort_manually", 1) is stored as
         * {"options":[{"t":"sort_manually","d":1}]}.
         */
        public void saveSortOptions(SortOptions options) {
            if (options.getSort().isEmpty()) {
                options.getSort().add(new javafx.util.Pair<>("sort_by_date", 1));
            }

            sort = new GsonBuilder().create().toJson(new SortOptionsArray(options.getSort().stream().map(i -> new ListWidgetBuilder.SortOptionsItem(i.getKey(), i.getValue())).collect(Collectors.toList())));
        }
    }
}
