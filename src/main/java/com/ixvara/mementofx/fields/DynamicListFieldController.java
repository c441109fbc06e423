package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

/**
 * A text picked from the values the field already has in the library's entries, or typed anew,
 * which then joins the list.
 */
public class DynamicListFieldController extends StringFieldController {
    @Override
    public String getTitle() {
        return "field.type.dynamic_list";
    }

    @Override
    public String getCode() {
        return "ft_dynamic_list";
    }

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(
                ModelUtils.getEntryFieldStream(field.getTemplate()).map(this::getStringValue)
                        .filter(StringUtils::isNotBlank).distinct().sorted(TextUtils::compareWithCollator)
                        .collect(Collectors.toList())));
        comboBox.setEditable(true);
        comboBox.getEditor().setText(getStringValue(field));
        comboBox.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, comboBox);
        return comboBox;
    }

    @Override
    public void saveCardEdit(Node view, EntryField field) {
        super.saveCardEdit(((ComboBox<?>) view).getEditor(), field);
    }

    @Override
    public void setCardEditValue(EntryField field, Node view, Object value) {
        ((ComboBox<?>) view).getEditor().setText(Objects.toString(value, ""));
    }

    @Override
    public boolean bindEditValidator(Node view, BooleanProperty validator) {
        return super.bindEditValidator(((ComboBox<?>) view).getEditor(), validator);
    }
}
