package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Builds one kind of widget. createData runs in a background task; the other methods on the FX
 * thread.
 */
public interface IWidgetBuilder {
    Object createData(Widget widget, LocalLibrary library);

    Node createView(Pane parent, Widget widget, Object data);

    /**
     * Puts new data into a view made by createView; false when the view has to be made again.
     */
    default boolean update(Widget widget, Node node, Object data) {
        return false;
    }

    default boolean isSupportUpdate() {
        return false;
    }

    IWidgetOptionsBuilder getOptionsBuilder();

    /**
     * Entries that pass the widget's filter; all of them when it has none.
     */
    default List<Entry> filterEntries(Map<String, FieldTemplate> fields, Widget widget, List<Entry> entries) {
        LibraryFilter filter = LibraryFilter.widgetFilter(widget, fields);
        return filter != null ? filter.filter(entries) : entries;
    }
}
