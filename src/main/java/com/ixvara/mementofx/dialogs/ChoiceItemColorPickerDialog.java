package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Picks the color of a choice item and whether it colors the item's text instead of its
 * background. Starts from the item's current values; the result, on OK, is (color, useForText).
 */
public class ChoiceItemColorPickerDialog extends Dialog<Pair<Color, Boolean>> {

    public ChoiceItemColorPickerDialog(ChoiceFieldControllerBase.ChoiceItem item) {
        setTitle(CommonStrings.getString("field.choice.color"));
        setHeaderText(item.title);

        ColorPicker colorPicker = new ColorPicker(item.color != null ? ColorUtils.colorFromInt(item.color) : Color.WHITE);
        CheckBox useColorForText = new CheckBox(CommonStrings.getString("field.choice.color.text"));
        useColorForText.setSelected(item.useColorForText);
        getDialogPane().setContent(new VBox(10, colorPicker, useColorForText));

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? new Pair<>(colorPicker.getValue(), useColorForText.isSelected()) : null);
    }
}
