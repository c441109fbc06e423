/*
 * Decimal number field type layered on the number field base. Values live in the entry's real
 * content and are edited in a DoubleTextField. One static NumberFormat formats the edit box and
 * the template's default value, while the base's display formatter is adjusted for rounding. The
 * properties sheet writes display options into the template's JSON options through
 * saveJsonOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.RealFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.mementofx.units.UnitMeasurePropertyItem;
import com.ixvara.mementofx.utils.NumberUtils;
import com.ixvara.units.NumberUnits;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.controlsfx.control.PropertySheet;

public class RealFieldController extends NumberFieldController {
    /**
     * Shared by every instance and every edit control. It uses the default locale's grouping and
     * decimal symbols.
     */
    static public java.text.NumberFormat format = java.text.NumberFormat.getInstance();

    static {
        // Raises the usual three-digit fraction limit, so 0.1234567 is not shown or edited as
        // 0.123.
        format.setMaximumFractionDigits(100);
    }

    @Override
    public String getTitle() {
        return "field.type.real";
    }

    @Override
    public String getCode() {
        return "ft_real";
    }

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate template) {
        DecimalFormat formatter = super.getDecimalFormatter(template);
        // Replaces the base's fraction limit with 20 digits and rounds half up beyond it, instead
        // of the default half-even.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMaximumFractionDigits(20);

        return formatter;
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        return new DoubleTextField(getNumberValue(field), format);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        DoubleTextField textNumberField = (DoubleTextField) getTextInputControl(node);
        field.getContent().setRealContent(textNumberField.getDoubleValue());
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries copy the template's default, which may be null.
        content.setRealContent(template.getContent().getRealContent());

        return content;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new RealFieldParser();
    }

    @Override
    public boolean isSupportAggregationResultFormat() {
        return true;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Snapshot used only for the initial values shown in the sheet.
        NumberFieldJsonOptions drawOption = getNumberJsonOptions(template);

        return new FieldPropertiesBuilder()
                .addHint(template)
                .add("defaultValue", String.class, template.getContent().getRealContent() != null ? format.format(template.getContent().getRealContent()) : null,
                        s -> template.getContent().setRealContent(NumberUtils.parseDoubleSafe(s)))
                .addRequired(template)
                .add("thousandsSeparator", Boolean.class, drawOption.groupSeparator,
                        s -> saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator((boolean)s)))
                .add("calc", Boolean.class, drawOption.showCalc,
                        s -> saveJsonOptions(template, getNumberJsonOptions(template).setShowCalc((boolean)s)))
                .add("up_down_value", Double.class, drawOption.incDelta,
                        s -> saveJsonOptions(template, getNumberJsonOptions(template).setIncDelta((double)s)))
                .add(new UnitMeasurePropertyItem(drawOption.isHaveUnit() ? NumberUnits.getSafe(drawOption.unit) : null,
                        o -> saveJsonOptions(template, getNumberJsonOptions(template)
                                .setUnit(o instanceof NumberUnits ? (NumberUnits)o : null))))
                .build();
    }

    @Override
    protected void setNumberToInputControl(TextInputControl textInputControl, Number number) {
        ((DoubleTextField)textInputControl).setNumberValue(number);
    }
}
