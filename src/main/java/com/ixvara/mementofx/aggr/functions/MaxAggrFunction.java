/*
 * Largest numeric value of a field; an empty stream gives an empty optional, which the base turns
 * into null.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

public class MaxAggrFunction extends NumberAggrFunctionBase {
    @Override
    public String getCode() {
        return "max";
    }

    @Override
    protected OptionalDouble aggregate(DoubleStream values) {
        return values.max();
    }
}
