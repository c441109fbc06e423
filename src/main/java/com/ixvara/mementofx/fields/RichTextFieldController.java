/*
 * Rich text field type. Values are HTML strings in the entry's string content, shown in a
 * WebViewFitContent and edited in a JavaFX HTMLEditor whose HTML is saved back unchanged. The
 * field cannot be sorted or grouped, offers only the NOT_USAGE role, and its editor binds no
 * validator.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.controls.WebViewFitContent;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;
import javafx.scene.web.HTMLEditor;

import org.controlsfx.control.PropertySheet;

public class RichTextFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.rich";
    }

    @Override
    public String getCode() {
        return "ft_rich_text";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        return new WebViewFitContent(getStringValue(field));
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        HTMLEditor htmlEditor = new HTMLEditor();
        htmlEditor.setHtmlText(getStringValue(field));
        // Fixed height of 250px. The width comes from the field's edit width setting.
        htmlEditor.setPrefHeight(250);
        setEditWidth(field, htmlEditor);

        // Keep the editor toolbars from growing wider than the parent pane
        Platform.runLater(()->{
            htmlEditor.lookupAll("ToolBar").forEach(node -> ((ToolBar)node).maxWidthProperty().bind(parent.widthProperty().subtract(13)));
        });

        return htmlEditor;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        HTMLEditor htmlEditor = (HTMLEditor) node;
        field.getContent().setStringContent(htmlEditor.getHtmlText());
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Returns false without binding the property, unlike the controllers that bind a check and
        // return true.
        return false;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .add("defaultValue", String.class, template.getContent().getStringContent(),
                        s -> template.getContent().setStringContent(s))
                .addRequired(template).build();
    }
}
