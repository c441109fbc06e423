/*
 * Chooses which widgets of a library appear on a dashboard. Selecting a library in the combo box
 * reloads that library's widgets in sorted order and splits them: those not on the dashboard go to
 * the source side, those already on it to the target side. The menu button creates a new widget of
 * a chosen type through `EditWidgetDialog` and adds it to the target side. OK returns the target
 * list.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.WidgetType;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ListSelectionView;

public class AddDashboardWidgetDialog extends DialogFXMLBase<List<Widget>, AddDashboardWidgetDialog.AddDashboardWidgetDialogController> {

    public AddDashboardWidgetDialog(Dashboard dashboard) {
        super("/views/add_dashboard_widget_dialog.fxml");

        setTitle(CommonStrings.getString("dashboards.widgets.add"));
        UIUtils.setDialogIcon(this, "/images/toolbar/dashboard-16.png");

        getController().libraries.setConverter(new TitledObjectStringConverter<>());
        getController().libraries.setItems(FXCollections.observableArrayList(Database.DB.listEnabledLibraries()));
        // Each library change replaces both sides, so widgets moved to the target side for a
        // previously selected library are not part of the result.
        getController().libraries.getSelectionModel().selectedItemProperty().addListener((observable, oldLibrary, newLibrary) -> {
            // `sorted()` relies on the natural ordering of `Widget`.
            List<Widget> widgets = Database.DB.widgets(newLibrary.getUuid())
                    .values().stream().sorted().collect(Collectors.toList());

            getController().listSelectionView.getSourceItems().setAll(widgets.stream().filter(w -> !dashboard.isContains(w)).collect(Collectors.toList()));
            getController().listSelectionView.getTargetItems().setAll(widgets.stream().filter(w -> dashboard.isContains(w)).collect(Collectors.toList()));
        });

        getController().listSelectionView.setCellFactory(listView -> new ListCell<Widget>(){
            @Override
            protected void updateItem(Widget widget, boolean empty) {
                super.updateItem(widget, empty);
                // Cells are reused, so empty cells get blank text instead of keeping a previous
                // widget's title.
                if (widget != null) {
                    setText(widget.getTitle());
                } else {
                    setText("");
                }
            }
        });

        // Creating is allowed only when a library is selected and its `isOwner` returns true; the
        // binding is recomputed whenever the selection changes.
        getController().createWidgetButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                getController().libraries.getSelectionModel().getSelectedItem() == null ||
                        !getController().libraries.getSelectionModel().getSelectedItem().isOwner(),
                getController().libraries.getSelectionModel().selectedItemProperty()));

        //create menu for widget type selection
        WidgetType.list().stream().map(t -> UIUtils.createMenuItem(t.getTitle(), null, event -> onCreateWidget(t)))
                .forEach(m -> getController().createWidgetButton.getItems().add(m));

        // Selecting only after the listener is registered makes the listener fill both lists at
        // startup. With no enabled libraries, the lists stay empty and the create button stays
        // disabled.
        if(getController().libraries.getItems().size() > 0)
            getController().libraries.getSelectionModel().select(0);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(buttonType -> (buttonType == ButtonType.OK ? getSelectedWidgets() : null));
    }

    private void onCreateWidget(WidgetType t) {
        LocalLibrary library = getController().libraries.getSelectionModel().getSelectedItem();
        Widget widget = new Widget();
        widget.setType(t);
        widget.setLibraryUUID(library.getUuid());
        // The new widget goes after the library's current last one. For example, existing orders
        // 1, 4 and 2 give 5, and a library with no widgets gives 1.
        widget.setOrder(Database.DB.widgets(library.getUuid()).values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
        (new EditWidgetDialog(widget)).showAndWait().ifPresent(result -> getController().listSelectionView.getTargetItems().add(widget));
    }

    private List<Widget> getSelectedWidgets() {
        // Returns the live target list of the selection view, not a copy.
        return getController().listSelectionView.getTargetItems();
    }

    /**
     * The fields are filled by FXML injection through matching `fx:id` names, so renaming a field
     * requires the same change in the view file.
     */
    public static class AddDashboardWidgetDialogController extends VBox {
        @FXML
        ListSelectionView<Widget> listSelectionView;

        @FXML
        MenuButton createWidgetButton;

        @FXML
        ComboBox<LocalLibrary> libraries;
    }
}
