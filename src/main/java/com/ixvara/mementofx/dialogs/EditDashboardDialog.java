/*
 * Edits a dashboard's title and column count in a grid form built in code. The result converter
 * calls `dashboard.set` with the field values only when an OK_DONE button closes the dialog. The
 * dashboard is therefore left untouched on cancel, and the result is then null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class EditDashboardDialog extends Dialog<Dashboard> {
    private final GridPane grid;
    private final TextField textField;
    private final ComboBox<Integer> columnsBox;

    public EditDashboardDialog(Dashboard dashboard) {
        DialogPane dialogPane = getDialogPane();

        // The field starts with the current title and is allowed to grow to the full width of the
        // grid column.
        textField = new TextField(dashboard.getTitle());
        textField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(textField, Priority.ALWAYS);
        GridPane.setFillWidth(textField, true);

        // `IntStream.range` excludes its upper bound, so the choices are 2 through 10 columns.
        columnsBox = new ComboBox<>(FXCollections.observableArrayList(IntStream.range(2, 11).boxed().collect(Collectors.toList())));
        columnsBox.setConverter(TextUtils.creteStringConverter(String::valueOf));
        columnsBox.getSelectionModel().select(Integer.valueOf(dashboard.getColumns()));
        GridPane.setHgrow(columnsBox, Priority.ALWAYS);
        GridPane.setFillWidth(columnsBox, true);

        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);

        grid.add(new Label(CommonStrings.getString("dashboard.name")), 0, 0);
        grid.add(textField, 1, 0);
        grid.add(new Label(CommonStrings.getString("dashboard.columns")), 0, 1);
        grid.add(columnsBox, 1, 1);

        getDialogPane().setContent(grid);

        setTitle(CommonStrings.getString("dashboard"));
        // Reuses the style class of JavaFX's text input dialog so the form takes on that look.
        dialogPane.getStyleClass().add("text-input-dialog");
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(buttonType -> {
            // Closing without a button passes a null `buttonType`, which is guarded here. Matching
            // on `ButtonData` rather than the `ButtonType` instance means any OK_DONE button
            // confirms.
            final ButtonBar.ButtonData buttonData = buttonType == null ? null : buttonType.getButtonData();
            return buttonData == ButtonBar.ButtonData.OK_DONE ? dashboard.set(textField.getText(), columnsBox.getSelectionModel().getSelectedItem()) : null;
        });
    }
}
