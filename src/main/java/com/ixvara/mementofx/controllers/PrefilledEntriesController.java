package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldContent;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The prefilled entries of a library.
 */
public class PrefilledEntriesController {

    /**
     * A prefilled entry being edited: its name and its field contents keyed by template UUID.
     */
    public static class PrefillEntryModel {
        private final StringProperty name = new SimpleStringProperty();
        private final Map<String, FieldContent> content = new HashMap<>();

        public StringProperty nameProperty() {
            return name;
        }

        public Map<String, FieldContent> getContent() {
            return content;
        }
    }
}
