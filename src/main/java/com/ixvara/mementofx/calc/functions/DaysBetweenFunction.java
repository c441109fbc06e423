/*
 * Implements a JEval function named datediff that takes two numeric timestamps in seconds, turns
 * them into dates and returns the whole number of days from the first to the second as the result
 * string.
 */
package com.ixvara.mementofx.calc.functions;

import java.util.ArrayList;
import java.util.Date;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

public class DaysBetweenFunction implements Function
{
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException
    {
        ArrayList<Double> argumentValues = FunctionHelper.getDoubles(arguments, ',');
        // Exactly two comma-separated numbers are accepted; any other count fails the evaluation.
        if (argumentValues.size() != 2)
            throw new FunctionException("Two date arguments are required.");

        // Arguments are read as seconds since the epoch and scaled to the milliseconds Date
        // expects; longValue drops any fraction first, so 1.9 becomes 1000 ms.
        long day1 = argumentValues.get(0).longValue() * 1000;
        long day2 = argumentValues.get(1).longValue() * 1000;

        return new FunctionResult(String.valueOf(getDayBetween(new Date(day1), new Date(day2))), 0);
    }

    @Override
    public String getName() {
        return "datediff";
    }

    public static int getDayBetween(Date startDate, Date endDate){
        long end = endDate.getTime();
        long start = startDate.getTime();
        // Divides the millisecond gap by 86,400,000 and truncates toward zero: a 36-hour gap gives
        // 1, and an end 36 hours before the start gives -1.
        return (int) ((end - start)/(1000 * 60 * 60 * 24));
    }
}
