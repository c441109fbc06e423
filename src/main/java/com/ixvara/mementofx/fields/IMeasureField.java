package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.units.NumberUnits;

/**
 * A field type whose values carry a unit of measure.
 */
public interface IMeasureField {
    NumberUnits getNumberUnit(FieldTemplate template);
}
