/*
 * Total of a field's numeric values; unlike min, max and avg it always yields a value, 0.0 when no
 * entry has a number.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

public class SumAggrFunction extends NumberAggrFunctionBase {
    @Override
    public String getCode() {
        return "sum";
    }

    @Override
    protected OptionalDouble aggregate(DoubleStream values) {
        return OptionalDouble.of(values.sum());
    }
}
