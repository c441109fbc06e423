/*
 * Gives a calculated field its settings, either parsed from the template's string content by
 * fromTemplate or built through the chained setters. The int result type picks what the two
 * predicates answer and which Format createDoubleResultFormat returns, and realScale sets that
 * format's fraction digits.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.NumberFieldController;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Options of a calculated field, kept as JSON in the template's string content: the expression,
 * the script libraries it loads, and how a numeric result is shown. Date and time results are
 * seconds since the epoch.
 */
public class CalcOptions {
    /**
     * Result types are plain ints stored in the JSON. isNumericResult counts every code except
     * RESULT_STRING as numeric, date and time included.
     */
    public static final int RESULT_NUMBER = 0;
    public static final int RESULT_INTEGER = 1;
    public static final int RESULT_CURRENCY = 2;
    public static final int RESULT_DATE = 3;
    public static final int RESULT_TIME = 4;
    public static final int RESULT_STRING = 5;

    private String expression;
    private List<String> libs = new ArrayList<>();
    private int resultType = RESULT_NUMBER;
    /**
     * Two fraction digits apply to new options and, when the JSON has no realScale, to parsed ones
     * too.
     */
    private int realScale = 2;

    public static CalcOptions fromTemplate(FieldTemplate template) {
        String json = template.getContent().getStringContent();
        // Null or empty content gives the defaults: a number result, scale 2 and no expression.
        // Otherwise Gson fills only the keys present, and the others keep their initial values
        // because the class has a no-argument constructor.
        return StringUtils.isEmpty(json) ? new CalcOptions() : ModelUtils.gson.fromJson(json, CalcOptions.class);
    }

    public String getExpression() {
        return expression;
    }

    public CalcOptions setExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public List<String> getLibs() {
        // libs is null after setLibs(null) or a JSON null, and callers then get a new empty list.
        // Anything added to that list is not kept in the options.
        return libs != null ? libs : new ArrayList<>();
    }

    public CalcOptions setLibs(List<String> libs) {
        this.libs = libs;
        return this;
    }

    public int getResultType() {
        return resultType;
    }

    public CalcOptions setResultType(int resultType) {
        this.resultType = resultType;
        return this;
    }

    public int getRealScale() {
        return realScale;
    }

    public CalcOptions setRealScale(int realScale) {
        this.realScale = realScale;
        return this;
    }

    public boolean isNumericResult() {
        return resultType != RESULT_STRING;
    }

    public boolean isDateResult() {
        return resultType == RESULT_DATE || resultType == RESULT_TIME;
    }

    /**
     * The format of a numeric result; date and time formats take milliseconds.
     */
    public static Format createDoubleResultFormat(int resultType, int realScale, FieldTemplate template) {
        // Date and time ignore realScale. Currency fixes exactly realScale fraction digits, so
        // with scale 2 the value 3 shows two decimals.
        switch (resultType) {
            case RESULT_DATE:
                return DateFormat.getDateInstance();
            case RESULT_TIME:
                return DateFormat.getTimeInstance(DateFormat.SHORT);
            case RESULT_CURRENCY:
                NumberFormat currency = NumberFormat.getCurrencyInstance();
                currency.setMinimumFractionDigits(realScale);
                currency.setMaximumFractionDigits(realScale);
                return currency;
        }
        // Plain numbers show up to realScale fraction digits with trailing zeros dropped: with
        // scale 2, 3.456 gives 3.46 and 3.0 gives 3. RESULT_INTEGER allows no fraction digits, so
        // 3.6 shows as 4.
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(resultType == RESULT_INTEGER ? 0 : realScale);
        // Grouping is on only when a template is given and its controller's options are
        // number-field options with groupSeparator set. A null template, or any other controller,
        // gives no grouping.
        FieldControllerBase.FieldJsonOptionBase options = template != null ? template.getController().getJsonOptions(template) : null;
        format.setGroupingUsed(options instanceof NumberFieldController.NumberFieldJsonOptions
                && ((NumberFieldController.NumberFieldJsonOptions) options).groupSeparator);
        return format;
    }
}
