/*
 * Edits one script argument, a `FieldTemplate`. `init` shows its title and builds its property
 * panels, and `getArgument` writes the edited title back into that same object and returns it.
 * `getFields` returns an empty list, so the property editors see no other fields to refer to.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class EditScriptArgumentDialogController extends VBox implements ILibraryFieldsGetter {
    public TextField title;
    public Accordion propertiesAccordion;
    public Label titleLabel;
    private FieldTemplate argument;

    public void init(FieldTemplate argument) {
        this.argument = argument;
        title.setText(argument.getTitle());
        FieldPropertiesBuilder.setupAccordion(argument, propertiesAccordion, this);
    }

    /**
     * Changes the argument passed to `init` rather than a copy; calling it again reapplies the
     * current text.
     */
    public FieldTemplate getArgument() {
        argument.setTitle(title.getText());
        return argument;
    }

    @Override
    public List<FieldTemplate> getFields() {
        return Collections.emptyList();
    }
}
