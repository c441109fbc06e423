/*
 * Shows, sorts and exposes the result of a calculated field whose evaluator comes from
 * createEvaluator. CalcOptions on the template decide whether the result is numeric or text. A
 * numeric result sits in the real content, with any text in the string content; a text result sits
 * only in the string content. Number-oriented features read the real content: the double value,
 * the number filter, the number JSON options and the aggregation format. createPropertiesExNode
 * loads an FXML editor whose callback writes changed options back through setCalcOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.CalcFieldPropertiesController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import java.text.Format;

import javafx.scene.Node;

import org.apache.commons.lang3.ObjectUtils;
import org.mozilla.javascript.Scriptable;

public class CalcFieldController extends ScriptFieldControllerBase implements IIndexField, IFieldDoubleValue, ICalcValue, IFieldPropertiesEx {
    @Override
    public String getTitle() {
        return "field.type.calc";
    }

    @Override
    public String getCode() {
        return "ft_calc";
    }

    protected String getCalcStringValue(EntryField field) {
        CalcOptions calcOptions = getCalcOptions(field.getTemplate());
        // Numeric results show the formatted number, then a newline and the string content if
        // there is any text. If the real content is null, only the text is shown.
        if (calcOptions.isNumericResult()) {
            StringBuilder str = new StringBuilder();
            Double realValue = field.getContent().getRealContent();
            if (realValue != null) {
                Format format = CalcOptions.createDoubleResultFormat(calcOptions.getResultType(),
                        calcOptions.getRealScale(), field.getTemplate());
                // Date results are scaled by 1000 before formatting, so a stored 60 is formatted
                // as 60000.
                if (calcOptions.isDateResult()) {
                    realValue *= 1000.;
                }
                String realValuesStr = format.format(realValue);
                str.append(realValuesStr);
            }
            if (field.getContent().getStringContent() != null) {
                if (str.length()>0) {
                    str.append("\n");
                }
                str.append(field.getContent().getStringContent());
            }
            return str.toString();
        }
        return field.getContent().getStringContent();
    }

    @Override
    public String getStringValue(EntryField field) {
        return getCalcStringValue(field);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        CalcOptions calcOptions = getCalcOptions(field1.getTemplate());
        // The first field's options decide the mode for both fields. Numeric results compare real
        // content with nulls first; otherwise the text is compared with a collator.
        if (calcOptions.isNumericResult()) {
            return ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        }
        return TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
    }

    protected NumberFieldController.NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate field) {
        // The cast matches getJsonOptionsClass, which returns NumberFieldJsonOptions.
        return (NumberFieldController.NumberFieldJsonOptions)getJsonOptions(field);
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return NumberFieldController.NumberFieldJsonOptions.class;
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate field) {
        CalcOptions calcOptions = getCalcOptions(field);
        return CalcOptions.createDoubleResultFormat(calcOptions.getResultType(),
                calcOptions.getRealScale(), field);
    }

    @Override
    public String getRawStringValue(EntryField entryField) {
        // Numeric results give Double.toString of the real content, so 2.0 gives "2.0". If the
        // real content is null, the string content is returned instead.
        if (isNumericResult(entryField)) {
            Double realValue = getDoubleValue(entryField);
            return realValue != null?realValue.toString():entryField.getContent().getStringContent();
        }
        return entryField.getContent().getStringContent();
    }

    private boolean isNumericResult(EntryField entryField) {
        CalcOptions calcOptions = getCalcOptions(entryField.getTemplate());
        return calcOptions.isNumericResult();
    }

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate template) {
        return new CalcEvaluator(template);
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts receive a Double, which may be null, for numeric results, and the string content
        // otherwise.
        return isNumericResult(field)?getDoubleValue(field):field.getContent().getStringContent();
    }

    @Override
    public String getPropertiesExTitle() {
        return "expression";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate fieldTemplate, ILibraryFieldsGetter fieldsGetter) {
        // The loader is built with a fresh controller. The callback passed to it stores every
        // options change on this template through setCalcOptions.
        FXMLLoaderHelper calcFieldPropertiesLoader = new FXMLLoaderHelper("/views/calc_field_properties.fxml",
                new CalcFieldPropertiesController());

        ((CalcFieldPropertiesController)calcFieldPropertiesLoader.getController())
                .setScriptOptions(fieldTemplate,
                        scripOptions -> setCalcOptions(fieldTemplate, scripOptions),
                    fieldsGetter);

        return calcFieldPropertiesLoader.getLayout();
    }

    @Override
    public boolean isSupportAggregationResultFormat() {
        return true;
    }
}
