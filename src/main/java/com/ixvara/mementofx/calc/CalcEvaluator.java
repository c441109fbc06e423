/*
 * The constructor reads CalcOptions from the template and registers with the jeval Evaluator a
 * days-between function and five aggregations over referenced values. evaluate then gives the
 * evaluator a fresh CalcVariableResolver for the entry, runs the expression and decides, from the
 * options and the result text, whether the field keeps a number or text. One evaluator serves
 * every entry, and only its resolver changes between calls.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.calc.functions.DaysBetweenFunction;
import com.ixvara.mementofx.calc.functions.RefAggregationFunctionBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.script.IScriptEvaluator;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Evaluates the expression of a calc field over an entry with jeval, e.g. "#{Price} * #{Count}",
 * and stores the result in the field: a number in the real content, or text in the string
 * content. An error is stored as text.
 */
public class CalcEvaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(CalcEvaluator.class.getName());

    private final FieldTemplate calcTemplate;
    private final CalcOptions calcOptions;
    private final Evaluator evaluator = new Evaluator();

    public CalcEvaluator(FieldTemplate calcTemplate) {
        this.calcTemplate = calcTemplate;
        this.calcOptions = CalcOptions.fromTemplate(calcTemplate);
        evaluator.putFunction(new DaysBetweenFunction());
        // Each aggregation gets the referenced values as strings and skips non-numeric ones, e.g.
        // "3", "x", "4.5" give sum "7.5"; with no numbers avg, maximum and minimum give "0.0".
        evaluator.putFunction(new RefAggregationFunctionBase("sum", (values, t) -> format(numbers(values).sum())));
        evaluator.putFunction(new RefAggregationFunctionBase("avg", (values, t) -> format(numbers(values).average().orElse(0))));
        evaluator.putFunction(new RefAggregationFunctionBase("maximum", (values, t) -> format(numbers(values).max().orElse(0))));
        evaluator.putFunction(new RefAggregationFunctionBase("minimum", (values, t) -> format(numbers(values).min().orElse(0))));
        // count counts every non-null value, numeric or not, e.g. "3", "x", null gives "2".
        evaluator.putFunction(new RefAggregationFunctionBase("count", (values, t) -> String.valueOf(values.stream().filter(Objects::nonNull).count())));
    }

    private static DoubleStream numbers(List<String> values) {
        return values.stream().filter(NumberUtils::isCreatable).mapToDouble(Double::parseDouble);
    }

    private static String format(double value) {
        // String.valueOf always writes a decimal part, e.g. 3 becomes "3.0".
        return String.valueOf(value);
    }

    @Override
    public void evaluate(Entry entry) {
        EntryField field = entry.getField(calcTemplate.getNumber());
        // An entry without this field is left untouched.
        if (field == null) {
            return;
        }
        // A blank expression clears both contents, so no old result stays behind.
        if (StringUtils.isBlank(calcOptions.getExpression())) {
            field.getContent().setRealContent(null);
            field.getContent().setStringContent(null);
            return;
        }

        String result;
        try {
            // The resolver is set before each run because the evaluator is shared across entries.
            evaluator.setVariableResolver(new CalcVariableResolver(entry));
            result = evaluator.evaluate(calcOptions.getExpression(), false, true);
        } catch (EvaluationException | RuntimeException e) {
            log.log(Level.FINE, "Can't evaluate " + calcOptions.getExpression(), e);
            field.getContent().setRealContent(null);
            field.getContent().setStringContent(e.getLocalizedMessage());
            return;
        }

        // A number is stored only when the options ask for one and the text parses, e.g. "12.5"
        // goes to the real content; "abc" stays in the string content even when a number was asked
        // for.
        if (calcOptions.isNumericResult() && NumberUtils.isCreatable(result)) {
            field.getContent().setRealContent(Double.parseDouble(result));
            field.getContent().setStringContent(null);
        } else {
            field.getContent().setRealContent(null);
            field.getContent().setStringContent(result);
        }
    }
}
