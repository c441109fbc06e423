/*
 * Tree cell that draws each item as one row: the item's graphic, its value's text, a stretching
 * spacer and an optional node on the right. The HBox and its slots are built once per cell and
 * reused as the cell shows different items, so updateItem resets every slot each time. Only
 * MetaTreeItem can supply the right node; other items get the row with the right slot hidden.
 */
package com.ixvara.mementofx.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class IconTextMetaTreeCell<T> extends TreeCell<T> {

    private final HBox box;
    private final Region spacer;
    private final Pane leftSlot;
    private final Pane rightSlot;
    private final Label mainLabel;

    public IconTextMetaTreeCell() {
        box = new HBox(6);
        spacer = new Region();
        leftSlot = new Pane();
        rightSlot = new Pane();
        mainLabel = new Label();

        // The growing spacer pushes rightSlot to the cell's right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A minimum size of zero lets the slots shrink to nothing when they are empty.
        leftSlot.setMinSize(0, 0);
        rightSlot.setMinSize(0, 0);

        HBox.setMargin(rightSlot, new Insets(0, 10, 0, 10));

        box.getChildren().addAll(leftSlot, mainLabel, spacer, rightSlot);
    }

    @Override
    protected void updateItem(T value, boolean empty) {
        super.updateItem(value, empty);

        // Clearing both text and graphic keeps a reused cell from showing an earlier item in an
        // empty row.
        if (empty || value == null) {
            setGraphic(null);
            setText(null);
            return;
        }

        final TreeItem<T> item = getTreeItem();
        if (!(item instanceof MetaTreeItem)) {
            mainLabel.setText(value.toString());
            // A placeholder Pane stands in for a missing graphic, so setAll still drops the
            // previous item's graphic.
            leftSlot.getChildren().setAll(item.getGraphic() != null ? item.getGraphic() : new Pane());
            rightSlot.setVisible(false);
            rightSlot.setManaged(false);
            setGraphic(box);
            setText(null);
            return;
        }

        MetaTreeItem<T> meta = (MetaTreeItem<T>) item;
        mainLabel.setText(value.toString());
        leftSlot.getChildren().setAll(item.getGraphic() != null ? item.getGraphic() : new Pane());

        Node right = meta.getRightNode();
        if (right != null) {
            rightSlot.getChildren().setAll(right);
            rightSlot.setVisible(true);
            rightSlot.setManaged(true);
        } else {
            rightSlot.getChildren().clear();
            rightSlot.setVisible(false);
            rightSlot.setManaged(false);
        }

        setText(null);
        setGraphic(box);
    }

}
