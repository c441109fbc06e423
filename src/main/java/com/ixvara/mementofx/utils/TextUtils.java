package com.ixvara.mementofx.utils;

import com.ixvara.resources.CommonStrings;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.util.StringConverter;

public class TextUtils {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /**
     * A one-way converter for choice boxes and combo boxes: fromString is not supported.
     */
    public static <T> StringConverter<T> creteStringConverter(Function<T, String> toString) {
        return new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return object == null ? "" : toString.apply(object);
            }

            @Override
            public T fromString(String string) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Locale-aware order; null sorts first.
     */
    public static int compareWithCollator(String s1, String s2) {
        if (s1 == null || s2 == null)
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        return Collator.getInstance().compare(s1, s2);
    }

    /**
     * The count in words by the string's choice pattern, e.g. "entries.count" with 2 gives "2 entries".
     */
    public static String plural(String key, long count) {
        return MessageFormat.format(CommonStrings.getString(key), count);
    }

    /**
     * base, or base with the first free number ("Form 2", "Form 3", ...) when the name is taken.
     */
    public static String generateUniqueName(String base, Set<String> names) {
        String name = base;
        for (int i = 2; names.contains(name); i++)
            name = base + " " + i;
        return name;
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
