/*
 * Single-choice property for a field's unit, whose choices are Boolean.FALSE followed by every
 * NumberUnits value.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.units.NumberUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class UnitMeasurePropertyItem extends SingleChoiceFieldPropertyItem {


    public UnitMeasurePropertyItem(NumberUnits defaultUnit, Consumer propertyValueChangedHandler) {
        // A null default becomes Boolean.FALSE, the first choice, so having no unit is still a
        // value in the list.
        super(   "unit", NumberUnits.class, defaultUnit != null ? defaultUnit : Boolean.FALSE,
                propertyValueChangedHandler, UnitMeasurePropertyItem.createAllowValues(), new UnitMeasureStringConverter());
    }

    private static List createAllowValues(){
        List units = new ArrayList();
        units.add(Boolean.FALSE);
        units.addAll(Arrays.asList(NumberUnits.values()));
        return units;
    }


}
