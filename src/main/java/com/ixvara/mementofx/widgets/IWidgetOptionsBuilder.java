package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.models.Widget;

import javafx.scene.Node;

/**
 * The editor of a widget type's own options, shown in the widget dialog.
 */
public interface IWidgetOptionsBuilder {
    /**
     * Editors filled from the widget's stored options.
     */
    Node createOptionsView(Widget widget);

    /**
     * Writes the edited options into the widget as JSON.
     */
    void save(Widget widget);
}
