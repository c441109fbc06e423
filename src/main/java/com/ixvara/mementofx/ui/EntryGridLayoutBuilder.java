/*
 * Lays entry fields on a grid of equal-width columns, placing them left to right and moving to a
 * new row when a field's column span would not fit. build must run first: it creates the empty
 * GridPane and records each field's cell under its template UUID. onProcess then applies the
 * recorded cell to that field's node.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EntryGridLayoutBuilder {
    private final int columns;
    /**
     * rowSpan is always 1 as build sets it.
     */
    record FieldGridPosition(int col, int row, int colSpan, int rowSpan) {
    }

    /**
     * Keyed by template UUID, so two fields that share a template keep only the last position; it
     * is cleared on each build.
     */
    private final Map<String, FieldGridPosition> fieldsPositions = new HashMap<>();

    public EntryGridLayoutBuilder(int columns) {
        this.columns = columns;
    }

    public Pane build(final List<EntryField> fields) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        for (int i = 0; i < columns; i++) {
            ColumnConstraints colConst = new ColumnConstraints();
            // For example, 3 columns get 33.33% of the width each.
            colConst.setPercentWidth(100.0 / columns);
            grid.getColumnConstraints().add(colConst);
        }

        int currentColumn = 0;
        int currentRow = 0;
        fieldsPositions.clear();
        for (EntryField field : fields) {
            // A span below 1 is raised to 1. With 2 columns and spans 1, 2, 1: the first field
            // goes to (0,0); the second does not fit at column 1, so it wraps to (0,1) and fills
            // that row; the third lands at (0,2).
            int colSpan = Math.max(1, field.getTemplate().getController().getJsonOptions(field.getTemplate()).colSpan);
            if (currentColumn + colSpan > columns) {
                currentColumn = 0;
                currentRow++;
            }

            fieldsPositions.put(field.getTemplate().getUuid(), new FieldGridPosition(currentColumn, currentRow, colSpan, 1));
            currentColumn += colSpan;

            // Moving to a new row as soon as a row is full means the next field always starts at
            // column 0.
            if (currentColumn >= columns) {
                currentColumn = 0;
                currentRow++;
            }
        }

        grid.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(grid, Priority.ALWAYS);

        return grid;
    }

    public void onProcess(EntryField field, Node fieldPane) {
        FieldGridPosition fieldPos = fieldsPositions.get(field.getTemplate().getUuid());
        // A field that was not in the last build gets no grid constraints.
        if (fieldPos != null) {
            GridPane.setColumnIndex(fieldPane, fieldPos.col);
            GridPane.setRowIndex(fieldPane, fieldPos.row);
            GridPane.setColumnSpan(fieldPane, fieldPos.colSpan);
            GridPane.setRowSpan(fieldPane, fieldPos.rowSpan);
            GridPane.setValignment(fieldPane, VPos.TOP);
        }
    }
}
