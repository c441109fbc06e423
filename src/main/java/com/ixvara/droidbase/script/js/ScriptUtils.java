package com.ixvara.droidbase.script.js;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Conversions of values that scripts hand to the program.
 */
public class ScriptUtils {

    /**
     * A JavaScript Date or a wrapped java.util.Date; null for anything else.
     */
    public static Date toDate(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
            return (Date) Context.jsToJava(value, Date.class);
        }
        return null;
    }

    /**
     * A JavaScript array or a Java list; null for anything else.
     */
    public static List toList(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        return value instanceof List ? (List) value : null;
    }

    public static List<String> toStringList(List list) {
        List<String> result = new ArrayList<>();
        for (Object o : list) {
            result.add(Context.toString(o));
        }
        return result;
    }
}
