/*
 * Builds scatter data in which the category and value fields are both read as doubles per entry,
 * so each entry becomes one point rather than part of an aggregated group. With a series field,
 * every point gets its own row that sets the x cell and its own series cell and leaves the other
 * series cells null, so the chart plots each series separately. Entries missing either number are
 * skipped.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class GoogleScatterChartRenderer extends GoogleNColumnChartRenderer {

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_scatter.html";
    }

    @Override
    public ChartDataTable createChartData(final List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category, ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, final boolean discrete) {
        final ChartDataTable data = new ChartDataTable();

        //header
        data.addCol(category._field.getTitle(), ChartDataTable.ChartDataType.number);
        data.setCustomUserData(new Pair<>(category._field.getTitle(), value._field.getTitle()));

        final FieldTemplate catTemplate = category._field.getTemplate();
        final FieldTemplate valTemplate = value._field.getTemplate();

        if (series != null) {
            Map<String, List<Entry>> itemsBySeries = groupItemByCategoryString(items, series);
            final List<String> cols = new ArrayList<>(itemsBySeries.keySet());

            for(String col : cols)
                data.addCol(col, ChartDataTable.ChartDataType.number);

            // x value followed by one value per series; only the current series column is filled
            final Object[] rowValues = new Object[cols.size() + 1];
            for(int colIndex=0; colIndex<cols.size(); ++colIndex) {
                // Cleared once per series, since within a series only slot 0 and this series' slot
                // change. Example: with series red and blue, a red point (3, 7) becomes [3.0, 7.0,
                // null].
                Arrays.fill(rowValues, null);

                List<Entry> seriesItems = itemsBySeries.get(cols.get(colIndex));
                for (final Entry item : seriesItems) {
                    rowValues[0] = getDoubleValue(item, catTemplate);
                    rowValues[colIndex + 1] = getDoubleValue(item, valTemplate);
                    if (rowValues[0]!=null && rowValues[colIndex + 1]!=null)
                        data.addRow(rowValues);
                }
            }
        }
        else {
            data.addCol(value._field.getTitle(), ChartDataTable.ChartDataType.number);

            for (final Entry item : items) {
                Double value1 = getDoubleValue(item, catTemplate);
                Double value2 = getDoubleValue(item, valTemplate);
                if (value1 != null && value2 != null)
                    data.addRow(value1, value2);
            }
        }

        return data;
    }

    /**
     * Requires the field's controller to implement IFieldDoubleValue. A null result marks an entry
     * without a usable number, and the callers skip it.
     */
    private Double getDoubleValue(Entry item, FieldTemplate template){
        EntryField field = item.getField(template.getUuid());
        return ((IFieldDoubleValue)template.getController()).getDoubleValue(field);
    }
}
