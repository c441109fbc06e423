/*
 * List cell that builds a new HBox row on every update: the start field label, a spacer that
 * grows, and the end field label when one is chosen. Values come from the entry through
 * obtainFieldValue, and each label takes the primary or secondary font when the options set it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * One line of a compact list widget: the start row field on the left, the end row field on the
 * right, each in its optional font.
 */
public class CompactEntriesListCell extends ListCell<Entry> {
    private final ListWidgetBuilder.ListWidgetOptions options;

    public CompactEntriesListCell(ListWidgetBuilder.ListWidgetOptions options) {
        this.options = options;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells can turn empty, so the old row is removed instead of staying visible.
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        Label start = new Label(item.obtainFieldValue(options.startRowField));
        if (options.primaryFont != null) options.primaryFont.apply(start);
        Region spacer = new Region();
        // The spacer takes all the free width, which pushes the end label to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(5, start, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        // No end label when the option is null or ROW_FIELD_NONE; the row then holds only the
        // start label and the spacer.
        if (options.endRowField != null && !ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_NONE.equals(options.endRowField)) {
            Label end = new Label(item.obtainFieldValue(options.endRowField));
            if (options.secondaryFont != null) options.secondaryFont.apply(end);
            row.getChildren().add(end);
        }
        setGraphic(row);
    }
}
