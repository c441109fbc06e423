package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;

/**
 * Base of the cells that show and edit one field's value in the entries table.
 */
public class FieldTableCell<S, T> extends TableCell<S, T> {
}
