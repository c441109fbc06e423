package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Turns entries into the data table and options of a Google chart page.
 */
public abstract class GoogleChartRendererBase {

    /**
     * The HTML page in the resources that draws the chart.
     */
    protected abstract String getChartTemplateFileName();

    public abstract ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category,
                                                   ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete);

    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable data) {
        final Map<String, Object> options = new HashMap<>();
        if (chartOptions._title != null)
            options.put("title", chartOptions._title);
        options.put("legend", Map.of("position", chartOptions._showLegend ? "right" : "none"));
        return options;
    }

    protected ChartDataTable.ChartDataType getDataTypeByField(ChartOptionsBuilderBase.ChartField field) {
        Object controller = field.getTemplate().getController();
        if (controller instanceof ChartDataTable.IGoogleChartDataTypeOwner owner)
            return owner.getChartDataType();
        return controller instanceof IFieldDoubleValue ? ChartDataTable.ChartDataType.number : ChartDataTable.ChartDataType.string;
    }

    /**
     * Groups by the text of the category field, in order of that text. Entries without a value
     * form the group "".
     */
    protected Map<String, List<Entry>> groupItemByCategoryString(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category) {
        final FieldTemplate template = category._field.getTemplate();
        return items.stream().collect(Collectors.groupingBy(e -> {
            EntryField field = e.getField(template.getUuid());
            String value = field != null && !field.isEmptyValue() ? field.getStringValue() : null;
            return value != null ? value : "";
        }, TreeMap::new, Collectors.toList()));
    }

    /**
     * Groups by the value of the category field: a number for number fields, else the text.
     * Entries without a value are left out.
     */
    protected Map<? extends Object, List<Entry>> groupItemByCategoryRaw(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category) {
        final FieldTemplate template = category._field.getTemplate();
        if (!(template.getController() instanceof IFieldDoubleValue number))
            return groupItemByCategoryString(items, category);

        final Map<Double, List<Entry>> groups = new TreeMap<>(Comparator.naturalOrder());
        for (Entry e : items) {
            EntryField field = e.getField(template.getUuid());
            Double value = field != null ? number.getDoubleValue(field) : null;
            if (value != null)
                groups.computeIfAbsent(value, v -> new ArrayList<>()).add(e);
        }
        return new LinkedHashMap<>(groups);
    }
}
