package com.ixvara.mementofx.aggr.functions;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.resources.CommonStrings;

import java.util.List;

/**
 * The number of entries whose field is not empty (the aggregation item's filter is applied first).
 */
public class CountAggrFunction implements IAggrFunction<Integer> {
    @Override
    public String getCode() {
        return "count";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("aggr.function.count");
    }

    @Override
    public Integer aggregate(List<EntryField> fields) {
        return (int) fields.stream().filter(f -> !f.isEmptyValue()).count();
    }
}
