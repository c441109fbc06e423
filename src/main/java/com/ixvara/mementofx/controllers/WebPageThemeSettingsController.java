/*
 * Connects a page's theme-settings model to the JavaFX controls that edit it. `init` does all the
 * wiring, so every control field and both image property controllers must be set before it runs.
 * The background mode choice decides which one of the color, gradient or image panels is shown.
 * Colors, gradient and URLs sync with the model through bidirectional bindings. The logo, primary
 * and surface choices push each new selection into the model through listeners. Both color combo
 * boxes draw a round swatch from a name-to-color table.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class WebPageThemeSettingsController {

    public ChoiceBox<String>              backgroundChoiceBox;
    public HBox                           backgroundColor;
    public ColorPicker                    backgroundColorPicker;
    public HBox                           backgroundImage;
    public HBox                           backgroundGradient;
    public ColorPicker                    backgroundGradientPickerStart;
    public ColorPicker                    backgroundGradientPickerEnd;
    public Spinner<Integer>               backgroundGradientDirection;
    public ChoiceBox<String>              logoChoiceBox;
    public ComboBox<String>               primaryColorChoiceBox;
    public ComboBox<String>               surfaceColorChoiceBox;
    public HBox                           logoImage;

    private WebPagesController.WebPageThemeSettingsModel   model;

    public WebPageImagePropertyController backgroundImageController;
    public WebPageImagePropertyController logoImageController;

    /**
     * Primary color keys in display order. "default" has no entry in the colors map, so it is
     * shown as text with no swatch.
     */
    private static final List<String> primaryColors = Arrays.asList(
            "default", "emerald", "green", "lime", "red", "orange", "amber", "yellow", "teal",
            "cyan", "sky", "blue", "indigo", "violet", "purple", "fuchsia", "pink", "rose"
    );

    /**
     * Surface color keys. Several names are shared with the primary list and resolve to the same
     * swatch color.
     */
    private static final List<String> surfaceColors = Arrays.asList(
            "default", "slate", "gray", "zinc", "neutral", "stone",
            "cyan", "blue", "indigo", "violet", "orange"
    );

    /**
     * RGB swatch color for each color key. Any key that is absent from this map, such as
     * "default", gets a cell without a circle.
     */
    private static final Map<String, Color> colors = Map.ofEntries(
            Map.entry("slate", Color.rgb(100, 116, 139)),
            Map.entry("gray", Color.rgb(107, 114, 128)),
            Map.entry("zinc", Color.rgb(113, 113, 122)),
            Map.entry("neutral", Color.rgb(115, 115, 115)),
            Map.entry("stone", Color.rgb(120, 113, 108)),
            Map.entry("emerald", Color.rgb(16, 185, 129)),
            Map.entry("green", Color.rgb(34, 197, 94)),
            Map.entry("lime", Color.rgb(132, 204, 22)),
            Map.entry("red", Color.rgb(239, 68, 68)),
            Map.entry("orange", Color.rgb(249, 115, 22)),
            Map.entry("amber", Color.rgb(245, 158, 11)),
            Map.entry("yellow", Color.rgb(234, 179, 8)),
            Map.entry("teal", Color.rgb(20, 184, 166)),
            Map.entry("cyan", Color.rgb(6, 182, 212)),
            Map.entry("sky", Color.rgb(56, 189, 248)),
            Map.entry("blue", Color.rgb(59, 130, 246)),
            Map.entry("indigo", Color.rgb(99, 102, 241)),
            Map.entry("violet", Color.rgb(139, 92, 246)),
            Map.entry("purple", Color.rgb(168, 85, 247)),
            Map.entry("fuchsia", Color.rgb(217, 70, 239)),
            Map.entry("pink", Color.rgb(236, 72, 153)),
            Map.entry("rose", Color.rgb(244, 63, 94))
    );


    /**
     * Uses the full set of logo types: none, library and image.
     */
    public void init(WebPagesController.WebPageThemeSettingsModel model) {
        init(model, Arrays.asList("none", "library", "image"));
    }

    /**
     * `logoTypes` becomes the logo choice box's item list, so a caller can offer a subset of the
     * three types.
     */
    public void init(WebPagesController.WebPageThemeSettingsModel model, List<String> logoTypes) {
        this.model = model;

        //background
        UIUtils.setupChoiceBox(backgroundChoiceBox, "web.page.theme.background.",
                FXCollections.observableArrayList("default", "color", "gradient", "image"),
                model.background());

        // The color panel is visible only while "color" is selected. Binding `managed` to
        // `visible` makes hidden panels give up their layout space instead of leaving a gap.
        backgroundColor.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("color"));
        backgroundColor.managedProperty().bind(backgroundColor.visibleProperty());

        backgroundGradient.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("gradient"));
        backgroundGradient.managedProperty().bind(backgroundGradient.visibleProperty());


        // The background image editor works on the model's background URL property.
        backgroundImageController.init(CommonStrings.getString("web.page.theme.background.image.label"), model.backgroundURL(), -1);
        initBackgroundImageSelector(model);

        // `bindBidirectional` first copies the model's value into the picker, so the stored color
        // is shown before any user edit.
        backgroundColorPicker.valueProperty().bindBidirectional(model.backgroundColor());

        backgroundGradientPickerStart.valueProperty().bindBidirectional(model.backgroundGradientStart());
        backgroundGradientPickerEnd.valueProperty().bindBidirectional(model.backgroundGradientEnd());
        // This needs the spinner's value factory to exist already; without one,
        // `getValueFactory()` returns null and this call fails.
        backgroundGradientDirection.getValueFactory().valueProperty().bindBidirectional(model.backgroundGradientDirection());
        //end background

        //logo
        logoChoiceBox.setItems(FXCollections.observableArrayList(logoTypes));
        // Maps the three known logo keys to localized labels; any other value is shown as its raw
        // text. The "image" label reuses the background image string.
        logoChoiceBox.setConverter(TextUtils.creteStringConverter(s -> {
            if ("none".equals(s))
                return CommonStrings.getString("none");
            if ("library".equals(s))
                return CommonStrings.getString("web.page.logo.library");
            if ("image".equals(s))
                return CommonStrings.getString("web.page.theme.background.image");
            return s;
        }));

        // A null or empty icon selects "none". For example, an icon of "" shows "none", and an
        // icon of "library" shows "library".
        logoChoiceBox.getSelectionModel().select(StringUtils.isEmpty(model.icon().get())?"none":model.icon().get());

        // The listener is added after the initial selection, so an empty icon stays empty until
        // the user changes the choice. After that, picking "none" stores the literal "none".
        logoChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> model.icon().set(newValue));

        // The logo image editor is shown only while "image" is selected.
        logoImage.visibleProperty().bind(logoChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("image"));
        logoImage.managedProperty().bind(logoImage.visibleProperty());

        logoImageController.init(CommonStrings.getString("web.page.theme.logo.image.label"), model.iconURL(),128);

        //end logo

        //primary
        primaryColorChoiceBox.setItems(FXCollections.observableArrayList(primaryColors));

        // The model value is selected before the listener exists, so loading the page does not
        // write the value back.
        primaryColorChoiceBox.getSelectionModel().select(model.primaryColor().get());
        primaryColorChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> model.primaryColor().set(newValue));

        // Capitalizes the stored key for display, so "emerald" appears as "Emerald".
        primaryColorChoiceBox.setConverter(TextUtils.creteStringConverter(StringUtils::capitalize));
        primaryColorChoiceBox.setCellFactory(createColorItemCellFactory());
        // The factory ignores its argument, so calling it with null is enough. The button cell is
        // a separate instance, which lets the closed combo box also show the swatch.
        primaryColorChoiceBox.setButtonCell(createColorItemCellFactory().call(null));
        //end primary

        //surface
        surfaceColorChoiceBox.setItems(FXCollections.observableArrayList(surfaceColors));

        surfaceColorChoiceBox.getSelectionModel().select(model.surfaceColor().get());
        surfaceColorChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> model.surfaceColor().set(newValue));

        surfaceColorChoiceBox.setConverter(TextUtils.creteStringConverter(StringUtils::capitalize));
        surfaceColorChoiceBox.setCellFactory(createColorItemCellFactory());
        surfaceColorChoiceBox.setButtonCell(createColorItemCellFactory().call(null));
        //end surface
    }

    /**
     * Builds cells that show a capitalized color name and, when the name is in the colors map, a
     * circle of radius 8. Each cell owns its own circle because a JavaFX node can have only one
     * parent.
     */
    @NotNull
    private Callback<ListView<String>, ListCell<String>> createColorItemCellFactory() {
        return param -> new ListCell<>() {
            private final Circle circle = new Circle(8);

            @Override
            protected void updateItem(String item, boolean empty) {
                // The superclass update must run first so the cell's item and empty state are
                // current.
                super.updateItem(item, empty);

                // Cells are reused. Empty ones must clear both text and graphic, or they would
                // keep showing a previous item.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    // For example, "red" gets a red circle, while "default" finds no color and
                    // shows only the text "Default".
                    Color color = colors.get(item);
                    if (color != null) {
                        circle.setFill(color);
                        setGraphic(circle);
                    } else {
                        setGraphic(null);
                    }
                    setText(StringUtils.capitalize(item));
                }
            }
        };
    }


    /**
     * The image panel follows the same rule as the color and gradient panels: visible and laid out
     * only while "image" is selected.
     */
    private void initBackgroundImageSelector(WebPagesController.WebPageThemeSettingsModel model) {
        backgroundImage.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("image"));
        backgroundImage.managedProperty().bind(backgroundImage.visibleProperty());
    }



}
