/*
 * Edits an entry's view and edit layout settings (layout type, field title position, column count
 * and whether empty fields show). EntryDecoratorsContainerModel copies an EntryDecoratorsContainer
 * into observable properties, init connects the controls to those properties, and toContainer
 * turns them back into a container. When "edit as view" is checked, the edit settings box is
 * hidden and the view decorator is reused for editing. init runs after FXML initialization, and
 * the model must be kept so toContainer can be read afterwards.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.Tile;

import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.ui.EntryDecorator;
import com.ixvara.mementofx.ui.EntryDecoratorsContainer;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;

public class EditEntryDecoratorsController {
    public Tile viewLayoutTypeTile;
    public Spinner<Integer> viewColumnsSpinner;
    public Spinner<Integer> editColumnsSpinner;
    public Tile editLayoutTypeTile;
    public CheckBox displayEmptyFields;
    @FXML
    private ChoiceBox<FieldControllerBase.FieldTitlePosition> viewTitlePosBox;
    @FXML
    private ChoiceBox<String> viewLayoutTypeBox;
    @FXML
    private CheckBox editAsViewCheckBox;
    @FXML
    private VBox editSettingsBox;
    @FXML
    private ChoiceBox<FieldControllerBase.FieldTitlePosition> editTitlePosBox;
    @FXML
    private ChoiceBox<String> editLayoutTypeBox;

    @FXML
    public void initialize() {
        // Hiding alone would leave a gap, so managed is unbound too and the collapsed edit section
        // takes no layout space while it mirrors view mode.
        editSettingsBox.visibleProperty().bind(editAsViewCheckBox.selectedProperty().not());
        editSettingsBox.managedProperty().bind(editAsViewCheckBox.selectedProperty().not());
    }

    /**
     * Fills box with the three layout keys, selects the property's current value and copies later
     * selections into the property. The link is one-way: changing the property afterwards does not
     * move the box.
     */
    private void setupLayoutTypeBox(ChoiceBox<String> box, SimpleStringProperty property) {
        box.getItems().setAll(Arrays.asList(
                "pages",
                "horizontal",
                "vertical"));
        // Each key is shown through a localized string, e.g. "horizontal" is displayed via
        // "entry.layout.pages.display.horizontal".
        box.setConverter(TextUtils.creteStringConverter(s -> CommonStrings.getString("entry.layout.pages.display." + s)));
        box.getSelectionModel().select(property.get());
        box.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> property.set(newValue));
    }

    /**
     * Same pattern as setupLayoutTypeBox for the title position, offering only DEFAULT and ABOVE;
     * the display key uses the lowercased enum name, e.g. ABOVE is shown via
     * "entry.layout.field.label.position.above".
     */
    private void setupTitlePosBox(ChoiceBox<FieldControllerBase.FieldTitlePosition> box, SimpleObjectProperty<FieldControllerBase.FieldTitlePosition> viewTitlePos) {
        box.getItems().setAll(Arrays.asList(
                FieldControllerBase.FieldTitlePosition.DEFAULT,
                FieldControllerBase.FieldTitlePosition.ABOVE));
        box.setConverter(TextUtils.creteStringConverter(s -> CommonStrings.getString("entry.layout.field.label.position." + s.name().toLowerCase())));
        box.getSelectionModel().select(viewTitlePos.get());
        box.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> viewTitlePos.set(newValue));
    }

    /**
     * Observable copy of one EntryDecorator's settings that the dialog controls bind to.
     */
    public record EntryDecoratorModel(SimpleObjectProperty<FieldControllerBase.FieldTitlePosition> viewTitlePos,
                                      SimpleStringProperty viewLayoutType, SimpleObjectProperty<Integer> columns, SimpleBooleanProperty displayEmpty) {
    }

    /**
     * Pairs the view and edit models with the flag saying edit mode reuses the view settings.
     */
    public record EntryDecoratorsContainerModel(EntryDecoratorModel view, EntryDecoratorModel edit, SimpleBooleanProperty editAsView) {
        public static EntryDecoratorsContainerModel create(EntryDecoratorsContainer container) {
            return new EntryDecoratorsContainerModel(
                    new EntryDecoratorModel(
                            new SimpleObjectProperty<>(container.view().titlePosition()),
                            new SimpleStringProperty(container.view().pagesLayoutType()),
                            new SimpleObjectProperty<>(container.view().columns()),
                            new SimpleBooleanProperty(container.view().displayEmpty())),
                    new EntryDecoratorModel(
                            new SimpleObjectProperty<>(container.edit().titlePosition()),
                            new SimpleStringProperty(container.edit().pagesLayoutType()),
                            new SimpleObjectProperty<>(container.edit().columns()),
                            new SimpleBooleanProperty(container.edit().displayEmpty())),
                    // edit mode counts as "same as view" when layout, title position and columns match
                    new SimpleBooleanProperty(container.view().pagesLayoutType().equals(container.edit().pagesLayoutType())
                            && container.view().titlePosition().equals(container.edit().titlePosition())
                            && container.view().columns() == container.edit().columns())
            );
        }

        public EntryDecoratorsContainer toContainer() {
            EntryDecorator viewDecorator = new EntryDecorator(view().viewLayoutType.get(), view().viewTitlePos.get(), view().columns().get(), view().displayEmpty.get());
            // With editAsView set, the same view decorator object serves both modes; otherwise a
            // separate edit decorator is built with displayEmpty always true, so the edit model's
            // displayEmpty value is not used here.
            return new EntryDecoratorsContainer(
                    viewDecorator,
                    editAsView.get() ? viewDecorator : new EntryDecorator(edit().viewLayoutType.get(), edit().viewTitlePos.get(), edit().columns().get(), true)
            );
        }
    }

    public void init(EntryDecoratorsContainerModel settings, boolean havePages) {
        setupLayoutTypeBox(viewLayoutTypeBox, settings.view().viewLayoutType());
        setupLayoutTypeBox(editLayoutTypeBox, settings.edit().viewLayoutType());

        setupTitlePosBox(viewTitlePosBox, settings.view().viewTitlePos());
        setupTitlePosBox(editTitlePosBox, settings.edit().viewTitlePos());

        // A bound property rejects direct writes, so any one-way binding on the model is cleared
        // before the two-way link; the check box then takes the model's current value.
        settings.editAsView().unbind();
        editAsViewCheckBox.selectedProperty().bindBidirectional(settings.editAsView());

        // Layout type choices are shown only when the library has pages; otherwise both tiles are
        // hidden and take no layout space.
        viewLayoutTypeTile.setVisible(havePages);
        viewLayoutTypeTile.setManaged(havePages);

        editLayoutTypeTile.setVisible(havePages);
        editLayoutTypeTile.setManaged(havePages);

        // Same unbind-then-link step for the column counts; the spinners start from the model's
        // values.
        settings.view().columns().unbind();
        settings.edit().columns().unbind();
        viewColumnsSpinner.getValueFactory().valueProperty().bindBidirectional(settings.view().columns());
        editColumnsSpinner.getValueFactory().valueProperty().bindBidirectional(settings.edit().columns());

        settings.view().displayEmpty().unbind();
        // Only the view model's displayEmpty has a control; the edit model's value stays as
        // created.
        displayEmptyFields.selectedProperty().bindBidirectional(settings.view().displayEmpty());
    }
}
