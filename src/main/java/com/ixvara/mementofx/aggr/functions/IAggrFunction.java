package com.ixvara.mementofx.aggr.functions;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

/**
 * An aggregation over the values of one field in a list of entries. The result is null when
 * there is nothing to aggregate.
 */
public interface IAggrFunction<T extends Number> extends ITitledObject {
    String getCode();

    T aggregate(List<EntryField> fields);
}
