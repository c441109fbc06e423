/*
 * Single-line string field shown as a fixed mask in card view, where a click toggles between the
 * mask and the real value. It is edited in a PasswordField, and default-value options are turned
 * off.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.Pane;

public class PasswordFieldController extends StringFieldAdvController
{
    private static final String PASS_HIDE_STRING = "*******";

    @Override
    public String getTitle()
    {
        return "field.type.pass";
    }

    @Override
    public String getCode()
    {
        return "ft_psw";
    }

    @Override
    protected boolean isHaveDefaultValueOptions()
    {
        return false;
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template)
    {
        return true;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent)
    {
        PasswordField passField = new PasswordField();
        passField.setText(getStringValue(field));
        setEditWidth(field, passField);
        passField.setPromptText(field.getTemplate().getHint());
        return passField;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent)
    {
        Label label = (Label)super.createCardView(field, parent);
        // The mask has a fixed length, so it does not reveal the length of the value.
        label.setText(PASS_HIDE_STRING);
        // The click toggles by comparing the label text with the mask. If the stored value is
        // itself the mask string, every click shows the same text.
        label.setOnMouseClicked(event -> label.setText(PASS_HIDE_STRING.equals(label.getText())? getStringValue(field): PASS_HIDE_STRING));
        return label;
    }
}
