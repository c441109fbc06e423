/*
 * Lets the user choose the application theme, a font family and a font size, and returns them as a
 * theme settings object on OK or null otherwise. All three controls start from the theme settings
 * stored in the user configuration. The font list begins with a "Default" entry followed by every
 * font family the platform reports, and the size is limited by a spinner.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import org.apache.commons.lang3.StringUtils;

public class SelectThemeDialog extends Dialog<MementoThemeSettings> {

    public SelectThemeDialog() {
        var currentTheme = MementoApp.app.getUserConfigHelper().getTheme();
        var themeChoiceBox = new ChoiceBox<MementoTheme>();
        themeChoiceBox.getItems().setAll(MementoTheme.values());
        // The choice box lists every MementoTheme constant, so the stored theme is always among
        // the items.
        themeChoiceBox.getSelectionModel().select(currentTheme.getTheme());
        // Labels come from "theme." plus the lower-cased constant name.
        themeChoiceBox.setConverter(TextUtils.creteStringConverter((mementoTheme) -> CommonStrings.getString("theme." + mementoTheme.name().toLowerCase())));
        themeChoiceBox.setPrefWidth(310);

        ComboBox<String> fontFamily = new ComboBox<>();
        fontFamily.setPrefWidth(200);
        fontFamily.getItems().add("Default");
        fontFamily.getItems().addAll(FXCollections.observableArrayList(Font.getFamilies()));
        fontFamily.getSelectionModel().select(StringUtils.defaultIfEmpty(currentTheme.getFontFamily(), "Default"));

        // Sizes run from 8 to 28 in steps of 1, starting at the stored size.
        Spinner<Integer> fontSize = new Spinner<>(8, 28, currentTheme.getFontSize());
        fontSize.setPrefWidth(100);

        // create a grid to layout the UI components of the dialog
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        grid.addRow(0, new Label(CommonStrings.getString("theme")), themeChoiceBox);
        grid.addRow(1, new Label(CommonStrings.getString("field.property.font")), new HBox(10, fontFamily, fontSize));
        getDialogPane().setContent(grid);

        setTitle(CommonStrings.getString("theme"));

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        MementoApp.app.initTheme(this);
        UIUtils.setDialogIcon(this, "/images/ui/ic_launcher.png");

        // Only an OK-type button builds the result, from the three controls' values at that
        // moment; Cancel or closing without a button gives null.
        setResultConverter(bt -> {
            var buttonData = bt == null ? null : bt.getButtonData();
            return buttonData == ButtonBar.ButtonData.OK_DONE
                    ? new MementoThemeSettings(themeChoiceBox.getSelectionModel().getSelectedItem(),
                            fontFamily.getSelectionModel().getSelectedItem(),
                            fontSize.getValue())
                    : null;
        });
    }
}
