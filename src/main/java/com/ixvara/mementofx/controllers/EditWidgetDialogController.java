/*
 * Loads a widget's title, title visibility and type-specific options into the form, and writes
 * them back on save. init must run before save, because save uses the options builder that init
 * gets from the widget's type.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Widget form: title, whether the title is shown, and the options of the widget's type.
 */
public class EditWidgetDialogController {
    public TextField title;
    public CheckBox displayName;
    public VBox optionsPane;

    private IWidgetOptionsBuilder optionsBuilder;

    public void init(Widget widget) {
        title.setText(widget.getTitle());
        displayName.setSelected(widget.isDisplayName());
        optionsBuilder = widget.getType().builder().getOptionsBuilder();
        optionsPane.getChildren().setAll(optionsBuilder.createOptionsView(widget));
    }

    public void save(Widget widget) {
        widget.setTitle(title.getText());
        widget.setDisplayName(displayName.isSelected());
        // The type-specific options are saved by the same builder that created their view.
        optionsBuilder.save(widget);
    }
}
