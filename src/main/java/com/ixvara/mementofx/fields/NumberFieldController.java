/*
 * Base for numeric field types. Subclasses supply the text input control, read the stored Number
 * and write a Number into the control, and this class builds display, editing, sorting and
 * validation around those three. Display text goes through a DecimalFormat that uses a space as
 * the grouping separator. When the template's JSON options name a unit, the value is formatted as
 * a measure with that unit. The edit view is an HBox whose input carries the id "text_input";
 * validation and value setting find it again through lookup, so subclass controls must keep that
 * id.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.INumericTextField;
import com.ixvara.units.NumberUnits;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.mozilla.javascript.Scriptable;

public abstract class NumberFieldController extends FieldControllerBase
        implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField, IMeasureField
{
    @Override
    public NumberUnits getNumberUnit(FieldTemplate template)
    {
        NumberFieldJsonOptions options = getNumberJsonOptions(template);
        // A unit applies only when the options hold a non-empty unit name, which
        // NumberUnits.getSafe resolves. Otherwise the result is null and plain number formatting
        // is used.
        return options.isHaveUnit()? NumberUnits.getSafe(options.unit): null;
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass()
    {
        return NumberFieldJsonOptions.class;
    }

    protected NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate template)
    {
        return (NumberFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent)
    {
        Label label = new Label(getStringValue(field));
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field)
    {
        return FieldTitlePosition.LEFT_CENTER;
    }

    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options)
    {
        // incDelta defaults to 1, so the step buttons appear unless a template sets it to 0.
        return options.incDelta != 0;
    }

    protected abstract TextInputControl createTextInputControl(EntryField field);

    @Override
    public Node createCardEdit(EntryField field, Pane parent)
    {
        HBox hBox = new HBox(2);
        NumberFieldJsonOptions options = getNumberJsonOptions(field.getTemplate());

        TextInputControl textField = createTextInputControl(field);
        textField.setPromptText(field.getTemplate().getHint());
        // getTextInputControl finds the input again by this id, because the edit node handed back
        // is the HBox, not the input.
        textField.setId("text_input");

        hBox.getChildren().add(textField);
        HBox.setHgrow(textField, Priority.ALWAYS);

        // Buttons are added only when the control implements INumericTextField, because their
        // actions call its inc method. A plain control gets no buttons even with a nonzero delta.
        if ((textField instanceof INumericTextField) && isShowIncDecButtons(options))
        {
            Button incButton = new Button();
            incButton.setGraphic(new ImageView("/images/toolbar/plus2-16.png"));
            incButton.setOnAction(event -> ((INumericTextField)textField).inc(options.incDelta));
            hBox.getChildren().add(incButton);

            Button decButton = new Button();
            decButton.setGraphic(new ImageView("/images/toolbar/minus-16.png"));
            // Decrement reuses inc with the delta negated; for example, a delta of 2.5 calls
            // inc(-2.5).
            decButton.setOnAction(event -> ((INumericTextField)textField).inc(-options.incDelta));
            hBox.getChildren().add(decButton);
        }
        setEditWidth(field, hBox);
        return hBox;
    }

    @Override
    public String getRawStringValue(EntryField field)
    {
        Number number = getNumberValue(field);
        // The raw value uses Number.toString with no grouping or unit, for example "1234.5".
        return number != null? number.toString(): null;
    }

    @Override
    public Double getDoubleValue(EntryField field)
    {
        Number number = getNumberValue(field);
        return number != null? number.doubleValue(): null;
    }

    protected abstract Number getNumberValue(EntryField field);

    @Override
    public String getStringValue(EntryField field)
    {
        Number number = getNumberValue(field);
        NumberUnits unit = getNumberUnit(field.getTemplate());

        if (number != null)
        {
            // A new formatter is built on each call from the template's current options.
            DecimalFormat formatter = getDecimalFormatter(field.getTemplate());
            if (unit == null)
                return formatter.format(number);
            else
                return formatMeasure(formatter, number, unit);
        }
        // Returns null, not "", when there is no number.
        return null;
    }

    @Override
    public boolean isEmptyValue(EntryField field)
    {
        return getNumberValue(field) == null;
    }

    protected DecimalFormat getDecimalFormatter(FieldTemplate template)
    {
        NumberFieldJsonOptions options = getNumberJsonOptions(template);
        // Starts from the default-locale NumberFormat and casts it to DecimalFormat. It then swaps
        // the grouping separator for a space: with grouping enabled and '.' as the decimal
        // separator, 1234567.5 formats as "1 234 567.5".
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setGroupingUsed(options.groupSeparator);
        return formatter;
    }

    protected String formatMeasure(DecimalFormat formatter, Number number, NumberUnits unit)
    {
        // Combines the number formatter with UnitFormat for the unit symbol, so the number and the
        // unit are formatted by their own formatters.
        return MeasureFormat
                .getInstance(formatter, UnitFormat.getInstance())
                .format(Measure.valueOf(number.doubleValue(), unit.getUnit()));
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template)
    {
        return getDecimalFormatter(template);
    }

    @Override
    public int compare(EntryField field1, EntryField field2)
    {
        // ObjectUtils.compare places null before any value. The raw Comparable cast expects both
        // sides to have the same Number type, which a single subclass's getNumberValue supplies.
        return ObjectUtils.compare((Comparable)getNumberValue(field1), (Comparable)getNumberValue(field2));
    }

    @Override
    public IFieldFilter getFilter()
    {
        return new NumberFieldFilter();
    }

    protected TextInputControl getTextInputControl(Node node)
    {
        return (TextInputControl)node.lookup("#text_input");
    }

    @Override
    public boolean bindEditValidator(Node node, final BooleanProperty property)
    {
        TextInputControl inputControl = getTextInputControl(node);
        // Valid whenever the text is non-empty; the content is not checked here for being a
        // number.
        property.bind(inputControl.textProperty().isNotEmpty());
        return true;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope)
    {
        // Scripts get a Double, or null when there is no value.
        return getDoubleValue(field);
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value)
    {
        // The base handling runs first. After it, only Number and String values change the input,
        // and any other type leaves it as the base left it.
        super.setCardEditValue(field, node, value);
        if (value instanceof Number)
        {
            setNumberToInputControl(getTextInputControl(node), (Number)value);
        }
        else if (value instanceof String)
        {
            // Takes the first numeric run in the string, with an optional minus and only '.' as
            // the decimal mark. For example, "Price: -12.50 USD" yields -12.5, "12,5" yields 12,
            // and "abc" finds nothing and clears the text.
            Pattern p = Pattern.compile("[-]?[0-9]*\\.?[0-9]+");
            Matcher m = p.matcher((CharSequence) value);

            if (m.find())
            {
                System.out.println(m.group());
                setNumberToInputControl(getTextInputControl(node), NumberUtils.toDouble(m.group()));
            }
            else
            {
                getTextInputControl(node).setText(null);
            }
        }
    }

    protected abstract void setNumberToInputControl(TextInputControl textInputControl, Number value);

    public static class NumberFieldJsonOptions extends FieldJsonOptionBase
    {
        public boolean showCalc;
        public boolean groupSeparator;
        public String unit;
        public boolean displayConvertUnitButton;
        /**
         * Defaults to 1, so the step buttons are on by default.
         */
        public double incDelta = 1;

        public NumberFieldJsonOptions setShowCalc(boolean showCalc)
        {
            this.showCalc = showCalc;
            return this;
        }

        public NumberFieldJsonOptions setGroupSeparator(boolean groupSeparator)
        {
            this.groupSeparator = groupSeparator;
            return this;
        }

        public NumberFieldJsonOptions setIncDelta(double incDelta)
        {
            this.incDelta = incDelta;
            return this;
        }

        public NumberFieldJsonOptions setUnit(NumberUnits unit)
        {
            // Stores the unit as its enum name, which getNumberUnit resolves later. Passing null
            // clears the unit.
            this.unit = unit != null? unit.name(): null;
            return this;
        }

        public boolean isHaveUnit()
        {
            return !CommonUtils.isEmpty(unit);
        }
    }
}
