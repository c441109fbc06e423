package com.ixvara.mementofx.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

/**
 * Table cell whose value is a list of checked items, edited through a CheckComboBox.
 */
public class CheckComboBoxTableCell<S, T> extends TableCell<S, ObservableList<T>>
{
    private final ObservableList<T> items;
    private CheckComboBox<T> choiceBox;
    private StringConverter<T> converter;

    /**
     * Creates a table cell that edits its value with a CheckComboBox.
     * @param converter A {@link StringConverter} to converter the object of type T into human readable
     *                  content to be shown on screen.
     * @param items The items to show in the CheckComboBox when it is showing.
     */
    public CheckComboBoxTableCell(StringConverter<T> converter, ObservableList<T> items) {
        this.items = items;
        this.converter = converter;
    }


    @Override
    public void startEdit() {
        if (isEditable() && getTableView().isEditable() && getTableColumn().isEditable())
        {
            // The combo box is created on the first edit and reused by later edits.
            if (choiceBox == null) {
                choiceBox = new CheckComboBox<T>(items);
                choiceBox.setMaxWidth(Double.MAX_VALUE);

                choiceBox.getCheckModel().getCheckedItems().addListener((ListChangeListener) c ->
                {
                    // Programmatic checks also fire this listener. The checks in startEdit come
                    // before super.startEdit, so isEditing is still false and they do not commit.
                    if (isEditing()) {
                        commitEdit(c.getList());
                    }
                });

                if (converter != null) {
                    choiceBox.setConverter(converter);
                }
            }

            // getItem must be non-null here. After a commit it is the combo's own list of checked
            // items, so it is copied before the checks are cleared.
            List<T> checked = new ArrayList<>(getItem());
            choiceBox.getCheckModel().clearChecks();
            checked.forEach(i -> choiceBox.getCheckModel().check(i));

            super.startEdit();
            setText(null);
            setGraphic(choiceBox);
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItemText());
        setGraphic(null);
    }

    private String getItemText() {
        // Needs a non-null converter even though startEdit accepts null. Items A and B show as "A,
        // B".
        return getItem().stream().map(t -> converter.toString(t)).collect(Collectors.joining(", ")) ;
    }

    @Override
    public void updateItem(ObservableList<T> item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {

                if (choiceBox != null) {
                    // Clearing first unchecks items that are no longer in the new value before the
                    // current ones are checked again.
                    choiceBox.getCheckModel().clearChecks();
                    getItem().forEach(i -> choiceBox.getCheckModel().check(i));
                }
                setText(null);
                setGraphic(choiceBox);
            } else {
                setText(getItemText());
                setGraphic(null);
            }
        }
    }

    /**
     * Returns the items to be shown in the CheckComboBox when it is showing.
     */
    public ObservableList<T> getItems() {
        return items;
    }
}
