package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

import javafx.util.StringConverter;

/**
 * Shows an ITitledObject by its title; null shows as an empty string. fromString is not supported.
 */
public class TitledObjectStringConverter<T extends ITitledObject> extends StringConverter<T> {
    @Override
    public String toString(T object) {
        return object == null ? "" : object.getTitle();
    }

    @Override
    public T fromString(String string) {
        throw new UnsupportedOperationException();
    }
}
