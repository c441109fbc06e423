package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;

/**
 * Table cell showing its text wrapped to the width of the given column, so long values take more
 * lines instead of being cut.
 */
public class SimpleTextTableCell<S, T> extends TableCell<S, T> {
    private final Text text = new Text();

    public SimpleTextTableCell(TableColumn<S, ?> wrapColumn) {
        text.wrappingWidthProperty().bind(wrapColumn.widthProperty().subtract(10));
        text.getStyleClass().add("text");
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            text.setText(item.toString());
            setGraphic(text);
        }
    }
}
