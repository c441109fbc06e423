/*
 * Builds a two-tab dialog for editing how entry cards are laid out in view mode and in edit mode,
 * each with a field-label position and a page layout type. The constructor seeds the view tab and
 * the edit tab from the given settings, falling back to DEFAULT and "pages" for missing values. A
 * checkbox on the edit tab hides the edit controls and makes edit mode reuse the view choices. On
 * OK the result converter assembles a new settings record from the live control values; any other
 * way of closing yields null.
 */
package com.ixvara.mementofx.dialogs;

import atlantafx.base.controls.Tile;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntryLayoutBuilder.EntryLayoutViewProfile;
import com.ixvara.mementofx.ui.EntryLayoutBuilder.EntryLayoutViewSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class EntryCardViewSettingsDialog extends Dialog<EntryLayoutBuilder.EntryLayoutViewSettings> {

    public EntryCardViewSettingsDialog(EntryLayoutViewSettings settings) {
        MementoApp.app.initTheme(this);
        UIUtils.setDialogIcon(this, "/images/ui/ic_launcher.png");

        var titlePositionChoiceBox = createTitlePositionChoiceBox();
        // Requires non-null settings and a non-null view profile; a null title position shows as
        // DEFAULT.
        titlePositionChoiceBox.getSelectionModel().select(Objects.requireNonNullElse(settings.view().titlePosition(), FieldControllerBase.FieldTitlePosition.DEFAULT));

        var layoutTypeChoiceBox = createLayoutTypeChoiceBox();
        layoutTypeChoiceBox.getSelectionModel().select(Objects.requireNonNullElse(settings.view().layoutType(), "pages"));

        final var editAsView = new CheckBox(CommonStrings.getString("entry.layout.appearance.edit.as.view"));
        // Compares the raw stored values, not the displayed fallbacks, so a view layout of null
        // and an edit layout of "pages" leave the box unchecked even though both tabs would show
        // "pages".
        editAsView.setSelected(Objects.equals(settings.view().layoutType(), settings.edit().layoutType()) && Objects.equals(settings.view().titlePosition(), settings.edit().titlePosition()));

        var titlePositionChoiceBoxEdit = createTitlePositionChoiceBox();
        titlePositionChoiceBoxEdit.getSelectionModel().select(Objects.requireNonNullElse(settings.edit().titlePosition(), FieldControllerBase.FieldTitlePosition.DEFAULT));

        var layoutTypeChoiceBoxEdit = createLayoutTypeChoiceBox();
        layoutTypeChoiceBoxEdit.getSelectionModel().select(Objects.requireNonNullElse(settings.edit().layoutType(), "pages"));

        var labelPosition = new Tile(CommonStrings.getString("entry.layout.field.label.position"), null);
        labelPosition.getStyleClass().add("compact-tile");
        labelPosition.setAction(titlePositionChoiceBox);

        var labelLayoutType = new Tile(CommonStrings.getString("entry.layout.pages.display"), null);
        labelLayoutType.getStyleClass().add("compact-tile");
        labelLayoutType.setAction(layoutTypeChoiceBox);

        // Only the first tile gets a top margin, spacing the content away from the tab header; the
        // second follows at the VBox spacing of 5.
        var viewModeTab = new Tab(CommonStrings.getString("entry.layout.appearance.view"), new VBox(5, labelPosition, labelLayoutType));
        VBox.setMargin(labelPosition, new Insets(10,0,0,0));
        viewModeTab.setClosable(false);

        var labelPositionEdit = new Tile(CommonStrings.getString("entry.layout.field.label.position"), null);
        labelPositionEdit.getStyleClass().add("compact-tile");
        labelPositionEdit.setAction(titlePositionChoiceBoxEdit);

        var labelLayoutTypeEdit = new Tile(CommonStrings.getString("entry.layout.pages.display"), null);
        labelLayoutTypeEdit.getStyleClass().add("compact-tile");
        labelLayoutTypeEdit.setAction(layoutTypeChoiceBoxEdit);

        var editModeSettings = new VBox(5, labelPositionEdit, labelLayoutTypeEdit);
        // Binding both visible and managed to the negated checkbox means the edit controls
        // disappear and give up their space while edit mode mirrors view mode, and return when it
        // is unchecked.
        editModeSettings.visibleProperty().bind(editAsView.selectedProperty().not());
        editModeSettings.managedProperty().bind(editAsView.selectedProperty().not());

        // The edit tab always shows the checkbox; only the box below it toggles.
        var editModeTab = new Tab(CommonStrings.getString("entry.layout.appearance.edit"), new VBox(5, editAsView, editModeSettings));
        VBox.setMargin(editAsView, new Insets(10,0,0,0));
        editModeTab.setClosable(false);

        var tabPane = new TabPane(viewModeTab, editModeTab);
        tabPane.setMinHeight(200);

        getDialogPane().setContent(tabPane);
        setTitle(CommonStrings.getString("entry.layout.appearance"));

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // A null button type (closing without a button) and Cancel both produce null, so callers
        // treat null as "no change".
        setResultConverter(buttonType -> {
            //on OK
            var buttonData = buttonType == null ? null : buttonType.getButtonData();
            return buttonData == ButtonBar.ButtonData.OK_DONE
                    ? new EntryLayoutViewSettings(
                            new EntryLayoutViewProfile(layoutTypeChoiceBox.getValue(), titlePositionChoiceBox.getValue()),
                            new EntryLayoutViewProfile(editAsView.isSelected() ? layoutTypeChoiceBox.getValue() : layoutTypeChoiceBoxEdit.getValue(),
                                    editAsView.isSelected() ? titlePositionChoiceBox.getValue() : titlePositionChoiceBoxEdit.getValue())
                    )
                    : null;
        });
    }

    @NotNull
    private ChoiceBox<String> createLayoutTypeChoiceBox() {
        var layoutTypeChoiceBox = new ChoiceBox<String>();
        layoutTypeChoiceBox.getItems().setAll(Arrays.asList(
                "pages",
                "horizontal",
                "vertical"
        ));
        // Items stay raw strings; only the label is looked up, e.g. "horizontal" is shown via the
        // key "entry.layout.pages.display.horizontal", and the raw string is what ends up in the
        // result.
        layoutTypeChoiceBox.setConverter(TextUtils.creteStringConverter((s) -> CommonStrings.getString("entry.layout.pages.display." + s)));
        layoutTypeChoiceBox.setPrefWidth(310);
        return layoutTypeChoiceBox;
    }

    @NotNull
    private ChoiceBox<FieldControllerBase.FieldTitlePosition> createTitlePositionChoiceBox() {
        var titlePositionChoiceBox = new ChoiceBox<FieldControllerBase.FieldTitlePosition>();
        // Offers just two positions, DEFAULT and ABOVE.
        titlePositionChoiceBox.getItems().setAll(Arrays.asList(
                FieldControllerBase.FieldTitlePosition.DEFAULT,
                FieldControllerBase.FieldTitlePosition.ABOVE)
        );
        // The label key comes from the lower-cased enum name, so DEFAULT reads from
        // "entry.layout.field.label.position.default".
        titlePositionChoiceBox.setConverter(TextUtils.creteStringConverter(s -> CommonStrings.getString("entry.layout.field.label.position." + s.name().toLowerCase())));
        titlePositionChoiceBox.setPrefWidth(310);
        return titlePositionChoiceBox;
    }
}
