/*
 * Subclasses supply a code and a reduction over a DoubleStream; the base builds that stream from
 * the entry fields and turns the reduction into a boxed result or null.
 */
package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

/**
 * Base of the aggregations over the numeric values of a field; empty values are skipped.
 */
public abstract class NumberAggrFunctionBase implements IAggrFunction<Double> {
    @Override
    public String getTitle() {
        // The title key is built from the code, e.g. code "avg" reads "aggr.function.avg".
        return CommonStrings.getString("aggr.function." + getCode());
    }

    @Override
    public Double aggregate(List<EntryField> fields) {
        // Fields whose controller can't give a double are dropped, and so are null values, so an
        // all-empty list reaches the reduction as an empty stream.
        OptionalDouble result = aggregate(fields.stream()
                .filter(f -> f.getTemplate().getController() instanceof IFieldDoubleValue)
                .map(f -> ((IFieldDoubleValue) f.getTemplate().getController()).getDoubleValue(f))
                .filter(Objects::nonNull).mapToDouble(Double::doubleValue));
        return result.isPresent() ? result.getAsDouble() : null;
    }

    protected abstract OptionalDouble aggregate(DoubleStream values);
}
