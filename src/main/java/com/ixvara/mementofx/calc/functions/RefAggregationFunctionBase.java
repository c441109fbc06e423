/*
 * Implements a named JEval function that resolves reference arguments into value lists through the
 * evaluator's CalcVariableResolver and hands them to a pluggable aggregate. A single argument is
 * aggregated directly. With several arguments, the lists are combined position by position with a
 * pair operation, and the combined list is then aggregated. The pair operation is picked by an
 * optional trailing @mul, @add, @sub or @div token.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class RefAggregationFunctionBase implements Function
{
    /**
     * Used when the last argument is not one of the registered operation keys.
     */
    final static private String DEFAULT_PAIR_OPERATION = "@mul";
    /**
     * Shared by all instances and filled once at class load. Keys are matched against the last
     * argument after trimming and removing single quotes.
     */
    private static Map<String, IAggregationPairOperation> pairOperations = new HashMap<>();
    static {
        pairOperations.put("@mul", new MulAggregationPairOperation());
        pairOperations.put("@add", new AddAggregationPairOperation());
        pairOperations.put("@sub", new SubAggregationPairOperation());
        pairOperations.put("@div", new DivAggregationPairOperation());
    }

    private String name;
    /**
     * Turns the final list of value strings, together with a field template, into the function's
     * result string.
     */
    private CalcVariableResolver.IRefAggregationFunction function;

    public RefAggregationFunctionBase(String name, CalcVariableResolver.IRefAggregationFunction function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException
    {
        // The evaluator must have been given a CalcVariableResolver, or this cast throws
        // ClassCastException.
        CalcVariableResolver variableResolver = (CalcVariableResolver) evaluator.getVariableResolver();
        ArrayList arrayArgs = FunctionHelper.getStrings(arguments, ',');

        // With no arguments the result is "0" and nothing is resolved.
        if (arrayArgs.size() == 0)
            return new FunctionResult("0", 0);
        // A single reference is aggregated as resolved, with no pair operation and no dot or
        // question-mark check.
        if (arrayArgs.size() == 1)
        {
            List<String> array = new ArrayList<>();
            FieldTemplate template = variableResolver.resolveVariableArray(FunctionHelper.trimAndRemoveQuoteChars((String) arrayArgs.get(0), '\''), array);
            return new FunctionResult(function.aggregate(array, template), 0);
        }

        List<Pair<FieldTemplate, List<String>>> pairs = new ArrayList<>();
        int length = createArgumentsPairs(variableResolver, arrayArgs, pairs);
        List<String> finalArray = aggregatePairs(pairs, length, getPairOperation(arrayArgs));

        // The template of the first resolved reference stands for the whole combined list. This
        // relies on at least one argument having been turned into a pair.
        return new FunctionResult(function.aggregate(finalArray, pairs.get(0).getKey()), 0);
    }

    private IAggregationPairOperation getPairOperation(ArrayList arrayArgs) throws FunctionException {
        if (arrayArgs.size() > 0)
        {
            String lastArgKey = FunctionHelper.trimAndRemoveQuoteChars((String) arrayArgs.get(arrayArgs.size() - 1), '\'');
            if (pairOperations.containsKey(lastArgKey))
                return pairOperations.get(lastArgKey);
        }
        return pairOperations.get(DEFAULT_PAIR_OPERATION);
    }

    protected int createArgumentsPairs(CalcVariableResolver variableResolver,
                                              ArrayList arrayArgs,
                                              List<Pair<FieldTemplate, List<String>>> pairs) throws FunctionException
    {
        int length = 0;
        for (Object arg : arrayArgs)
        {
            String strArg = FunctionHelper.trimAndRemoveQuoteChars((String) arg, '\'');
            // Only arguments containing a dot or a question mark are treated as references. This
            // is what keeps a trailing operator token like @add out of the pairs.
            if (!strArg.contains(".") && !strArg.contains("?"))
                continue;

            List<String> array = new ArrayList<>();
            FieldTemplate template = variableResolver.resolveVariableArray(strArg, array);
            pairs.add(new Pair<>(template, array));
            // The longest resolved list sets how many positions are combined later, so shorter
            // lists simply run out early.
            if (length < array.size())
                length = array.size();
        }
        return length;
    }

    protected List<String> aggregatePairs(List<Pair<FieldTemplate, List<String>>> pairs,
                                                 int length,
                                                 IAggregationPairOperation operation)
    {
        List<String> finalArray = new ArrayList<>();
        for (int i = 0; i < length; i++)
        {
            // NaN marks that no value has been folded in yet; each operation seeds the accumulator
            // with the first value it sees.
            MutableDouble pairsDouble = new MutableDouble(Double.NaN);
            for (Pair<FieldTemplate, List<String>> pair : pairs)
            {
                if (pair.getValue().size() > i)
                {
                    double dv = NumberUtils.toDouble(pair.getValue().get(i), Double.NaN);
                    if (!Double.isNaN(dv)) {
                        operation.pairOperation(pairsDouble, dv);
                    }
                }
            }
            // A position where no list had a number is dropped entirely, so later positions move
            // up and the result can be shorter than length.
            if (!pairsDouble.isNaN()) {
                finalArray.add(pairsDouble.toString());
            }
        }
        return finalArray;
    }

    /**
     * Multiplication and addition put the new value on the left. Since they are commutative, order
     * does not matter for them.
     */
    private static class MulAggregationPairOperation implements IAggregationPairOperation{
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN())
                pairsDouble.setValue(dv);
            else
                pairsDouble.setValue(dv * pairsDouble.doubleValue());
        }
    }

    private static class AddAggregationPairOperation implements IAggregationPairOperation{
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN())
                pairsDouble.setValue(dv);
            else
                pairsDouble.setValue(dv + pairsDouble.doubleValue());
        }
    }

    private static class SubAggregationPairOperation implements IAggregationPairOperation{
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN())
                pairsDouble.setValue(dv);
            else
                pairsDouble.setValue(pairsDouble.doubleValue() - dv);
        }
    }

    private static class DivAggregationPairOperation implements IAggregationPairOperation{
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN())
                pairsDouble.setValue(dv);
            else
                pairsDouble.setValue(pairsDouble.doubleValue() / dv);
        }
    }

    /**
     * Implementations update the accumulator in place. A NaN accumulator means no value has been
     * seen yet.
     */
    interface IAggregationPairOperation {
        void pairOperation(MutableDouble pairsDouble, double dv);
    }
}
