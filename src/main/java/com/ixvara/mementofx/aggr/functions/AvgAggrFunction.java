/*
 * Arithmetic mean of a field's numeric values; with no values the optional is empty, and the base
 * returns null.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

public class AvgAggrFunction extends NumberAggrFunctionBase {
    @Override
    public String getCode() {
        return "avg";
    }

    @Override
    protected OptionalDouble aggregate(DoubleStream values) {
        return values.average();
    }
}
