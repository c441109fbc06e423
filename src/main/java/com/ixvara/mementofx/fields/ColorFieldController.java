package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A colour, kept as an ARGB int in the int content; it can colour the entry.
 */
public class ColorFieldController extends FieldControllerBase implements IColoredField, IImportedField {
    @Override
    public String getTitle() {
        return "field.type.color";
    }

    @Override
    public String getCode() {
        return "ft_color";
    }

    @Override
    public Integer getColor(EntryField field) {
        return field.getContent().getIntContent();
    }

    @Override
    public String getStringValue(EntryField field) {
        Integer color = getColor(field);
        return color != null ? ColorUtils.getHexString(ColorUtils.colorFromInt(color)) : null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return getColor(field) == null;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        content.setIntContent(template.getContent().getIntContent());
        return content;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Integer color = getColor(field);
        Rectangle rectangle = new Rectangle(24, 16, color != null ? ColorUtils.colorFromInt(color) : Color.TRANSPARENT);
        rectangle.setStroke(Color.GRAY);
        return rectangle;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Integer color = getColor(field);
        return new ColorPicker(color != null ? ColorUtils.colorFromInt(color) : Color.WHITE);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        field.getContent().setIntContent(ColorUtils.colorToInt(((ColorPicker) node).getValue()));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        if (value != null) {
            ((ColorPicker) node).setValue(Color.web(value.toString()));
        }
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return ObjectUtils.compare(getColor(field1), getColor(field2));
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public IFieldParser getFieldParser() {
        return (field, value, options) -> {
            try {
                field.getContent().setIntContent(StringUtils.isBlank(value) ? null : ColorUtils.colorToInt(Color.web(value.trim())));
            } catch (IllegalArgumentException e) {
                throw new IFieldParser.FieldParseException("Can't parse color: " + value, e);
            }
        };
    }
}
