package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

/**
 * Tags: words typed comma separated, stored as "a, b, c" and shown as separate labels.
 */
public class TagsFieldController extends StringFieldController implements IMultipleValuesFieldType {
    @Override
    public String getTitle() {
        return "field.type.tags";
    }

    @Override
    public String getCode() {
        return "ft_tags";
    }

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        String value = getStringValue(field);
        return StringUtils.isBlank(value) ? new java.util.ArrayList<>() : Arrays.stream(value.split(","))
                .map(String::trim).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        FlowPane pane = new FlowPane(5, 5);
        getStringValues(field).forEach(tag -> {
            Label label = new Label(tag);
            label.getStyleClass().add("tag");
            pane.getChildren().add(label);
        });
        return pane;
    }
}
