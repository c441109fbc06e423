/*
 * Converts between NumberUnits constants and display text for JavaFX controls. toString builds the
 * label from the enum name and the unit's formatted symbol, and fromString reverses it by trying
 * every constant's label.
 */
package com.ixvara.mementofx.units;

import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.util.Arrays;

import javafx.util.StringConverter;

import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a unit as its name and symbol, e.g. "Kilogram (kg)"; any other value (no unit) as "none".
 */
public class UnitMeasureStringConverter extends StringConverter<Object> {
    @Override
    public String toString(Object object) {
        if (!(object instanceof NumberUnits)) {
            return CommonStrings.getString("none");
        }
        NumberUnits unit = (NumberUnits) object;
        // The name is lower-cased, underscores become spaces and the first letter is capitalized,
        // so a name A_B gives "A b".
        return StringUtils.capitalize(unit.name().toLowerCase().replace('_', ' '))
                + " (" + UnitFormat.getInstance().format(unit.getUnit()) + ")";
    }

    @Override
    public Object fromString(String string) {
        // Text that matches no unit's label, "none" included, returns Boolean.FALSE rather than
        // null.
        return Arrays.stream(NumberUnits.values()).filter(u -> toString(u).equals(string)).findFirst()
                .map(u -> (Object) u).orElse(Boolean.FALSE);
    }
}
