/*
 * Parses a number in the default locale's format and returns null when the text does not start
 * with a number.
 */
package com.ixvara.mementofx.utils;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {

    public static Double parseDoubleSafe(String text){
        try {
            return NumberFormat.getNumberInstance().parse(text).doubleValue();
        } catch (ParseException e) {
            return null;
        }
    }
}
