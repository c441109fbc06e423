package com.ixvara.units;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Measure units a number field can show its values in; stored in field options by name.
 */
public enum NumberUnits {
    MILLIMETER(SI.MILLIMETER),
    CENTIMETER(SI.CENTIMETER),
    METER(SI.METER),
    KILOMETER(SI.KILOMETER),
    INCH(NonSI.INCH),
    FOOT(NonSI.FOOT),
    YARD(NonSI.YARD),
    MILE(NonSI.MILE),
    GRAM(SI.GRAM),
    KILOGRAM(SI.KILOGRAM),
    METRIC_TON(NonSI.METRIC_TON),
    OUNCE(NonSI.OUNCE),
    POUND(NonSI.POUND),
    LITER(NonSI.LITER),
    GALLON_LIQUID_US(NonSI.GALLON_LIQUID_US),
    SQUARE_METER(SI.SQUARE_METRE),
    HECTARE(NonSI.HECTARE),
    CUBIC_METER(SI.CUBIC_METRE),
    SECOND(SI.SECOND),
    MINUTE(NonSI.MINUTE),
    HOUR(NonSI.HOUR),
    DAY(NonSI.DAY),
    CELSIUS(SI.CELSIUS),
    FAHRENHEIT(NonSI.FAHRENHEIT),
    KILOMETERS_PER_HOUR(NonSI.KILOMETERS_PER_HOUR),
    MILES_PER_HOUR(NonSI.MILES_PER_HOUR),
    WATT(SI.WATT),
    VOLT(SI.VOLT),
    AMPERE(SI.AMPERE),
    BYTE(NonSI.BYTE),
    PERCENT(NonSI.PERCENT);

    private final Unit<?> unit;

    NumberUnits(Unit<?> unit) {
        this.unit = unit;
    }

    public Unit<?> getUnit() {
        return unit;
    }

    /**
     * The unit with this name, or null for null or an unknown name.
     */
    public static NumberUnits getSafe(String name) {
        if (name == null)
            return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
