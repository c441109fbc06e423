package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;

/**
 * A field computed by a JavaScript expression over the entry. The result is text unless the
 * options ask for a number.
 */
public class JavaScriptFieldController extends CalcFieldController {
    @Override
    public String getTitle() {
        return "field.type.js";
    }

    @Override
    public String getCode() {
        return "ft_js";
    }

    @Override
    protected CalcOptions createDefaultCalcOptions() {
        return new CalcOptions().setResultType(CalcOptions.RESULT_STRING);
    }

    @Override
    protected String getCalcStringValue(EntryField field) {
        // The evaluator keeps the script's text beside its number: a number is shown once.
        CalcOptions calcOptions = getCalcOptions(field.getTemplate());
        Double realValue = field.getContent().getRealContent();
        if (!calcOptions.isNumericResult() || realValue == null) {
            return field.getContent().getStringContent();
        }
        return CalcOptions.createDoubleResultFormat(calcOptions.getResultType(), calcOptions.getRealScale(),
                field.getTemplate()).format(calcOptions.isDateResult() ? realValue * 1000. : realValue);
    }

    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate template) {
        return new JavaScriptFieldEvaluator(template);
    }
}
