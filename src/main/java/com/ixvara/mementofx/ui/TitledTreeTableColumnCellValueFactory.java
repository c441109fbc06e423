package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.utils.ITitledObject;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

/**
 * Cell value of a tree table column showing the row object's title (its string form when it has
 * no title).
 */
public class TitledTreeTableColumnCellValueFactory<S> implements Callback<TreeTableColumn.CellDataFeatures<S, String>, ObservableValue<String>> {

    @Override
    public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<S, String> cellData) {
        S value = cellData.getValue().getValue();
        if (value == null) return new ReadOnlyStringWrapper(null);
        return new ReadOnlyStringWrapper(value instanceof ITitledObject ? ((ITitledObject) value).getTitle() : value.toString());
    }
}
