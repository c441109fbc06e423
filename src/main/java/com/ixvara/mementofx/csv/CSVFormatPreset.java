package com.ixvara.mementofx.csv;

import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.csv.CSVFormat;

/**
 * A named CSV format offered in the import/export dialogs. The last preset is the custom one: its
 * format is null, so the delimiter and quote the user typed are used.
 */
public class CSVFormatPreset {
    public static final ObservableList<CSVFormatPreset> list = FXCollections.observableArrayList(
            new CSVFormatPreset("csv.preset.default", CSVFormat.DEFAULT),
            new CSVFormatPreset("csv.preset.excel", CSVFormat.EXCEL.withDelimiter(';')),
            new CSVFormatPreset("csv.preset.tdf", CSVFormat.TDF),
            new CSVFormatPreset("csv.preset.custom", null));

    private final String titleKey;
    private final CSVFormat format;

    public CSVFormatPreset(String titleKey, CSVFormat format) {
        this.titleKey = titleKey;
        this.format = format;
    }

    public CSVFormat getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return CommonStrings.getString(titleKey);
    }
}
