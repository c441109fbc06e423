package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.NumberFieldController;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Options of a calculated field, kept as JSON in the template's string content: the expression,
 * the script libraries it loads, and how a numeric result is shown. Date and time results are
 * seconds since the epoch, durations are seconds.
 */
public class CalcOptions {
    public static final int RESULT_NUMBER = 0;
    public static final int RESULT_DATE = 1;
    public static final int RESULT_DATE_TIME = 2;
    public static final int RESULT_TIME = 3;
    public static final int RESULT_DURATION = 4;
    public static final int RESULT_STRING = 5;

    private String expression;
    private List<String> libs = new ArrayList<>();
    private int resultType = RESULT_NUMBER;
    private int realScale = 2;

    public static CalcOptions fromTemplate(FieldTemplate template) {
        String json = template.getContent().getStringContent();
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
        return resultType == RESULT_DATE || resultType == RESULT_DATE_TIME || resultType == RESULT_TIME;
    }

    /**
     * The format of a numeric result. Dates and times format milliseconds, durations seconds.
     */
    public static Format createDoubleResultFormat(int resultType, int realScale, FieldTemplate template) {
        switch (resultType) {
            case RESULT_DATE:
                return DateFormat.getDateInstance();
            case RESULT_DATE_TIME:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            case RESULT_TIME:
                return DateFormat.getTimeInstance(DateFormat.SHORT);
            case RESULT_DURATION:
                return new DurationFormat();
        }
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(realScale);
        FieldControllerBase.FieldJsonOptionBase options = template != null ? template.getController().getJsonOptions(template) : null;
        format.setGroupingUsed(options instanceof NumberFieldController.NumberFieldJsonOptions
                && ((NumberFieldController.NumberFieldJsonOptions) options).groupSeparator);
        return format;
    }

    /**
     * Seconds as h:mm:ss, e.g. 3725 gives "1:02:05".
     */
    static class DurationFormat extends Format {
        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            long seconds = Math.round(((Number) obj).doubleValue());
            if (seconds < 0) {
                toAppendTo.append('-');
                seconds = -seconds;
            }
            return toAppendTo.append(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }
}
